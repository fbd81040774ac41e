/*
 * Tests a CSV adapter configuration against a file. It reads the named file in the requested
 * charset, parses up to 100 rows through CsvFile and validates both the column assignment and the
 * cell contents. It returns a JSON string with error and warning text, the distinct target names
 * and the parsed rows for display. Validation stops at the first problem, so each call reports at
 * most one message.
 */
package de.tordelia.wizepanel.server.http.adaptertests;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;
import de.tordelia.wizepanel.eventmanager.adapters.csv.CsvUtils;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CsvTest {

	/**
	 * The params must contain file, encoding, format and rooms; org.json throws a JSONException
	 * when any of these keys is missing.
	 */
	public String action(JSONObject params) throws Exception {
		String fn = params.getString("file");
		Charset charset = Charset.forName(params.getString("encoding"));
		CsvAdapterFormat fmt = new CsvAdapterFormat(params.getJSONObject("format"));

		JSONArray rooms = params.getJSONArray("rooms");

		String content = CsvUtils.get_file(fn, charset, fmt.getCsvEnclosure());
		System.err.println(content);
		
		if (content == null) {
			throw new Exception("Could not read: " + fn);
		}

		// The cap of 100 limits the preview, and header rows count toward it because skip lines
		// are applied only during validation.
		CsvFile csvfile = new CsvFile(content, fmt, 100);
		List<String> warning = new LinkedList<String>();
		List<String> error = new LinkedList<String>();
		
		validate_format(csvfile, rooms, error, warning);

		// fill json array for display:
		JSONArray RowData = new JSONArray();
		// Every parsed row is returned as-is, header lines included.
		for (String[] row : csvfile.getLines()) {
			JSONArray cells = new JSONArray();
			for (int j = 0; j < row.length; ++j) {
				cells.put(row[j]);
			}

			RowData.put(cells);
		}
		
		JSONObject ret = new JSONObject();
		ret.put("error", WpUtils.implode(",  ", error));
		ret.put("warning", WpUtils.implode(",  ", warning));
		ret.put("targets", new JSONArray(csvfile.getTargets()));
		ret.put("rows", RowData);

		return ret.toString();
	}

	private void validate_format(CsvFile csvfile, final JSONArray rooms,
			final List<String> error, final List<String> warning)
			throws JSONException {
		final CsvAdapterFormat fmt = csvfile.getFormat();

		{
			final List<String> missing = new LinkedList<String>();

			// The target, start and end columns must all be assigned, and every missing one is
			// named in a single error.
			if (fmt.getTargetCol() == 0) {
				missing.add("Target");
			}
			if (fmt.getStartTimeDateCol() == 0) {
				missing.add("Start");
			}
			if (fmt.getEndTimeDateCol() == 0) {
				missing.add("End");
			}
			if (fmt.getTemplateCol() == 0) {
			}
			if (fmt.getAlarmCol() == 0) {
			}

			if (missing.size() > 0) {
				error.add(MessageFormat.format(
						"Select following column(s): {0}",
						WpUtils.implode(", ", missing)));
				return;
			}
		}

		// Two roles may not share a column. An unassigned template column (0) cannot clash here,
		// because the three required columns are already known to be non-zero.
		if (fmt.getTargetCol() == fmt.getStartTimeDateCol()
				|| fmt.getTargetCol() == fmt.getEndTimeDateCol()
				|| fmt.getTargetCol() == fmt.getTemplateCol()
				|| fmt.getStartTimeDateCol() == fmt.getEndTimeDateCol()
				|| fmt.getStartTimeDateCol() == fmt.getTemplateCol()
				|| fmt.getEndTimeDateCol() == fmt.getTemplateCol()
		) {
			error.add("Same column for different types.");
			return;
		}

		// check lines:
		if (csvfile.getLines().size() == 0) {
			error.add("Could not parse file. Try other CSV options.");
			return;
		}

		{
			String target_name_not_in_list = csvfile
					.getFirstInvalidTargetName(rooms);

			// From here on, problems are reported as warnings, and they are checked in this order:
			// targets, then dates, then templates.
			if (target_name_not_in_list != null) {
				warning.add(MessageFormat.format(
						"Target not in the list: {0}",
						target_name_not_in_list));
				return;
			}
		}

		{
			final String date = csvfile.getFirstInvalidDate();

			if (date != null) {
				warning.add(MessageFormat
						.format("Invalid date/time: {0}", date));
				return;
			}
		}
		
		{
			final String template_name = csvfile.getFirstInvalidTemplateName();
			
			if (template_name != null) {
				warning.add(MessageFormat
						.format("Template not found: {0}", template_name));
				return;
			}
		}		
	}
}
