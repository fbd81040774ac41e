/*
 * Modal dialog that creates or edits one simple event held as an ical4j VEvent. The constructor
 * wraps the given event or builds a one-hour default event, and createDialogArea() fills the form
 * from it. okPressed() checks the fields with check_errors(), then writes the subject, start, end,
 * alarm, organizer and room into that same VEvent. The caller reads the result with getEvent()
 * once the dialog closes. Errors appear in the title area and keep the dialog open.
 */
package de.tordelia.wizepanel.ide.simple_events;

import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.nebula.widgets.calendarcombo.CalendarCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to edit a simple event
 */
class EventDialog extends TitleAreaDialog {
	/** Logger  */
	private static final Logger logger = LogManager.getLogger(EventDialog.class);
	/** Room */
	private Combo room;
	/** Subject */
	private Text subject;
	/** Organizer */
	private Text organizer;
	/** Start date */
	private CalendarCombo start_date;
	/** Start time */
	private Combo start_time;
	/** End date  	 */
	private CalendarCombo end_date;
	/** End time */
	private Combo end_time;
	/** Alarm */
	private Combo alarm;
	/** Edited event */
	private final VEvent event;
	
	// ----------------------------------------------------------------------------------------------------------
	// Constructor
	// e = null, create an empty one
	// ----------------------------------------------------------------------------------------------------------
	public EventDialog(Shell parentShell, VEvent e) {
		super(parentShell);
		
		// With e == null, the default event runs from now to now plus 3600*1000 ms, gets a random
		// UID and gets an XProperty built from an empty XWizePanel. Both times are flagged as UTC.
		if (e == null) { // Create the default event
			DateTime d1 = new DateTime();
			d1.setUtc(true);
			
			DateTime d2 = new DateTime(d1.getTime()+3600*1000); // Add 1 hour
			d2.setUtc(true);
			
			XWizePanel w = new XWizePanel();

			event = new VEvent(d1, d2, "Subject");
			event.getProperties().add(new Uid(UUID.randomUUID().toString()));
			event.getProperties().add(new XProperty(w.getICSName(), w.getICSValue()));
		}
		else {
			event = e;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Hourly items 00:00 to 23:00 serve both time combos. The combos are editable, so other
		// HH:mm values can be typed and are checked by check_errors().
		String[] times = new String[24];
		
		for (int i=0; i<24; i++) {
			times[i] = String.format("%02d:00", i);
		}
		Composite container = new Composite(parent, SWT.NONE);
	    container.setLayout(new GridLayout(2, false));
	    container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
	    new Label(container, SWT.NONE).setText("Room:");
		room = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		Set<String> rooms = WPServer.getSimpleEvents().rooms().getAllRooms();; 
		room.setItems(WPServer.getSimpleEvents().rooms().getAllRooms().toArray(new String[rooms.size()]));
		room.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); 
		
		new Label(container, SWT.NONE).setText("Subject:");
		subject = new Text(container, SWT.BORDER);
		subject.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		new Label(container, SWT.NONE).setText("Organizer:");
		organizer = new Text(container, SWT.BORDER);
		organizer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		new Label(container, SWT.NONE).setText("Start:");
		start_date = new CalendarCombo(container, SWT.BORDER);
		new Label(container, SWT.NONE);
		start_time = new Combo(container, SWT.BORDER);
		start_time.setItems(times);
		
		new Label(container, SWT.NONE).setText("End:");
		end_date = new CalendarCombo(container, SWT.BORDER);
		new Label(container, SWT.NONE);
		end_time = new Combo(container, SWT.BORDER);
		end_time.setItems(times);
		
		new Label(container, SWT.NONE).setText("Alarm [mins]:");
		alarm = new Combo(container, SWT.BORDER);
		alarm.setItems(new String[]{"0", "5", "10", "15", "30", "60"});
		
		if (event != null) { // Set values from ical
			Property wp = event.getProperty("X-WIZEPANEL");
			
			if (wp != null) {
				// The room is restored from the TargetStationPath item of the stored panel data,
				// with "" as the default.
				XWizePanel xWizePanel = new XWizePanel(wp.getValue());
				
				room.setText(xWizePanel.getString(XWizePanel.WPDataItem.TargetStationPath, ""));
			}
			subject.setText(event.getSummary().getValue());
			Organizer o = event.getOrganizer();
			
			if (o != null) {
				// Only the organizer's CN parameter is shown; an organizer without CN leaves the
				// field empty.
				Cn cn = (Cn)o.getParameter("CN");
				
				if (cn != null) {
					organizer.setText(cn.getValue());
				}
			}
			// The pickers take the full date and the combos the HH:mm part. For example, a start
			// at 14:30 shows as 14:30 text even though that value is not one of the hourly items.
			SimpleDateFormat fm = new SimpleDateFormat("HH:mm");
			start_date.setDate(event.getStartDate().getDate());
			start_time.setText(fm.format(event.getStartDate().getDate()));
			end_date.setDate(event.getEndDate().getDate());
			end_time.setText(fm.format(event.getEndDate().getDate()));
			ComponentList l = event.getAlarms();
			
			// Only an event with exactly one alarm fills this combo, and a trigger not in the
			// list, such as 45, is appended so it can be selected. With zero or several alarms
			// nothing is selected, and okPressed() then leaves the event without alarms.
			if (l.size() == 1) {
				VAlarm a = (VAlarm)l.get(0);
				String minutes = String.valueOf(a.getTrigger().getDuration().getMinutes());
				if (alarm.indexOf(minutes) == -1) {
					alarm.add(minutes);
				}
				alarm.select(alarm.indexOf(minutes));
			}
		}
		return container;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Simple Event");
	}

