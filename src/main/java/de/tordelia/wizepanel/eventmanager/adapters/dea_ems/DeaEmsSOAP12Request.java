package de.tordelia.wizepanel.eventmanager.adapters.dea_ems;

import java.net.HttpURLConnection;

/**
 * The same DEA EMS API call sent as SOAP 1.2: other envelope namespace, the action goes into the
 * content type.
 */
public class DeaEmsSOAP12Request extends DeaEmsSOAPRequest {

	public DeaEmsSOAP12Request(String url, String user, String password) {
		super(url, user, password);
	}

	@Override
	protected String envelopeNS() {
		return "http://www.w3.org/2003/05/soap-envelope";
	}

	@Override
	protected void setHeaders(HttpURLConnection conn, String operation) {
		conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + SERVICE_NS + operation + "\"");
	}
}
