package de.tordelia.wizepanel.eventmanager.adapters.dea_ems;

import java.net.HttpURLConnection;

/**
 * The same DEA EMS API call as SOAP 1.2.
 */
public class DeaEmsSOAP12Request extends DeaEmsSOAPRequest {

	public DeaEmsSOAP12Request(String server, String user, String password) {
		super(server, user, password);
	}

	@Override
	protected String envelopeNamespace() {
		return "http://www.w3.org/2003/05/soap-envelope";
	}

	@Override
	protected void setHeaders(HttpURLConnection con, String action) {
		con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + action + "\"");
	}
}
