/*
 * Creates FinalResourcePath objects and tells final image files by their name.
 */
package de.tordelia.wizepanel.jms.resources;

/**
 * Final images are written by the resource builder as "wpi_<unique>.png".
 */
public class FinalResourcePathFactory {
	private static final String PREFIX = "wpi_";
	private static final String EXTENSION = ".png";

	public static FinalResourcePath createFinalResourcePath(FinalResourcePath.WP_FINAL_RESOURCE_TYPE type, String resource_id) {
		return new FinalResourcePath(type, resource_id);
	}

	public static boolean isFinalResource(String file_name) {
		// The check is case-sensitive, so "wpi_1.PNG" does not count.
		return file_name.startsWith(PREFIX) && file_name.endsWith(EXTENSION);
	}
}
