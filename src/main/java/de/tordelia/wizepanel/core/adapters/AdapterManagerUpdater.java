package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings adapter configurations of older versions to the current form.
 */
public class AdapterManagerUpdater {

	/**
	 * Older CSV adapters named a format file (JSON) in "server"; the format is now kept in the
	 * adapter itself. Returns true when a format file was taken over.
	 */
	public static boolean import_csv_format_file(CsvAdapter adapter) {
		String format_file = adapter.getDataAsString(AbstractAdapterConfiguration.CFG_SERVER);
		if (format_file == null || format_file.isEmpty() || !new File(format_file).isFile())
			return false;
		try {
			adapter.setFormat(new CsvAdapterFormat(new JSONObject(WpFileUtils.readTextFile(new File(format_file)))));
		} catch (JSONException e) {
			return false;
		}
		adapter.setData(AbstractAdapterConfiguration.CFG_SERVER, "");
		return true;
	}
}
