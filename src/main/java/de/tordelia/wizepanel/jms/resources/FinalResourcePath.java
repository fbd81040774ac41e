/*
 * Resolves a resource id to two file names through WpFile: one for the final image and one for its
 * small copy.
 */
package de.tordelia.wizepanel.jms.resources;

import de.tordelia.wizepanel.core.WpFile;

/**
 * Where the final image of a resource lies (the image sent to a target), and its small copy.
 */
public class FinalResourcePath {
	public enum WP_FINAL_RESOURCE_TYPE {
		/**
		 * The only type so far: dir gives the full image, extra_dir the small copy.
		 */
		FINAL_RES_BMP(WpFile.WpFileType.FINAL_IMG_RESOURCE_FILE, WpFile.WpFileType.FINAL_IMG_SMALL_RESOURCE_FILE);

		final WpFile.WpFileType dir;
		final WpFile.WpFileType extra_dir;

		WP_FINAL_RESOURCE_TYPE(WpFile.WpFileType dir, WpFile.WpFileType extra_dir) {
			this.dir = dir;
			this.extra_dir = extra_dir;
		}
	}

	private final WP_FINAL_RESOURCE_TYPE type;
	private final String resource_id;

	/**
	 * Package-private, so callers get instances from FinalResourcePathFactory.
	 */
	FinalResourcePath(WP_FINAL_RESOURCE_TYPE type, String resource_id) {
		this.type = type;
		this.resource_id = resource_id;
	}

	public String getFinalResourcePath() {
		// Resolved again on each call.
		return new WpFile(resource_id, type.dir).getResolvedFileName();
	}

	public String getFinalResourceExtraPath() {
		return new WpFile(resource_id, type.extra_dir).getResolvedFileName();
	}
}
