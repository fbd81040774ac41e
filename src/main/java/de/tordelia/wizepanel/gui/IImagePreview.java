package de.tordelia.wizepanel.gui;

import java.awt.image.BufferedImage;

/**
 * The image preview object 
 *
 */
public interface IImagePreview {
	
	/**
	 * Sets a text to display
	 * @param text to display
	 */
	public void setText(String text);

	/**
	 * Sets and displays the source image
	 * @param image
	 */
	public void setImage(BufferedImage image);

	/**
	 * Sets the used color depth
	 * @param colorDepth in bits per pixel
	 */
	public void setColorDepth(int colorDepth);

	/**
	 * Returns the set time zone
	 * @return a TZ name
	 */
	public String getTimeZone();
	
	
}
