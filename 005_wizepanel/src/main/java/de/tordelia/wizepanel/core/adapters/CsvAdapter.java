/*
 * Exposes a CSV adapter's settings under CSV-specific names: the server field holds the format
 * file and the calendars field holds the comma-separated list of CSV files. Being the CSV type, it
 * is the one kind that import_interval lets keep intervals under 60 seconds.
 */
package de.tordelia.wizepanel.core.adapters;

import java.util.List;

public class CsvAdapter extends AdapterConfiguration {

	public static final String TYPE = AdapterConfiguration.TYPE_CSV;

	public CsvAdapter(String name) {
		super(name, TYPE);
	}

	public String getFormatFile() {
		return getDataAsString(CFG_SERVER);
	}

	public void setFormatFile(final String filename) {
		setData(CFG_SERVER, filename);
	}

	public List<String> getCsvFiles() {
		return getDataAsList(CFG_CALENDARS);
	}

	public void setCsvFiles(final List<String> csvFiles) {
		setData(CFG_CALENDARS, csvFiles);
	}

	public boolean isValid() {
		return getType().equals(TYPE);
	}

}
