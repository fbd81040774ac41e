/*
 * Splits one full-window panel into several independently addressed target areas. Without a config
 * file, the whole panel is the single target. With a config file, the panel becomes the background
 * target under the file's background id, and each screen node becomes a child panel placed at
 * absolute pixel bounds. Every panel is kept in an id map, which setImage and setText use for
 * routing and the toggles use for restyling.
 */
package de.tordelia.wizepanel.fullscreenserver.config;

import de.tordelia.wizepanel.fullscreenserver.gui.ScreenPanel;
import de.tordelia.wizepanel.fullscreenserver.screens.ConfigReader;
import de.tordelia.wizepanel.fullscreenserver.screens.jaxb.Screens;
import de.tordelia.wizepanel.templates.gui.TemplatePreview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Support for one screen with multiple rectangular areas
 *
 */
public class FreeScreen extends ScreenConfig {

	/**
	 * Holds both the background panel and every child panel, so an id lookup reaches any of them.
	 */
	private Map<Integer, TemplatePreview> screens = new HashMap<>();

	/**
	 * Stays -1 when a config file is named but is missing or yields no screens; in that case no
	 * target is registered at all.
	 */
	private int background_id = -1;

	public FreeScreen(String background, int id, String config, boolean debug, boolean auto_scale) {
		super("free", background, debug, auto_scale);

		// default screen appearance
		TemplatePreview panel = new TemplatePreview();
		panel.setBackground(Color.black);
		panel.setForeground(Color.gray);
		if (debug) {
			panel.setOpaque(true);
			panel.setBackground(Color.BLUE);
		} else
			panel.setOpaque(false);
		panel.setScaleFlood(auto_scale);
		panel.setShowCursor(false);
		ScreenPanel screenPanel = getPanel();
		screenPanel.setLayout(new BorderLayout());
		screenPanel.add(panel, BorderLayout.CENTER);
		// A null layout lets read_config_file place child panels with setBounds coordinates
		// instead of a layout manager.
		panel.setLayout(null);

		/*
		 * If there is no config-file, the whole panel is the given target.
		 * Otherwise, read the config-file.
		 */
		if (config == null) {
			screens.put(id, panel);
			addTarget(id);
			background_id = id;
		} else {
			read_config_file(panel, config);
		}

		// The default background is set only on the outer panel; child panels start without an
		// image.
		if (defaultBG() != null)
			panel.setImage(defaultBG());
	}

	@Override
	protected void setImage(int id, BufferedImage img) {
		// Unknown ids are ignored here and in setText.
		TemplatePreview panel = screens.get(id);
		if (panel != null) {
			panel.setImage(img);
		}
	}

	@Override
	public int background() {
		return background_id;
	}

	@Override
	protected void setText(int id, String text) {
		TemplatePreview panel = screens.get(id);
		if (panel != null) {
			panel.setText(text);
		}
	}

	private void read_config_file(TemplatePreview panel, String config) {
		File conf = new File(config);
		// A missing file returns silently and leaves the target set empty.
		if (!conf.exists())
			return;

		ConfigReader reader = new ConfigReader(conf.getAbsolutePath());
		if (reader.getScreens() == null)
			return;

		screens.put(reader.getBackground(), panel);
		addTarget(reader.getBackground());
		background_id = reader.getBackground();
		if (debug)
			panel.setText(String.valueOf(reader.getBackground()));

		for (Screens.Screen node : reader.getScreens()) {
			// The first panel for an id wins, so a node that reuses the background id is also
			// skipped.
			if (screens.containsKey(node.getId())) {
				System.err.println("Screen ID '" + node.getId() + "' already exists. " + "Ignoring screen.");
				continue;
			}

			// add the panel
			TemplatePreview p = new TemplatePreview();
			if (debug) {
				p.setOpaque(true);
				p.setBackground(Color.RED);
				p.setText(String.valueOf(node.getId()));
			} else
				p.setOpaque(false);
			p.setScaleFlood(auto_scale);
			p.setShowCursor(false);

			panel.add(p);
			// Coordinates are relative to the background panel; for example, left 100, top 50,
			// width 640 and height 480 covers x 100 to 739 and y 50 to 529.
			p.setBounds(node.getLeft(), node.getTop(), node.getWidth(), node.getHeight());
			screens.put(node.getId(), p);
			addTarget(node.getId());
		}
	}

	/**
	 * toggle debug mode
	 */
	@Override
	public void toggleDebug() {
		super.toggleDebug();
		// In debug mode this loop paints every panel blue and labels it with its id. In the
		// constructor, child panels were red.
		for (int id : screens.keySet()) {
			TemplatePreview p = screens.get(id);
			if (debug) {
				p.setOpaque(true);
				p.setBackground(Color.BLUE);
				p.setText(String.valueOf(id));
			} else
				p.setOpaque(false);
		}
	}

	/**
	 * toggle auto scaling
	 */
	@Override
	public void toggleAutoScale() {
		super.toggleAutoScale();
		for (TemplatePreview p : screens.values()) {
			p.setScaleFlood(auto_scale);
		}
	}
}
