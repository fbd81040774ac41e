package de.tordelia.wizepanel.jms.resources;

/**
 * Names of the final (rendered) resources the server keeps per target.
 */
public class FinalResourcePathFactory {

	// ResourceBuilder writes each rendered image as a unique file "wpi_<id>.png".
	private static final String FINAL_IMAGE_PREFIX = "wpi_";
	private static final String FINAL_IMAGE_EXT = ".png";

	public static boolean isFinalResource(String file_name) {
		return file_name.startsWith(FINAL_IMAGE_PREFIX) && file_name.endsWith(FINAL_IMAGE_EXT);
	}
}
