/*
 * Holds the settings for reading CSV lines: how many leading lines to skip, the separator and
 * enclosure strings, the column numbers for target, start time, end time, template, date and
 * alarm, and a map of placeholder names to column numbers. The JSON constructor starts from the
 * no-argument defaults and overrides only keys that are present. toJSON writes every setting back
 * under the same keys, and toString prints that JSON. numMinCols derives the largest column number
 * that any of these settings refers to.
 */
package de.tordelia.wizepanel.core.adapters.types;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines all settings for the given CSV file adapter
 */
public class CsvAdapterFormat {
	private static final String KEY_SkipLines = "SkipLines";
	private static final String KEY_CsvSeparator = "CsvSeparator";
	private static final String KEY_CsvEnclosure = "CsvEnclosure";
	private static final String KEY_TargetCol = "TargetCol";
	private static final String KEY_StartTimeDateCol = "StartTimeDateCol";
	private static final String KEY_EndTimeDateCol = "EndTimeDateCol";
	private static final String KEY_TemplateCol = "TemplateCol";
	private static final String KEY_AlarmCol = "AlarmCol";
	private static final String KEY_Placeholders = "Placeholders";
	private static final String KEY_DateCol = "DateCol";
	
	private int SkipLines;
	private String CsvSeparator;
	private String CsvEnclosure;
	private int TargetCol;
	private int StartTimeDateCol;
	private int EndTimeDateCol;
	private int TemplateCol;
	private int AlarmCol;
	private int DateCol;	
	/**
	 * Final, so the map itself is never replaced: setPlaceholders refills it and getPlaceholders
	 * hands out this same instance.
	 */
	private final Map<String,Integer> Placeholders;
	
	public CsvAdapterFormat() {
		// Defaults used whenever the JSON constructor finds a key missing: a semicolon separator,
		// a double-quote enclosure and column 0 everywhere.
		SkipLines = 0;
		CsvSeparator = ";";
		CsvEnclosure = "\"";
		TargetCol = 0;
		StartTimeDateCol = 0;
		EndTimeDateCol = 0;
		TemplateCol = 0;
		AlarmCol = 0;
		DateCol = 0;
		this.Placeholders = new HashMap<String,Integer>();
	}
	
	public CsvAdapterFormat(JSONObject readFormat) throws JSONException {
		this();
		// Keys are checked one by one, so a partial JSON object keeps the defaults for the rest;
		// getInt throws JSONException when a present value is not a number.
		if( readFormat.has(KEY_SkipLines) ) { SkipLines = readFormat.getInt(KEY_SkipLines); }
		if( readFormat.has(KEY_CsvSeparator) ) { CsvSeparator = readFormat.getString(KEY_CsvSeparator); }
		if( readFormat.has(KEY_CsvEnclosure) ) { CsvEnclosure = readFormat.getString(KEY_CsvEnclosure); }
		if( readFormat.has(KEY_TargetCol) ) { TargetCol = readFormat.getInt(KEY_TargetCol); }
		if( readFormat.has(KEY_StartTimeDateCol) ) { StartTimeDateCol = readFormat.getInt(KEY_StartTimeDateCol); }
		if( readFormat.has(KEY_EndTimeDateCol) ) { EndTimeDateCol = readFormat.getInt(KEY_EndTimeDateCol); }
		if( readFormat.has(KEY_TemplateCol) ) { TemplateCol = readFormat.getInt(KEY_TemplateCol); }
		if( readFormat.has(KEY_DateCol) ) { DateCol = readFormat.getInt(KEY_DateCol); }
		if( readFormat.has(KEY_AlarmCol) ) { AlarmCol = readFormat.getInt(KEY_AlarmCol); }
		if( readFormat.has(KEY_Placeholders) ) {
			JSONObject inner = readFormat.getJSONObject(KEY_Placeholders);
			// Guarded because JSONObject.getNames returns null for an object with no keys, which
			// the loop below could not iterate.
			if( inner.length() > 0 ) {
				String names[] = JSONObject.getNames(inner);
				for( String name : names ) {
					Placeholders.put(name, inner.getInt(name));
				}
			}
		}	
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		// Every field is written even when it still holds its default, so passing this output back
		// to the JSON constructor restores the same settings.
		ret.put(KEY_SkipLines, SkipLines);
		ret.put(KEY_CsvSeparator, CsvSeparator);
		ret.put(KEY_CsvEnclosure, CsvEnclosure);
		ret.put(KEY_TargetCol, TargetCol);
		ret.put(KEY_StartTimeDateCol, StartTimeDateCol);
		ret.put(KEY_EndTimeDateCol, EndTimeDateCol);
		ret.put(KEY_TemplateCol, TemplateCol);
		ret.put(KEY_AlarmCol, AlarmCol);
		ret.put(KEY_DateCol, DateCol);
		JSONObject placeholders = new JSONObject(); // Placeholders as Inner Json
		for( String key : Placeholders.keySet() ) {
			placeholders.put(key, Placeholders.get(key));
		}
		ret.put(KEY_Placeholders, placeholders);
		return ret;
	}
	
