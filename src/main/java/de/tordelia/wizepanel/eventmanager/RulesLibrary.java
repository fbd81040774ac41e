/*
 * Holds one rules library, built when the class loads by parsing the configured rules file as
 * UTF-8 XML through the base class. save writes the exported XML back to the same path.
 */
package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.ruleslib.RulesLibraryBase;

import java.io.File;
import java.nio.charset.Charset;

public class RulesLibrary extends RulesLibraryBase {
	private final String _db_filename;
	private static RulesLibrary _singleton = new RulesLibrary (WpSystemLocator.getLocator().getRulesDBFile ());
	
	private RulesLibrary (String db_filename) {
		_db_filename = db_filename;
		// With no configured path, nothing is parsed and save always returns false.
		if (_db_filename != null) {
			String xml_stream = WpFileUtils.readTextFile (new File (_db_filename), Charset.forName ("UTF-8"));
			parse_xml_stream (xml_stream);
		}
	}
	
	public static RulesLibrary getSingleton() {
		return _singleton;
	}
	
	/**
	 * False when export yields null or no file name is set; otherwise the result of the write.
	 */
	public boolean save () {
		String xml_data = exportToXML ();
		if (xml_data == null || _db_filename == null)
			return false;
		
		return WpFileUtils.writeTextToFile (new File (_db_filename), xml_data);
	}
}
