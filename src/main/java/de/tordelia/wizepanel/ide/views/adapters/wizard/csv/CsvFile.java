/*
 * Holds parsed CSV rows as arrays of fields and records the widest row's field count, which
 * CsvPreviewTable uses to size its columns; toString wraps each field in > and < markers for
 * inspection.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard.csv;

import java.util.List;

public class CsvFile {
	
	private final List<String[]> m_lines;
	/**
	 * Stays 0 for an empty list; for ragged rows of 2 and 5 fields the value is 5.
	 */
	private int m_max_num_of_fields = 0;
	
	public CsvFile(List<String[]> lines) throws Exception {
		m_lines = lines;
		for (String[] fields : m_lines) {
			m_max_num_of_fields = Math.max(m_max_num_of_fields, fields.length);
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		if (!m_lines.isEmpty()) {
		
			for (String[] fields : m_lines) {
				for (String field : fields) {
					sb.append("\t>" + field + "<");
				}
				sb.append("\n");
			}
		}
		else {
			sb.append("[empty]");
			
		}
		return sb.toString();
	}
	
	public List<String[]> getLines() {
		return m_lines;
	}
	
	public int getMaxNumOfFields() {
		return m_max_num_of_fields;
	}
}
