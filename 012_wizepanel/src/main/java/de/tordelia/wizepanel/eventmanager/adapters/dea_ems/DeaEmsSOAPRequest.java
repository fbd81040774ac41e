package de.tordelia.wizepanel.eventmanager.adapters.dea_ems;

import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.EMSResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Sends one DEA EMS API call as SOAP 1.1 to the server URL and hands the result text to the
 * response object.
 */
public class DeaEmsSOAPRequest {
	private static final Pattern OPERATION = Pattern.compile("<(\\w+) xmlns=\"([^\"]*)\"");

	private final String server;
	private final String user;
	private final String password;

	public DeaEmsSOAPRequest(String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
	}

	protected String envelopeNamespace() {
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}

	protected void setHeaders(HttpURLConnection con, String action) {
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "\"" + action + "\"");
	}

	public boolean exec(EMSResponse response) {
		String body = response.request(user, password);
		Matcher m = OPERATION.matcher(body);
		String action = m.find() ? m.group(2) + m.group(1) : "";
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + envelopeNamespace()
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			setHeaders(con, action);
			con.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				response.setError("HTTP " + code + " " + con.getResponseMessage());
				return false;
			}
			byte[] reply;
			try (InputStream in = con.getInputStream()) {
				reply = in.readAllBytes();
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
			NodeList result = doc.getElementsByTagNameNS("*", response.resultElement());
			if (result.getLength() == 0) {
				response.setError("No " + response.resultElement() + " in the reply");
				return false;
			}
			return response.read(result.item(0).getTextContent());
		} catch (Exception e) {
			response.setError(e.getMessage());
			return false;
		}
	}
}
