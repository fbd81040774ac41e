package de.tordelia.wizepanel.eventmanager.adapters.csv;

import de.tordelia.wizepanel.core.WpUtils;

/**
 * The SHA-1 of a CSV row (with salt), used as the row's key and event UID.
 */
class Hash {
	private final String value;

	Hash(String text) {
		this.value = WpUtils.sha1(text);
	}

	String getValue() {
		return value;
	}
}
