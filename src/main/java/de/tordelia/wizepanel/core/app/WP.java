/*
 * Builds resource paths under directories supplied by the system locator, keeps a cached list of
 * language directory entries, converts dates to and from the default locale's long date-time text,
 * and exports or imports preferences as one XML file per app. Errors are absorbed rather than
 * thrown: cursor creation falls back to the default cursor, bad date text yields null, and
 * preference I/O failures print a translated message to stderr. The preference helpers read the
 * app name through WPApp, so a WPApp should be constructed before they run.
 */
package de.tordelia.wizepanel.core.app;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

/**
 * Generic file, date and language helpers.
 */
public class WP {
	/**
	 * Null until getLanguages first scans the languages directory; the list is then kept and
	 * reused.
	 */
	public static LinkedList<String> m_langs=null;

	public static String getTemplateFilename(String aTemplate) {
		return WpSystemLocator.getLocator().getTemplateDir() + "/" + aTemplate;
	}

	/**
	 * Synchronized so that concurrent first calls scan the directory only once. Later changes to
	 * the directory are not seen. Entries are plain file names in listFiles order.
	 */
	public static synchronized LinkedList<String> getLanguages() {
		if (m_langs == null) {
			File[] aFileList = new File(WpSystemLocator.getLocator().getLanguagesDir()).listFiles();
			m_langs = new LinkedList<>();
			
			/* listFiles() yields null if the directory is missing */
			if (aFileList != null) {
				for (int i=0; i<aFileList.length; i++) {
					m_langs.add(aFileList[i].getName());
				}
			}
		}
		
		return m_langs;
	}
	
	/** Formats a Date with the long
	 * date and time format of the default locale
	 * 
	 * @param aDate Date to be formatted
	 * @return Formatted Date
	 */
	public static String date2str(Date aDate) {
	    // A new format is built on each call, so no format instance is shared between threads.
	    SimpleDateFormat aFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		return aFormat.format(aDate);
	}
	
	/* converts the formatted date given according
	 * to the format declared in date2str
	 */
	public static Date str2date(String aStr) {
	    SimpleDateFormat aFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		try {
			// Text that does not match the long style of the default locale gives null rather than
			// an exception.
			return aFormat.parse(aStr);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Cursor getCursor(String aName, Point aHotSpot) {
		Toolkit aToolkit = Toolkit.getDefaultToolkit();
		// For example, "hand" resolves to the file hand.gif in the cursors directory.
		ImageIcon aIcon = new ImageIcon(WpSystemLocator.getLocator().getCursorsDir() + "/" + aName + ".gif");
		
		try {
			return aToolkit.createCustomCursor(aIcon.getImage(), aHotSpot, aName);
		} catch (HeadlessException e) {
			// Headless has no cursor
			return Cursor.getDefaultCursor();
		}
	}
	
	public static String getImageFilename(String aName) {
		return WpSystemLocator.getLocator().getImagesDir() + "/" + aName;
	}
	
	public static void savePreferences(WPApp aApp, Preferences aPrefs) {
		try {
			// For example, app "notes" gives notes.xml in the app preferences directory, which is
			// the same path loadPreferences reads.
			String aOutFile = WpSystemLocator.getLocator().getAppPrefsDir() + "/" + aApp.getApp() + ".xml";
			try (FileOutputStream aOut = new FileOutputStream(aOutFile)) {
				aPrefs.exportNode(aOut);
			}
			
		} catch (IOException |BackingStoreException e) {
			System.err.println(WPApp.tr("err_settings_save", aApp.getApp()));
		}
	}

	public static void loadPreferences(WPApp aApp) {
		try {
			String aInFile = WpSystemLocator.getLocator().getAppPrefsDir() + "/" + aApp.getApp() + ".xml";
			try (FileInputStream aIn = new FileInputStream(aInFile)) {
				// Preferences are restored into the node paths recorded in the XML, so no target
				// node is passed in.
				Preferences.importPreferences(aIn);
			}
			
		} catch (IOException | InvalidPreferencesFormatException e) {
			System.err.println(WPApp.tr("err_settings_load", aApp.getApp()));
		}
	}
}