	public int getSkipLines() {
		return SkipLines;
	}
	public void setSkipLines(int skipLines) {
		SkipLines = skipLines;
	}
	public String getCsvSeparator() {
		return CsvSeparator;
	}
	public void setCsvSeparator(String csvSeparator) {
		CsvSeparator = csvSeparator;
	}
	public String getCsvEnclosure() {
		return CsvEnclosure;
	}
	public void setCsvEnclosure(String csvEnclosure) {
		CsvEnclosure = csvEnclosure;
	}
	public int getTargetCol() {
		return TargetCol;
	}
	public void setTargetCol(int targetCol) {
		TargetCol = targetCol;
	}
	public int getStartTimeDateCol() {
		return StartTimeDateCol;
	}
	public void setStartTimeDateCol(int startTimeDateCol) {
		StartTimeDateCol = startTimeDateCol;
	}
	public int getEndTimeDateCol() {
		return EndTimeDateCol;
	}
	public void setEndTimeDateCol(int endTimeDateCol) {
		EndTimeDateCol = endTimeDateCol;
	}
	public int getTemplateCol() {
		return TemplateCol;
	}
	public void setTemplateCol(int templateCol) {
		TemplateCol = 	templateCol;
	}
	public int getAlarmCol() {
		return AlarmCol;
	}
	public void setAlarmCol(int alarmCol) {
		AlarmCol = alarmCol;
	}
	/**
	 * Returns the internal map rather than a copy, so changes made by the caller alter this format
	 * and the result of numMinCols.
	 */
	public Map<String, Integer> getPlaceholders() {
		return Placeholders;
	}
	public void setPlaceholders(Map<String, Integer> placeholders) {
		// Copies the entries instead of keeping the caller's map; passing null leaves the
		// placeholders empty.
		Placeholders.clear();
		if( placeholders != null ) {
			Placeholders.putAll(placeholders);
		}
	}

	public int getDateCol() {
		return DateCol;
	}

	public void setDateCol(int dateCol) {
		 DateCol = dateCol;
	}

	@Override
	public String toString() { 
		try {
			return this.toJSON().toString();
		} catch (JSONException e) {
			return null;
		}
	}
	
	/** Calculates the minimum number of columns to parse from a CSV line to be able to work with this format
	 *  without producing errors due to queries of columns that do not exist.
	 */
	public int numMinCols() {
		// Starting at 0 means negative column values never win. Example: TargetCol 2, DateCol 5,
		// others 0, placeholders {"room": 7} gives 7; with everything at -1 the result is 0.
		int apex = Math.max(0, TargetCol); // Catch negative numbers and ignore them
		apex = Math.max(apex, StartTimeDateCol);
		apex = Math.max(apex, EndTimeDateCol);
		apex = Math.max(apex, TemplateCol);
		apex = Math.max(apex, DateCol);
		apex = Math.max(apex, AlarmCol);
		for( Integer val : Placeholders.values() ) { // Iterate through placeholders
			apex = Math.max(apex, val);
		}
		return apex;
	}
}
