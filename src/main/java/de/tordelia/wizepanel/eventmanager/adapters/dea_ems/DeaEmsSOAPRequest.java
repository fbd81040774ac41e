/*
 * Wraps the body written by an EMSResponse in a SOAP envelope, posts it with HttpURLConnection and
 * passes the reply text to the response's read method. Subclasses change only the envelope
 * namespace and the headers. Transport errors are stored in the response with setError instead of
 * being thrown.
 */
package de.tordelia.wizepanel.eventmanager.adapters.dea_ems;

import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.EMSResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Posts one DEA EMS API call to the service URL as SOAP 1.1 and hands the reply to the call.
 */
public class DeaEmsSOAPRequest {

	protected static final String SERVICE_NS = "http://DEA.EMS.API.Web.Service/";
	/**
	 * Takes the first element name in the body, e.g. "<GetRooms xmlns=...>" gives "GetRooms".
	 */
	private static final Pattern OPERATION = Pattern.compile("<(\\w+)");

	private final Logger m_logger = LogManager.getLogger(getClass());
	private final String url;
	private final String user;
	private final String password;

	public DeaEmsSOAPRequest(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	protected String envelopeNS() {
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}

	protected void setHeaders(HttpURLConnection conn, String operation) {
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAP 1.1 carries the action in its own header, quoted.
		conn.setRequestProperty("SOAPAction", "\"" + SERVICE_NS + operation + "\"");
	}

	/**
	 * Returns whether the call's result was read; otherwise data.error() tells why.
	 */
	public boolean exec(EMSResponse data) {
		String body = data.request(user, password);
		Matcher m = OPERATION.matcher(body);
		// A body without any element leaves the operation empty, so the action is the service
		// namespace alone.
		String operation = m.find() ? m.group(1) : "";
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\""
				+ envelopeNS() + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			setHeaders(conn, operation);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			// Replies of 400 and above are read from the error stream, so a SOAP fault sent with
			// HTTP 500 still reaches read.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			// Without a readable body only the HTTP status is recorded.
			if (in == null) {
				data.setError("HTTP " + code + " " + conn.getResponseMessage());
				return false;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream is = in) {
				is.transferTo(reply);
			}
			m_logger.debug("{} -> HTTP {}", operation, code);
			return data.read(reply.toString(StandardCharsets.UTF_8));
		} catch (IOException | IllegalArgumentException e) {
			data.setError(e.getClass().getSimpleName() + ": " + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				// Runs on every path, including early returns and errors.
				conn.disconnect();
			}
		}
	}
}
