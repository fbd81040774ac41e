/*
 * Bundles a target name, an adapter name and a string-to-string data map in public final fields,
 * each set once by the constructor.
 */
package de.tordelia.wizepanel.eventmanager.content;

import java.util.Map;

public class CalendarContent {

	public final String target_name;
	public final String adapter_name;
	public final Map<String, String> data;
	
	public CalendarContent(String target_name, String adapter_name, Map<String, String> data) {
		this.target_name = target_name;
		this.adapter_name = adapter_name;
		this.data = data;
	}
	
}