	@Override
	protected void okPressed() {
		// Clears any earlier message so that only the result of this attempt is shown.
		setErrorMessage(null);
		
		try {
			check_errors(); // Will throw an exception in case of any problems
		}
		catch (Exception e) {
			logger.debug(e.getMessage());
			setErrorMessage(e.getMessage());
			return;
		}
		// check_errors() has already matched both times against \d\d:\d\d, so the parsing in
		// getStart/getEnd does not hit a format error here.
		DateTime start = getStart();
		DateTime end = getEnd();
		// Create the alarm
		VAlarm alarmObj = null;
		
		// An alarm is built only when an item is selected. For example, selecting 15 gives the
		// trigger duration -PT15M, which is 15 minutes before the start.
		if (alarm.getSelectionIndex() != -1) {
			alarmObj = new VAlarm();
		    alarmObj.getProperties().add(Action.DISPLAY);
		    alarmObj.getProperties().add(new Trigger(new Dur("-PT" + alarm.getText() + "M")));
		    alarmObj.getProperties().add(new Description("A"));
		}
		// Copy to event
		event.getSummary().setValue(subject.getText());
		event.getStartDate().setDate(start);
		event.getEndDate().setDate(end);
		// Existing alarms are cleared first, so the event ends up with at most this one alarm.
		event.getAlarms().clear();
		
		if (alarmObj != null) {
			event.getAlarms().add(alarmObj);
		}
		Organizer o = event.getOrganizer();
		
		// The old organizer is replaced rather than edited, so the new one carries only the CN
		// from the field, even when the field is empty.
		if (o != null) {
			event.getProperties().remove(o);
		}
		event.getProperties().add(new Organizer());
	    event.getProperties().getProperty("ORGANIZER").getParameters().add(new Cn(organizer.getText()));
		o = event.getOrganizer();
		// The old property value is never read here, so the new value comes only from the items
		// added below.
		XWizePanel xWizePanel = new XWizePanel();
		Property wp = event.getProperty("X-WIZEPANEL");
		
		if (wp == null) {
			wp = new XProperty(xWizePanel.getICSName(), "");
			event.getProperties().add(wp);
		}
		xWizePanel.add(XWizePanel.WPDataItem.TargetStationPath, room.getText());
		xWizePanel.add(XWizePanel.WPDataItem.IsSimpleEvents, true);
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("SE_MAIN_ROOM", room.getText());
		xWizePanel.add(XWizePanel.WPDataItem.Placeholders, placeholders);
		
		try {
			// setValue may throw; the dialog then stays open with the message, even though
			// subject, dates, alarms and organizer have already been written to event.
			wp.setValue(xWizePanel.getICSValue());
		}
		catch (Exception e) { // Wrong string value..
			logger.debug(e.getMessage());
			setErrorMessage(e.getMessage());
			return;
		}
		super.okPressed();
	}
	
	public VEvent getEvent() {
		return event;
	}
	
	/**
	 * The checks run in order and the first failure throws the message shown in the title area.
	 * For example, with both subject and room empty, only "Subject is not specified" is reported.
	 */
	private void check_errors() throws Exception {
		if (subject.getText().isEmpty()) {
			throw new Exception("Subject is not specified");
		}
		if (room.getText().isEmpty()) {
			throw new Exception("Room is not selected");
		}
		try {
			// The first getDate() call only turns a parse exception from the picker into a
			// readable message; the second call checks for null.
			start_date.getDate();
		}
		catch (Exception e) { // Wrong date value..
			throw new Exception("Start date is invalid");
		}
		if (start_date.getDate() == null) {
			throw new Exception("Start date not specified");
		}
		// Requires exactly two digits, a colon and two digits, so "9:00" fails and "09:00" passes.
		if (!start_time.getText().matches("\\d\\d:\\d\\d")) {
			throw new Exception("Start time not specified");
		}
		try {
			end_date.getDate();
		}
		catch (Exception e) { // Wrong date value..
			throw new Exception("End date is invalid");
		}
		if (end_date.getDate() == null) {
			throw new Exception("End date not specified");
		}
		if (!end_time.getText().matches("\\d\\d:\\d\\d")) {
			throw new Exception("End time not specified");
		}
		DateTime start = getStart();
		DateTime end = getEnd();
		
		// Equal start and end pass; only a start later than the end is rejected.
		if (start.after(end)) {
			throw new Exception("Start must be before end");
		}
	}
	
	private DateTime getStart() {
		// The combo's hour and minute overwrite those of the picked date, while seconds and
		// milliseconds stay as getDate() returned them. For example, a picked day with 09:30 gives
		// that day at 09:30 in the Calendar's time zone.
		Calendar c = start_date.getDate();
		String time_string[] = start_time.getText().split(":");
		
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time_string[0]));
		c.set(Calendar.MINUTE, 		Integer.parseInt(time_string[1]));
		DateTime start = new DateTime(c.getTime());
		// setUtc keeps the same instant and only makes ical4j write it in UTC form.
		start.setUtc(true);
		
		return start;
	}

	private DateTime getEnd() {
		// Same steps as getStart(), applied to the end fields.
		Calendar c = end_date.getDate();
		String time_string[] = end_time.getText().split(":");
		
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time_string[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(time_string[1]));
		DateTime end = new DateTime(c.getTime());
		end.setUtc(true);
		
		return end;
	}
}
