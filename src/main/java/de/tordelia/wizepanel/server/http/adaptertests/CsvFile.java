/*
 * Parses CSV text under an adapter format and answers lookup and validation questions about the
 * parsed rows. The constructor keeps each record that has at least the format's minimum column
 * count, up to a line cap. Later calls read fields by the format's 1-based column numbers, where 0
 * means the column is not assigned. The validation methods skip the format's header lines and
 * return the first offending value, or null when none is found.
 */
package de.tordelia.wizepanel.server.http.adaptertests;

import au.com.bytecode.opencsv.CSVReader;

import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;
import de.tordelia.wizepanel.eventmanager.adapters.csv.CsvUtils;
import de.tordelia.wizepanel.server.Services;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.DateTime;

import org.json.JSONArray;
import org.json.JSONException;

class CsvFile {
	private final List<String[]> m_lines = new LinkedList<String[]>();
	/**
	 * Field count of the widest row kept by the constructor.
	 */
	private int m_max_num_of_fields = 0;
	private final CsvAdapterFormat m_fmt;

	public CsvFile(final String content, CsvAdapterFormat fmt,
			final int max_lines) throws Exception {

		m_fmt = fmt;

		// Only the first character of the separator and enclosure strings is used, and backslash
		// is the escape. The reader skips no lines itself, so header lines stay in m_lines and are
		// skipped later through getSkipLines().
		try (CSVReader reader = new CSVReader(
				new StringReader(content),
				m_fmt.getCsvSeparator().charAt(0), 
				m_fmt.getCsvEnclosure().charAt(0),
				'\\',
				0)) {

			for (String[] row : reader.readAll()) {
				// Rows that are too short are dropped before they can count toward max_lines.
				if (row.length < (m_fmt.numMinCols())) {
					continue;
				}
				m_max_num_of_fields = Math.max(m_max_num_of_fields, row.length);

				m_lines.add(row);
				// A max_lines of -1 means no cap; with 100, reading stops once the hundredth row
				// has been kept.
				if (max_lines != -1 && max_lines == m_lines.size())
					break;
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();

		if (m_lines.isEmpty()) {
			ret.append("[empty]");
		} else {
			for (String[] parts : m_lines) {
				for (String part : parts) {
					ret.append("\t>" + part + "<");
				}
				ret.append("\n");
			}
		}

		return ret.toString();
	}

	public List<String[]> getLines() {
		return m_lines;
	}

	public int getMaxNumOfFields() {
		return m_max_num_of_fields;
	}

	public String getFirstInvalidTargetName(final JSONArray rooms) throws JSONException {
		// With no target column assigned, no target name can be invalid.
		if (m_fmt.getTargetCol() == 0) {
			return null;
		}

		for (int i = m_fmt.getSkipLines(); i < m_lines.size(); ++i) {
			String[] line = m_lines.get(i);

			String target_name = line[m_fmt.getTargetCol() - 1];
			if (target_name.isEmpty()) {
				continue;
			}

			// A null or empty room list makes every non-empty target name invalid, so the first
			// one found is returned.
			if (rooms != null && rooms.length() != 0) {
				boolean inList = false;
				for (int j = 0; j < rooms.length(); ++j) {
					inList = rooms.getString(j).equals(target_name);
					if (inList) {
						break;
					}
				}
				if (!inList) {
					return target_name;
				}
			} else {
				return target_name;
			}
		}

		return null;
	}

	public String getFirstInvalidDate() {
		for (int i = m_fmt.getSkipLines(); i < m_lines.size(); ++i) {
			String[] line = m_lines.get(i);

			String date_start = line[m_fmt.getStartTimeDateCol() - 1];

			// A row with an empty start cell is skipped, including its end cell.
			if (date_start.isEmpty()) {
				continue;
			}

			final DateTime dtstart = CsvUtils.parse_date_time(date_start, null);
			if (dtstart == null) {
				return date_start;
			}

			String date_end = line[m_fmt.getEndTimeDateCol() - 1];
			// The parsed start is passed along when the end is parsed, so the end is read relative
			// to that start.
			final DateTime dtend = CsvUtils.parse_date_time(date_end, dtstart);

			if (dtend == null) {
				return date_end;
			}
		}

		return null;
	}
	
	public String getFirstInvalidTemplateName() {
		if (m_fmt.getTemplateCol() > 0) {
			for (int i = m_fmt.getSkipLines(); i < m_lines.size(); ++i) {
				String[] line = m_lines.get(i);
				String template_name = line[m_fmt.getTemplateCol() - 1];
				// Any name the template manager has no info for counts as invalid, including an
				// empty cell.
				if (Services.app.templateManager().getInfo(template_name) == null) {
					return template_name;
				}
			}
		}

		return null;
		
	}

	public String getTemplate(final String[] line) {
		if (m_fmt.getTemplateCol() == 0) {
			return null;
		} else {
			return line[m_fmt.getTemplateCol() - 1];
		}
	}	
	
	public String getTarget(final String[] line) {
		if (m_fmt.getTargetCol() == 0) {
			return null;
		} else {
			return line[m_fmt.getTargetCol() - 1];
		}
	}

	public String getStart(final String[] line) {
		if (m_fmt.getStartTimeDateCol() == 0) {
			return null;
		} else {
			return line[m_fmt.getStartTimeDateCol() - 1];
		}
	}

	public String getEnd(final String[] line) {
		if (m_fmt.getEndTimeDateCol() == 0) {
			return null;
		} else {
			return line[m_fmt.getEndTimeDateCol() - 1];
		}
	}

	/**
	 * Format placeholder values are 1-based column numbers. DTSTART, DTEND and TARGET_NAME are put
	 * last, so they replace user placeholders with the same names, and each is null when its
	 * column is unassigned.
	 */
	public Map<String, String> getPlaceholders(final String[] line) {
		Map<String, String> ret = new HashMap<String, String>();

		for (String key : m_fmt.getPlaceholders().keySet()) {
			ret.put(key, line[m_fmt.getPlaceholders().get(key) - 1]);
		}

		ret.put("DTSTART", getStart(line));
		ret.put("DTEND", getEnd(line));
		ret.put("TARGET_NAME", getTarget(line));

		return ret;
	}

	public CsvAdapterFormat getFormat() {
		return m_fmt;
	}

	/**
	 * Collects the distinct non-empty target names from the rows after the header lines; the set
	 * is empty when no target column is assigned.
	 */
	public Set<String> getTargets() {
		Set<String> ret = new HashSet<String>();

		if (m_fmt.getTargetCol() == 0) {
			return ret;
		}

		for (int i = m_fmt.getSkipLines(); i < m_lines.size(); ++i) {
			String[] line = m_lines.get(i);
			String target = getTarget(line);

			if (!target.isEmpty())
				ret.add(target);
		}

		return ret;
	}
}
