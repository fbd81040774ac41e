/*
 * Base type for content that a test run uploads to a target. It provides the size, colour depth
 * and paths for display, plus sendImage, which uploads and returns the server's job id. Colour
 * depth is 1 unless a subclass sets it.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.ide.model.Target;

import java.io.File;

/**
 * Class for abstracting different kinds of content to be transmitted in a "run"
 */
abstract class SelectedContent {
	public final File file;
	
	private int color_depth = 1;
	
	public SelectedContent(File file) {
		this.file = file;
	}
	
	public abstract String getSize();
	
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract String getPath();
	public abstract String getShortPath();
	public final int getColorDepth() {
		return color_depth;
	}
	public void setColorDepth(int color_depth) {
		this.color_depth = color_depth;
	}

	/**
	 * Returns the job id that ProcessTask polls; ProcessTask treats a null id or a thrown
	 * exception as ERROR for that target.
	 */
	public abstract String sendImage(Target target, int run_nr, String overlay) throws Exception;
}
