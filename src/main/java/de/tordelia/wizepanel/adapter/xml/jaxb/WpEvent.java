/*
 * Maps a WpEvent XML element onto public fields through JAXB and renders them as one formatted
 * text block via PrettyPrinter.
 */
package de.tordelia.wizepanel.adapter.xml.jaxb;

import de.tordelia.wizepanel.core.PrettyPrinter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "WpEvent")
public class WpEvent {

	public String Start;
	public String End;
	@XmlElement(required = false)
	public String TargetStation;
	@XmlElement(required = false)
	public String SourceName;
	@XmlElement(required = false)
	public String Template;
	/**
	 * Placeholder items are read from inside a Placeholders wrapper element.
	 */
	@XmlElement(required = false)
	@XmlElementWrapper(name = "Placeholders")
	public List<Placeholder> Placeholder;
	@XmlElement(required = false)
	public String Command;
	@XmlElement(required = false)
	public String Alarm;

	public WpEvent() {
	}

	@Override
	public String toString() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Command", Command);
		map.put("Alarm", Alarm);
		map.put("Start", Start);
		map.put("End", End);
		// Falls back to TargetStation when SourceName is null, so a single key shows whichever
		// field is set.
		map.put("SourceName", SourceName == null ? TargetStation : SourceName);
		map.put("Template", Template);
		map.put("Placeholders #", Placeholder == null ? 0 : Placeholder.size());
		if (Placeholder != null) {
			for (Placeholder p : Placeholder) {
				// Each placeholder becomes its own indented key, so a repeated name keeps only its
				// last value.
				map.put("    " + p.Name, p.Value);
			}
		}

		return PrettyPrinter.block(map);
	}
}
