package de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One DEA EMS API call: builds its SOAP body and reads the text of the result element named by
 * the subclass (the API hands its data as an XML text in that element).
 */
public abstract class EMSResponse {
	private final String result_element;
	private String error = "";

	protected EMSResponse(String result_element) {
		this.result_element = result_element;
	}

	public String resultElement() {
		return result_element;
	}

	protected abstract String createRequest(String user, String password);

	protected abstract boolean parse(String response);

	public String request(String user, String password) {
		return createRequest(user, password);
	}

	/**
	 * Parses the result text; a failed parse without an error of its own reports a generic one.
	 */
	public boolean read(String result) {
		if (parse(result))
			return true;
		if (error.isEmpty())
			error = "Could not read " + result_element;
		return false;
	}

	public String error() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	protected static String date2str(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}
}
