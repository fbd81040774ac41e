package de.tordelia.wizepanel.core;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class WPLangUtils {
	private static final boolean DEBUG = false;
	private static HashMap<String,HashMap<String,ResourceBundle>> tr_map = new HashMap<String,HashMap<String,ResourceBundle>>();
	
	/**
	 * Translates key using the bundle aBaseName for the given language.
	 *                           
	 * @param aBaseName bundle base name
	 * @param language language
	 * @param key default text
	 * @return translated string, or key if no translation is found
	 */
	public static synchronized String tr(String aBaseName,String language,String key) {
		// Without an application window (server without GUI) there is no bundle to look in.
		if (aBaseName == null || language == null) return key;
		ResourceBundle r_bund = null;
		
		if (tr_map.get(aBaseName) == null) {
			tr_map.put(aBaseName, new HashMap<String,ResourceBundle>());
		}
		
		// A failed lookup is cached as null too, so a missing bundle is not searched again for
		// that base name and language.
		if (!tr_map.get(aBaseName).containsKey(language)) {
			try { 
				// A file under the languages directory wins over a classpath bundle. For example,
				// base "wperror" and language "de" reads <languagesDir>/de/wperror.properties.
				String filePathName_1 = WpSystemLocator.getLocator().getLanguagesDir()+"/"+language + "/" + aBaseName + ".properties";
				File aFile = new File(filePathName_1);
				try (FileInputStream in = new FileInputStream(aFile)) {
					r_bund = new PropertyResourceBundle(in);
				}
			} catch (MissingResourceException  | IOException e) {
				// ignore as we will try other sources...
			}
			
			if (r_bund == null) {
				try {
					r_bund = ResourceBundle.getBundle(aBaseName, new Locale(language)); 
				} catch (MissingResourceException e) { 
				}
			} 
			
			tr_map.get(aBaseName).put(language, r_bund);
		} else {
			r_bund = tr_map.get(aBaseName).get(language);
		}
		
		// With no bundle, or no entry for the key, the key itself comes back.
		if (r_bund == null) {
			return key;
		} 

		String s_1 = null;
			
		try {
			s_1 = r_bund.getString(key);
		} catch (MissingResourceException e) {
		}
		
		if (s_1 == null) {
			s_1 = "" + key;
		}
		
		return s_1;
	}
	
	public static String tr(String aBaseName,String language,String key,String ... args) {
		// The args fill {0}, {1}, ... of the translated text, or of the key when no translation
		// exists.
		return MessageFormat.format(tr(aBaseName,language,key), (Object[])args);
	}
	

}
