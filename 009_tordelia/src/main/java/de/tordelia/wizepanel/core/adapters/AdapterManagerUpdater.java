package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Brings configurations of older versions up to date when they are loaded.
 */
class AdapterManagerUpdater {

	/**
	 * Older CSV adapters named a format file in "server"; its JSON format is copied into the
	 * adapter's own "format" option and the old field is cleared.
	 * @return true when the adapter changed and should be saved
	 */
	static boolean import_csv_format_file(CsvAdapter a) {
		String name = a.getDataAsString(AbstractAdapterConfiguration.CFG_SERVER);
		if (name == null || name.isEmpty())
			return false;
		File f = new WpFile(name, WpFile.WpFileType.RESOURCE_CSV_WATCH_FILE).getJavaFile();
		try {
			a.setFormat(new CsvAdapterFormat(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))));
		} catch (Exception e) {
			return false;
		}
		a.setData(AbstractAdapterConfiguration.CFG_SERVER, "");
		return true;
	}
}
