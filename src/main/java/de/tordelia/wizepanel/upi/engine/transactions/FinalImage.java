/*
 * Resolves once, at class load, the writable directory that holds one PNG image per panel id, and
 * builds paths and listings inside it.
 */
package de.tordelia.wizepanel.upi.engine.transactions;

import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FinalImage {
	private static Logger m_logger = LogManager.getLogger(FinalImage.class);
	
	private static File final_images_dir = null;
	
	public final static String FINAL_IMAGE_EXT = ".png";
	static {
		try {
			final_images_dir = new File(
				WpUpiServerStaticFactory.getServerLocator().
				getString(WpUpiServerLocator.WpUpiServerLocatorPropType.IMAGES_DIR)
			);
						
			if( !final_images_dir.exists() || !final_images_dir.isDirectory() || !final_images_dir.canWrite()) {
				final_images_dir = null;
			}
		} catch (NullPointerException | SecurityException e) {
			final_images_dir = null;
		}
		
		m_logger.info("Saving images in: " + final_images_dir);
	}
	
	public static boolean isOkay() {
		return final_images_dir != null;
	}
	
	/**
	 * Callers must check isOkay first, since a null directory throws here; e.g. wpid 42 gives
	 * "<dir>/42.png".
	 */
	public static String createPath(int wpid) {
		return final_images_dir.getAbsolutePath() + "/" + wpid + FINAL_IMAGE_EXT;
	}
	
	public static File[] listFiles() {
		return final_images_dir.listFiles();
	}
}
