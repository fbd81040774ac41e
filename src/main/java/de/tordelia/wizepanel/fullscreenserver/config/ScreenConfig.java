/*
 * Base for screen layouts. It owns the Swing panel, the set of addressable target ids, the
 * optional default background image and the debug and auto-scale flags. Subclasses register
 * targets with addTarget and implement per-target image and text display. showImage loads a file
 * and hands it to that display, falling back to an error text.
 */
package de.tordelia.wizepanel.fullscreenserver.config;

import de.tordelia.wizepanel.fullscreenserver.gui.ScreenPanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * ScreenConfig base class
 *
 */
public abstract class ScreenConfig {

	// all targets addressed by a configuration
	private final Set<Integer> targets = new HashSet<Integer>();

	// version ID (e.g. "free")
	private final String version;

	// the frame and all subpanels
	private final ScreenPanel screen = new ScreenPanel();

	// the default background
	private BufferedImage default_bg = null;

	// flags
	protected boolean debug;
	protected boolean auto_scale;

	public ScreenConfig(String version, String background, boolean debug, boolean auto_scale) {
		this.version = version;
		this.debug = debug;
		this.auto_scale = auto_scale;

		// A failed read is only logged, so default_bg stays null and callers must check
		// defaultBG() before using it.
		if (background != null && !background.isEmpty()) {
			try {
				default_bg = ImageIO.read(new File(background));
				System.err.println("Background-Image: " + default_bg);
			} catch (IOException e) {
				System.err.println("Could not read: " + background);
				System.err.println("                " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the live set, not a copy; Config.targets makes its own copy.
	 */
	public final Set<Integer> targets() {
		return targets;
	}

	protected void addTarget(int target) {
		targets.add(target);
	}

	public final ScreenPanel getPanel() {
		return screen;
	}

	protected abstract void setImage(int target, BufferedImage image);

	public final String version() {
		return version;
	}

	public final BufferedImage defaultBG() {
		return default_bg;
	}

	protected abstract void setText(int target, String text);

	// the target id of the background screen
	public abstract int background();

	/**
	 * show the given path as image
	 *
	 * @param path
	 */
	public void showImage(String path, int target_id) {
		BufferedImage image = null;
		try (FileInputStream file = new FileInputStream(path)) {
			// ImageIO.read returns null when no registered reader recognises the data, so setImage
			// can receive null before the fallback text is set.
			image = ImageIO.read(file);

			setImage(target_id, image);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The same text covers a missing file, a read error and an unrecognised format.
		if (image == null)
			setText(target_id, "Could not show: " + path);
	}

	/**
	 * toggle debug mode
	 */
	public void toggleDebug() {
		// Both toggles flip only the flag; subclasses override them to reapply the new state to
		// their panels.
		debug = !debug;
	}

	/**
	 * toggle auto scaling
	 */
	public void toggleAutoScale() {
		auto_scale = !auto_scale;

	}
}
