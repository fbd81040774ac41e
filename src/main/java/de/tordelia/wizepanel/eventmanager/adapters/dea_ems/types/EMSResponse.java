package de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One DEA EMS API call: a subclass writes the body of the request and parses the result, which the
 * service returns as XML text inside the element named by resultElement.
 */
public abstract class EMSResponse {

	private final String resultElement;
	private String error = "";

	protected EMSResponse(String resultElement) {
		this.resultElement = resultElement;
	}

	protected abstract String createRequest(String user, String password);

	protected abstract boolean parse(String response);

	/**
	 * Date and time as the service reads them, in local time, e.g. "2024-05-02T08:30:00".
	 */
	protected static String date2str(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	public String request(String user, String password) {
		return createRequest(user, password);
	}

	/**
	 * Reads a SOAP 1.1 or 1.2 reply: a fault sets the error, otherwise the text of the result
	 * element is parsed. Returns whether the result was read.
	 */
	public boolean read(String soap_reply) {
		error = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(soap_reply)));
			NodeList fault = doc.getElementsByTagNameNS("*", "Fault");
			if (fault.getLength() > 0) {
				NodeList text = doc.getElementsByTagNameNS("*", "faultstring");
				if (text.getLength() == 0) {
					text = doc.getElementsByTagNameNS("*", "Text");
				}
				error = "SOAP fault: " + (text.getLength() > 0 ? text.item(0).getTextContent() : fault.item(0).getTextContent());
				return false;
			}
			NodeList result = doc.getElementsByTagNameNS("*", resultElement);
			if (result.getLength() == 0) {
				error = "No " + resultElement + " in reply.";
				return false;
			}
			if (!parse(result.item(0).getTextContent())) {
				error = "Invalid " + resultElement + " in reply.";
				return false;
			}
			return true;
		} catch (Exception e) {
			error = e.getClass().getSimpleName() + ": " + e.getMessage();
			return false;
		}
	}

	public void setError(String error) {
		this.error = error;
	}

	public String error() {
		return error;
	}
}
