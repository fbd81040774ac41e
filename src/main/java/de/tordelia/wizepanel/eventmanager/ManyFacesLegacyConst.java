/*
 * Fills a placeholder map for template rendering from the current event, the next event and a list
 * of recurrences. The current event sets iCal-style keys (DTSTART, DTEND, SUMMARY, DESCRIPTION,
 * CREATOR, LOCATION) and the NOW_* keys. The next event sets NEXT_* keys. Recurrences after the
 * first set indexed keys such as NEXT_SUBJECT[0], limited by the template's numberOfEvents.
 */
package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.eventmanager.cache.CacheResult;
import de.tordelia.wizepanel.templates.TemplateInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

class ManyFacesLegacyConst
{
	public static final String PLACEHOLDER_NOW_SUBJECT = "NOW_SUBJECT";
	public static final String PLACEHOLDER_NOW_START_OLD = "NOW_START";
	public static final String PLACEHOLDER_NOW_END = "NOW_END";
	public static final String PLACEHOLDER_NOW_CREATOR = "NOW_CREATOR";
	public static final String PLACEHOLDER_NEXT_SUBJECT = "NEXT_SUBJECT";
	public static final String PLACEHOLDER_NEXT_START_OLD = "NEXT_START";
	public static final String PLACEHOLDER_NEXT_START_END = "NEXT_START_END";
	public static final String PLACEHOLDER_NEXT_END = "NEXT_END";
	public static final String PLACEHOLDER_NEXT_CREATOR = "NEXT_CREATOR";
	
    /**
     * A new formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe. It
     * formats in the default time zone.
     */
    public static String create_time(Date date) {
		// Formats hours and minutes in 24-hour form, e.g. "14:05".
		return new SimpleDateFormat("HH:mm").format(date);
	}
	
	public static void add_legacy_placeholders (Map<String, String> placeholders, List<CacheResult> recurrences, CacheResult now, CacheResult next, TemplateInfo template) {
		if (now != null) {
			// DTSTART and DTEND use the value's toString, not the HH:mm form.
			placeholders.put("DTSTART", now.getEventTime ().getStart ().toString ());
			placeholders.put("DTEND", now.getEventTime ().getEnd ().toString ());
			placeholders.put("SUMMARY", now.getEvent ().getSummary ());
			placeholders.put("DESCRIPTION", now.getEvent ().getDescription ());
			placeholders.put("CREATOR", now.getEvent ().getOrganizerName());
			String location = now.getEvent().getLocation ();
			// LOCATION is written only when present, so a value already in the map is kept
			// otherwise.
			if (location != null)
				placeholders.put("LOCATION", location);

            // legacy
			placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NOW_SUBJECT, now.getEvent ().getSummary ());
			// Holds a range, e.g. start 09:00 and end 10:30 give "09:00 - 10:30".
			placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NOW_START_OLD, create_time (now.getEventTime ().getStart ()) + " - " + create_time(now.getEventTime ().getEnd ()));
			placeholders.put(ManyFacesLegacyConst.PLACEHOLDER_NOW_CREATOR, now.getEvent ().getPlaceholder(ManyFacesLegacyConst.PLACEHOLDER_NOW_CREATOR, now.getEvent().getOrganizerName()));
		}

		if (next != null) {
			placeholders.put(ManyFacesLegacyConst.PLACEHOLDER_NEXT_SUBJECT, next.getEvent ().getSummary ());
			placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NEXT_START_OLD, create_time (next.getEventTime ().getStart ()) + " - " + create_time(next.getEventTime ().getEnd ()));
			placeholders.put(ManyFacesLegacyConst.PLACEHOLDER_NEXT_CREATOR, next.getEvent ().getOrganizerName());
		}
		
		// Index i writes suffix [i-1]. With 4 recurrences and numberOfEvents 3, i takes 1 and 2
		// and writes [0] and [1]. template is used only when the list has at least two entries.
		for (int i = 1; recurrences != null && i < recurrences.size () && i < template.numberOfEvents (); ++i) {
			CacheResult cur_item = recurrences.get(i);
			// Null entries are skipped, which leaves a gap in the indexes.
			if (cur_item != null) {
				placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NEXT_SUBJECT + "[" + (i - 1) + "]", cur_item.getEvent ().getSummary ());
				// The indexed NEXT_START holds the full toString, while the indexed NEXT_START_END
				// holds the "HH:mm - HH:mm" range.
				placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NEXT_START_OLD + "[" + (i - 1) + "]", cur_item.getEventTime ().getStart ().toString ());
				placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NEXT_START_END + "[" + (i - 1) + "]", create_time (cur_item.getEventTime ().getStart ()) + " - " + create_time (cur_item.getEventTime ().getEnd ()));
				placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NEXT_END + "[" + (i - 1) + "]", cur_item.getEventTime ().getEnd ().toString ());
				placeholders.put (ManyFacesLegacyConst.PLACEHOLDER_NEXT_CREATOR + "[" + (i - 1) + "]", cur_item.getEvent ().getOrganizerName());
			}
		}
	}
}
