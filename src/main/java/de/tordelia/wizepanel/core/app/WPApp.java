/*
 * A Swing panel that forms the base of an app and holds its frame, its embedded flag and its
 * title. The app name and language are static, so each construction replaces them for every static
 * tr and icon call in the process. The language is taken only if it appears in WP's language list.
 * Otherwise the locator's default language is used.
 */
package de.tordelia.wizepanel.core.app;

import de.tordelia.wizepanel.core.WPLangUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Base panel of an app.
 */
public class WPApp extends JPanel {
	private static final long serialVersionUID = 1L;
	private static String _app;
	private static String _lang;
	private final Frame _frame;
	private final boolean _embedded;
	private String _title;

	public WPApp(Frame aFrame, String aApp, String aLang, boolean aEmbedded) {
		super();
		_frame = aFrame;
		// Static, so constructing a second app panel changes the translations and icon paths used
		// by the first one.
		_app = aApp;
		_embedded = aEmbedded;
		/* If globally given language is listed here, take it.
		 * Otherwise take a default language.
		 */
		_lang = WP.getLanguages().contains(aLang) ? aLang : WpSystemLocator.getLocator().getDefaultLanguage();
		// Applies to Metal look-and-feel components created after this point and turns off their
		// bold default font.
		UIManager.put("swing.boldMetal", Boolean.FALSE);
	}
	
	public String getApp() {
		return _app;
	}
	
	public boolean isEmbedded() {
		return _embedded;
	}
	
	public Frame frame() {
		return _frame;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public void setTitle(String aTitle) {
		_title = aTitle;
		// Also updates the window title, so the frame passed to the constructor must not be null.
		_frame.setTitle(_title);
	}
	
	public static String tr(String aStr) {
		return WPLangUtils.tr(_app, _lang, aStr);
	}
	
	public static String tr(String aStr, String... aArgs) {
		// For example, "err_settings_save" with "notes" fills {0} in the translated pattern.
		return MessageFormat.format(tr(aStr), (Object[]) aArgs);
	}
	
	public static ImageIcon getIcon(String aFilename) {
		return new ImageIcon(WP.getImageFilename("/apps/" + _app + "/" + aFilename));
	}
	
	public static ImageIcon getFactoryIcon(String aFilename) {
		return new ImageIcon(WpSystemLocator.getLocator().getFactoryImagesDir() + "/" + aFilename);
	}
	
	public static BufferedImage getFactoryImage(String aFilename) {
		try {
			// Returns null on a read error after printing the stack trace.
			return ImageIO.read(new File(WpSystemLocator.getLocator().getFactoryImagesDir() + "/" + aFilename));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}		
	}

}
