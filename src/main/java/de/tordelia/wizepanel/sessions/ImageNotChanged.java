/*
 * Signals that an image matches the last one sent to its panel.
 */
package de.tordelia.wizepanel.sessions;

class ImageNotChanged extends Exception {

	private static final long serialVersionUID = 1L;

}
