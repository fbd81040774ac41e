/*
 * Wraps one ical4j VEvent together with an XWizePanel data item read from the event's X-WIZEPANEL
 * property. Placeholders stored in that data item take precedence over the VEvent's own UID,
 * summary, location and description, so the setters never touch the VEvent itself. The VEvent
 * constructor rejects events that carry a DELETE command by throwing DeleteEventException.
 * Occurrence periods come from ical4j's recurrence calculation, and reminder and wake-up times are
 * computed on first use and cached. Expiry uses either the RRULE's UNTIL or the event end,
 * measured against a history window taken from the groups or the system default.
 */
package de.tordelia.wizepanel.eventmanager.ical;

import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.cache.DeleteEventException;
import de.tordelia.wizepanel.server.Warnings;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalendarEvent {
	private final Logger m_logger = LogManager.getLogger(CalendarEvent.class);
	private VEvent _vevent_component = null;
	/**
	 * -1 means not yet computed; getWakeUpTime replaces it on first call.
	 */
	private int _wake_up_time = -1;
	/**
	 * -1 means not yet computed; getReminderTime and setReminderTime both depend on this sentinel.
	 */
	private int _reminder_time = -1;
	/**
	 * Ensures the DTSTART widening in get runs only on the first call for a non-recurring event.
	 */
	private boolean _checked_past = false;
	private XWizePanel m_xwizepanel = new XWizePanel();
	/**
	 * Captured once at construction; a null value marks the event as non-recurring for get and
	 * isExpired.
	 */
	private final RRule _rrule;
	
	/**
	 * Copy constructor: if copying the component throws, the copy gets an empty VEvent instead.
	 * The RRULE is read from the source's component, so both instances hold the same RRule object.
	 */
	public CalendarEvent(CalendarEvent ev) {
		try {
			_vevent_component = (VEvent) ev._vevent_component.copy();
		} catch (ParseException e) {
			m_logger.error(e.getMessage());
		} catch (IOException e) {
			m_logger.error(e.getMessage());
		} catch (URISyntaxException e) {
			m_logger.error(e.getMessage());
		}
		finally {
			if(_vevent_component == null) {
				_vevent_component = new VEvent();
			}
		}
		// The data item is rebuilt from its ICS text rather than shared with the source.
		m_xwizepanel = new XWizePanel(ev.m_xwizepanel.getICSValue());
		this._rrule = (RRule) ev._vevent_component.getProperty("RRULE");
	}
	
	/**
	 * Only when assign_if_not_existing is true is X-WIZEPANEL parsed; when it is missing, a
	 * DeleteEventException carrying the UID is thrown. With false, the short-circuit skips parsing
	 * entirely and the data item stays empty.
	 */
	public CalendarEvent(VEvent e, boolean assign_if_not_existing) throws CalendarEventException, DeleteEventException {
		_vevent_component = e;
		if(assign_if_not_existing == true && false == parse_x_wizepanel()) {
			m_logger.error("No X-WIZEPANEL line in VEVENT: " + m_xwizepanel.getString(XWizePanel.WPDataItem.Filename, null));
			throw new DeleteEventException(getUID());
		}
		// A missing command defaults to ADD, so only an explicit DELETE (any case) rejects the
		// event below.
		if(m_xwizepanel.getString(XWizePanel.WPDataItem.Command, null) == null)
			m_xwizepanel.add(XWizePanel.WPDataItem.Command, "ADD");
		if(m_xwizepanel.getString(XWizePanel.WPDataItem.Command, "").equalsIgnoreCase("DELETE"))
			throw new DeleteEventException(getUID());
		if(resolve_target() == null);
		this._rrule = (RRule) _vevent_component.getProperty("RRULE");
	}
	
	/**
	 * A UID placeholder overrides the VEvent's UID property.
	 */
	public String getUID() {
		Map<String, String> phs = getPlaceholders();
		if(phs != null && phs.containsKey("UID")) {
			return phs.get("UID");
		}
		return _vevent_component.getProperty("UID").getValue();
	}
	
	/**
	 * Returns the occurrence periods within start..end, or null when there are none or calculation
	 * fails. A null return is never an empty list.
	 */
	public List<Period> get(DateTime start, DateTime end) {
		// if there is no recurrence for this event, we have to manually check if the event
		// started in the past
		if(_rrule == null && !_checked_past) {
			_checked_past = true;
			java.util.Date started = ((DtStart) _vevent_component.getProperty("DTSTART")).getDate();
			try {
				// A DTSTART holding a date-time can be cast directly. A date-only value fails the
				// cast and is rebuilt from its milliseconds in the catch.
				DateTime tmp = (DateTime) started;
				// Example: window 10:00–12:00, non-recurring DTSTART 08:00; start moves back to
				// 08:00 so the event's own period lies inside the queried range.
				if(tmp.before(end)) {
					start = tmp;
				}
			} catch(Exception __ex) {
				try {
					DateTime tmp = new DateTime(started.getTime());
					if(tmp.before(end)) {
						start = tmp;
					}
				} catch(Exception ex) {
					Warnings.getInstance().addWarning(getSummary(), __ex.getMessage());
					return null;
				}
			}
		} 
		Period period = new Period(start, end);
		try {
			final PeriodList recurrenceSet = _vevent_component.calculateRecurrenceSet(period);
			// Callers must handle null here rather than an empty list.
			if(recurrenceSet.size() == 0) {
				return null;
			}
			List<Period> periods = new ArrayList<Period>();
			for(Iterator it = recurrenceSet.iterator(); it.hasNext(); ) {
				Period p = (Period) it.next();
				periods.add(p);
			}
			return periods;
		} catch(Exception ex) {
			Warnings.getInstance().addWarning(getSummary(), ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Resolves the target by name. It prefers the wakeup value of the panel whose numeric id
	 * equals the target id; when parsing or lookup fails, it falls back to the target's own
	 * params. With no target it caches 0, which stops further lookups.
	 */
	public int getWakeUpTime() {
		if(_wake_up_time == -1) {
			UpiTargetItem ti = WpUpiServerStaticFactory.getRoutingHandler().getTargetByName(getTargetName());
			if(ti != null) {
				try {
					_wake_up_time = WpDataManager.getManager().getWizepanelById(Integer.parseInt(
							ti.getId())).params().getWakeup();
				} catch(Exception __ex) {
					_wake_up_time = ti.getParams().getWakeup();
				}
			} else {
				_wake_up_time = 0;
			}
		}
		return _wake_up_time;
	}
	
	/**
	 * Converts the first alarm's trigger duration to seconds. Example: 1 day, 2 hours, 30 minutes
	 * gives 86400 + 7200 + 1800 = 95400.
	 */
	public int getReminderTime() {
		if(_reminder_time == -1) {
			Object[] alarms = _vevent_component.getAlarms().toArray();
			if(0 < alarms.length) {
				Dur d = ((VAlarm) alarms[0]).getTrigger().getDuration();
				_reminder_time = d.getSeconds() + d.getMinutes() * 60 + d.getHours() * 3600 + d.getDays() * 86400 + d.getWeeks() * 604800;
			}
			// With no alarm the sentinel -1 is still in place here; clamping it to 0 also marks
			// the value as computed.
			if(_reminder_time < 0) {
				_reminder_time = 0;
			}
		}
		return _reminder_time;
	}
	
	/**
	 * Overwrites only an uncomputed (-1) or zero value, so a positive alarm-derived reminder
	 * always wins. A value set before the first getReminderTime call prevents alarm evaluation.
	 */
	public void setReminderTime(int v) {
		if(_reminder_time <= 0)
			_reminder_time = v;
	}

	/**
	 * Replaces the data item with the parsed property value; returns false, leaving the data item
	 * untouched, when the VEvent has no X-WIZEPANEL.
	 */
	private boolean parse_x_wizepanel() {
		Property ps_x_wiz = _vevent_component.getProperty("X-WIZEPANEL");
		if(ps_x_wiz == null)
			return false;
		m_xwizepanel = new XWizePanel(ps_x_wiz.getValue());
		m_logger.debug("Parsed X-WIZEPANEL: " + m_xwizepanel.getICSValue());
		return true;
	}
	
	/**
	 * Returns the routing target's configured name for the stored station path, or null when the
	 * path is empty or unknown.
	 */
	private String resolve_target() {
		String path = getWPData(XWizePanel.WPDataItem.TargetStationPath);
		if(path == null || path.isEmpty())
			return null;
		UpiTargetItem ti =
				WpUpiServerStaticFactory.getRoutingHandler().getTargetByName(path);
		if(ti == null)
			return null;
		return ti.getParams().getName();
	}
	
	public String getWPData(XWizePanel.WPDataItem i) {
		return m_xwizepanel.getString(i, null);
	}
	
	public boolean isSimpleEvents() {
		return m_xwizepanel.getBoolean(XWizePanel.WPDataItem.IsSimpleEvents, false);
	}
	
	public boolean isSimpleEventsNonMain() {
		return m_xwizepanel.getBoolean(XWizePanel.WPDataItem.IsSimpleEventsNonMain, false);
	}
	
	public void setIsSimpleEventsNonMain() {
		m_xwizepanel.add(XWizePanel.WPDataItem.IsSimpleEventsNonMain, true);
	}
	
	public String getLocation() {
		Map<String, String> phs = getPlaceholders();
		if(phs != null && phs.containsKey("LOCATION")) {
			return phs.get("LOCATION");
		}
		Location location = (Location) _vevent_component.getProperty("LOCATION");
		if(location != null) {
			return location.getValue();
		}
		return null;
	}
	
	
	/**
	 * Prefers the ORGANIZER's CN parameter, then a CREATOR placeholder, and finally an empty
	 * string.
	 */
	public String getOrganizerName() {
		Organizer o = _vevent_component.getOrganizer();
		if(o != null) {
			Cn cn = (Cn) o.getParameter("CN");
			if(cn != null) {
				return cn.getValue();
			}
		}
		return getPlaceholder("CREATOR", "");
	}
	
	/**
	 * Private or confidential events hide the real summary and return the configured private
	 * summary, defaulting to "". Otherwise the placeholder comes first, then the SUMMARY property.
	 */
	public String getSummary() {
		if(isPrivate()) {
			return m_xwizepanel.getString(XWizePanel.WPDataItem.PrivateEventSummary, "");
		}
		Map<String, String> phs = getPlaceholders();
		if(phs != null && phs.containsKey("SUMMARY")) {
			return phs.get("SUMMARY");
		}
		Summary summary = (Summary) _vevent_component.getProperty("SUMMARY");
		if(summary != null) {
			return summary.getValue();
		}
		return null;
	}
	
	/**
	 * Unlike summary and location, an empty DESCRIPTION placeholder does not win here; the
	 * VEvent's description is used instead.
	 */
	public String getDescription() {
		if(isPrivate())
			return "";
		Map<String, String> phs = getPlaceholders();
		if(phs != null && phs.containsKey("DESCRIPTION") && !"".equals(phs.get("DESCRIPTION"))) {
			return phs.get("DESCRIPTION");
		}
		Description desc = (Description) _vevent_component.getProperty("DESCRIPTION");
		if(desc != null) {
			return desc.getValue();
		}
		return null;
	}

	/**
	 * True as soon as any attendee explicitly marked REQ-PARTICIPANT has PARTSTAT DECLINED.
	 * Attendees without a ROLE parameter are not counted.
	 */
	public boolean req_attendee_cancelled() {
		PropertyList prop = _vevent_component.getProperties(Property.ATTENDEE);
		for(int i=0; i<prop.size(); i++) {
			Attendee a = (Attendee) prop.get(i);
			Role r = (Role) a.getParameter("ROLE");
			PartStat ps = (PartStat) a.getParameter("PARTSTAT");
			if(r != null && r.getValue().equals(Role.REQ_PARTICIPANT.getValue())) {
				if(ps != null && ps.getValue().equals(PartStat.DECLINED.getValue())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean status_cancel() {
		Status s = (Status) _vevent_component.getProperty("STATUS");
		if(s == null)
			return false;
		return s.getValue().equals(Status.VEVENT_CANCELLED.getValue());
	}
	
	public String getTargetName() {
		return m_xwizepanel.getString(XWizePanel.WPDataItem.TargetStationPath, null);
	}
	
	public void setTargetName(String target) {
		m_xwizepanel.add(XWizePanel.WPDataItem.TargetStationPath, target);
	}
	
	/**
	 * Stored as a placeholder, so getSummary returns it in place of the VEvent's SUMMARY unless
	 * the event is private.
	 */
	public void setSummary(String summary) {
		Map<String, String> phs = new HashMap<String, String>();
		phs.put("SUMMARY", summary);
		m_xwizepanel.add(XWizePanel.WPDataItem.Placeholders, phs);
	}
	
	public void setDescription(String description) {
		Map<String, String> phs = new HashMap<String, String>();
		phs.put("DESCRIPTION", description);
		m_xwizepanel.add(XWizePanel.WPDataItem.Placeholders, phs);
	}
	
	public void setLocation(String location) {
		Map<String, String> phs = new HashMap<String, String>();
		phs.put("LOCATION", location);
		m_xwizepanel.add(XWizePanel.WPDataItem.Placeholders, phs);
	}
	
	public void setPlaceholder(String key, String value) {
		Map<String, String> phs = new HashMap<String, String>();
		phs.put(key, value);
		m_xwizepanel.add(XWizePanel.WPDataItem.Placeholders, phs);
	}

	public Date getStartDate() {
		return _vevent_component.getStartDate().getDate();
	}
	
	/**
	 * Tries getEndDate(), then getEndDate(true). If both throw, the current time is returned, so
	 * isExpired treats such an event as ending now.
	 */
	public Date getEndDate() {
		net.fortuna.ical4j.model.Date tmp = null;
		try {
			tmp = _vevent_component.getEndDate().getDate();
		} catch(Exception ex) {
			m_logger.error(ex.toString());
			try {
				tmp = _vevent_component.getEndDate(true).getDate();
			} catch(Exception __ex) {
				m_logger.error(__ex.toString());
				return new Date();
			}
		}
		return tmp;
	}
	
	/**
	 * Any failure, including a missing LAST-MODIFIED property, yields the current time.
	 */
	public Date getLastModified() {
		try {
			return _vevent_component.getLastModified().getDate();
		} catch(Throwable t) {
			return new Date();
		}
	}
	
	/**
	 * The classification is compared by identity with the Clazz PRIVATE and CONFIDENTIAL
	 * constants.
	 */
	private boolean isPrivate() {
		Clazz c = _vevent_component.getClassification();
		if(c != null) {
			if(c == Clazz.PRIVATE || c == Clazz.CONFIDENTIAL) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes the largest historyDuration among groups listing this event's adapter, falling back to
	 * the system default when that is "0". Durations are parsed as long milliseconds; "86400000"
	 * moves the cutoff one day back. Non-numeric strings throw NumberFormatException.
	 */
	public boolean isExpired() {
		String max_history = "0";
		List<GroupData> gd = GroupManager.getManager().getGroups();
		for(GroupData d : gd) {
			if(d.adapters.contains(getAdapterName()) && Long.valueOf(d.historyDuration) > Long.valueOf(max_history)) {
				max_history = d.historyDuration;
			}
		}
		if(max_history.equals("0")) {
			max_history = WpSystemLocator.getLocator().getEventHistoryDuration();
		}
		Date d = new Date();
		d.setTime(d.getTime() - Long.valueOf(max_history));
		return isExpired(d);
	}
	
	/**
	 * A recurring event expires only when its RRULE has an UNTIL before the cutoff. Without UNTIL
	 * it never expires. Non-recurring events compare their end date.
	 */
	public boolean isExpired(Date date) {
		if(_rrule != null) {
			net.fortuna.ical4j.model.Date ud = _rrule.getRecur().getUntil();
			if(ud != null) {
				return ud.before(date);
			}
			return false;
		}
		
		return getEndDate().before(date);
	}
	
	/**
	 * Any exception while reading the start date yields false.
	 */
	public boolean startsBefore(Date date) {
		boolean rc = false;
		try {
			rc = this.getStartDate().before(date);
		}
		catch(Exception e) {
			rc = false;
		}
		return rc;
	}
	
	public boolean suppressEventNotChangedEvents() {
		return m_xwizepanel.getBoolean(XWizePanel.WPDataItem.SuppressEventNotChangedWarnings, false);
	}
	
	public String getAdapterName() {
		return m_xwizepanel.getString(XWizePanel.WPDataItem.AdapterCfg, "");
	}
	
	public void setAdapterName(String adapter_name) {
		m_xwizepanel.add(XWizePanel.WPDataItem.AdapterCfg, adapter_name);
	}
	
	public String getPlaceholder(String key, String defvalue) {
		Map<String, String> phs = getPlaceholders();
		if(phs != null && phs.containsKey(key)) {
			return phs.get(key);
		}
		return defvalue;
	}
	
	/**
	 * The placeholder map is read from the data item via an unchecked cast through Object. The
	 * result may be null, which every caller here checks.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getPlaceholders() {
		return (Map<String, String>)(Object)m_xwizepanel.getMap(XWizePanel.WPDataItem.Placeholders);
	}
	
	/**
	 * Equal requires the placeholder maps to be both null or equal. UID, start, end, target path,
	 * summary, template, location, reminder time, description and RRULE must also match, compared
	 * null-safely. Calling getReminderTime caches the value on both objects. Non-CalendarEvent
	 * arguments fall back to Object.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof CalendarEvent) {
			CalendarEvent other = (CalendarEvent) obj;
			Map<String, String> otherPhs = other.getPlaceholders();
			Map<String, String> thisPhs = this.getPlaceholders();
			if(otherPhs == null && thisPhs != null) {
				return false;
			}
			if(otherPhs != null && thisPhs == null) {
				return false;
			}
			if(otherPhs != null && thisPhs != null && !otherPhs.equals(thisPhs)) {
				return false;
			}
		
			String oteml = other.getWPData(XWizePanel.WPDataItem.Template);
			String teml = this.getWPData(XWizePanel.WPDataItem.Template);
			
			String otpsp = other.getWPData(XWizePanel.WPDataItem.TargetStationPath);
			String psp = this.getWPData(XWizePanel.WPDataItem.TargetStationPath);
			
			return other.getUID().equals(this.getUID())
					&& other.getStartDate().equals(this.getStartDate())
					&& other.getEndDate().equals(this.getEndDate())
					&& (otpsp == psp || otpsp != null && otpsp.equals(psp))
					&& (other.getSummary() == this.getSummary() || other.getSummary() != null && other.getSummary().equals(this.getSummary()))
					&& (oteml == teml || oteml != null && oteml.equals(teml))
					&& (other.getLocation() == this.getLocation() || other.getLocation() != null && other.getLocation().equals(this.getLocation()))
					&& other.getReminderTime() == this.getReminderTime()
					&& (other.getDescription() == this.getDescription() || other.getDescription() != null && other.getDescription().equals(this.getDescription()))
					&& (other._rrule == this._rrule || other._rrule != null && other._rrule.equals(this._rrule));
		}
		return super.equals(obj);
	}
	
	
	public void setUID(String uid) {
		Map<String, String> phs = new HashMap<String, String>();
		phs.put("UID", uid);
		m_xwizepanel.add(XWizePanel.WPDataItem.Placeholders, phs);
	}
}
