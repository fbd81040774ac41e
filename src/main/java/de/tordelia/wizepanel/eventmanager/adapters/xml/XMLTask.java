/*
 * Polls the configured watch directory for XML event files and turns each one into a calendar
 * event for the adapter's rooms. singleRun builds a digest from every file's name, size and
 * modification time. It converts the files again only when that digest or the current day differs
 * from the previous run, which is kept in last_dir_checksum and last_day_check. Each file is
 * unmarshalled through the shared JAXB context and checked in convert_file, then built into a
 * VEvent by generate_add. Files that have expired are deleted, and the rest are handed on through
 * setAdapterEvents.
 */
package de.tordelia.wizepanel.eventmanager.adapters.xml;

import de.tordelia.wizepanel.adapter.xml.jaxb.Placeholder;
import de.tordelia.wizepanel.adapter.xml.jaxb.WpEvent;
import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.XMLAdapter;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.ics.XWizePanel.WPDataItem;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class XMLTask extends AdapterJob {

	/**
	 * Compared against the lower-cased file name, so "A.XML" also matches.
	 */
	private static final String FILE_EXT = ".xml";
	private final XMLAdapter m_adapter;
	private final List<String> rooms;
	private final File watch_dir;
	private int last_dir_checksum = 0;
	/**
	 * Built once for all instances when the class loads; if it is null, every run stops early with
	 * an adapter error.
	 */
	private static final JAXBContext jaxb_context = initContext();
	/**
	 * Gives a date-only key, so a new day forces reconversion even when the directory is
	 * unchanged, and expiry and range checks move forward.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private String last_day_check = "";
	
	/**
	 * The configuration must be an XMLAdapter or the cast throws; rooms and the watch directory
	 * are read once here.
	 */
	public XMLTask(Logger logger, AbstractAdapterConfiguration _adapter, EventScheduler scheduleManager) {
		super(logger, _adapter, scheduleManager);
		this.m_adapter = (XMLAdapter)_adapter;
		this.rooms = this.m_adapter.targets();
		this.watch_dir = new File(this.m_adapter.getWatchDir());
	}
	
	@Override
	public void singleRun() {

		// init check
		if (XMLTask.jaxb_context == null) {
			this.addAdapterError("JAXB not initialized.");
			return;
		}

		// dir check
		if (!this.watch_dir.exists() || !this.watch_dir.isDirectory()) {
			this.addAdapterWarning("Directory does not exist: " + this.watch_dir.getAbsolutePath());
			return;
		}

		// rooms check
		if (this.rooms == null) {
			this.addAdapterWarning("No rooms defined.");
			return;
		}

		// fetch files
		File[] files = this.watch_dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().toLowerCase().endsWith(FILE_EXT);
			}
		});
		
		// get digest
		HashCodeBuilder hbc = new HashCodeBuilder();
		// With no files the builder keeps its initial value, so an empty directory still gives a
		// stable digest.
		if (files == null || files.length == 0) {
			// no files
		} else {
			for (File f : files) {
				// Editing a file in place changes its length or lastModified, which changes the
				// digest.
				hbc.append(f.getName()).append(f.length()).append(f.lastModified());
			}
		}
				
		// has change?
		String day_check = this.sdf.format(new Date());
		// Skips the run only when both the directory digest and the day match the previous run.
		if (hbc.toHashCode() == this.last_dir_checksum && day_check.equals(this.last_day_check)) {
			// no change
			return;
		}
		this.last_dir_checksum = hbc.toHashCode();
		this.last_day_check = day_check;
		
		// convert files
		List<CalendarEvent> l_events = new LinkedList<>();
		Date del_date = null;
		// -1 turns deletion off, 0 uses the current moment, and N goes N days back; for example, 3
		// on the 10th gives the 7th at the same time of day.
		if (this.m_adapter.deleteAfterDays() != -1) {
			if(this.m_adapter.deleteAfterDays() == 0) {
				del_date = new Date();
			} else {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -this.m_adapter.deleteAfterDays());
				del_date = cal.getTime();
			}
		}
		// calc range date
		Date rng = this.m_adapter.range().getRangeDate();
		// run convert event
		for (File f : files) {
			try {
				// convert file to calendar event
				CalendarEvent cal = this.convert_file(f.getAbsolutePath(), rng);
				// Expired files are removed from disk instead of being passed on; the result of
				// delete is not checked.
				if ((del_date != null) && cal.isExpired(del_date)) {
					// delete files which are expired
					this.logger.debug(MessageFormat.format("Deleting file: {0}", f.getName()));
					f.delete();
				} else {
					l_events.add(cal);
				}
			} catch (JAXBException e) {
				// JAXB parse failures count as errors, while the rejections thrown by convert_file
				// (wrong room, DELETE, bad dates, too far away) become warnings carrying their
				// message.
				this.addAdapterError(MessageFormat.format("{0}: XML format error: {1}", f.getName(), e.getCause().getMessage()));
			} catch (Exception e) {
				this.addAdapterWarning(MessageFormat.format("{0}: {1}", f.getName(), e.getMessage()));
			}
		}
		
		// pass to main class/thread
		this.setAdapterEvents(l_events);
	}
	
	/**
	 * Rejects a file by throwing an Exception whose message states the reason; the room comes from
	 * SourceName, or from TargetStation when SourceName is absent.
	 */
	private CalendarEvent convert_file(String filename, Date rng) throws Exception {
		
		// unmarshall file
		WpEvent wp_event = (WpEvent)XMLTask.jaxb_context.createUnmarshaller().unmarshal(new File(filename));
	
		String room_name = (wp_event.SourceName == null ? wp_event.TargetStation : wp_event.SourceName);
		// check source name
		if (room_name == null) {
			throw new Exception("No source name found");
		}
		// check source is handled
		if (!this.rooms.contains(room_name)) {
			throw new Exception("Ignoring source: " + room_name);
		}

		// remove mode
		if (wp_event.Command != null && wp_event.Command.equalsIgnoreCase("DELETE")) {
			throw new Exception("Ignoring DELETE command");
		}
		
		// generate "add" event		
		return this.generate_add(wp_event, room_name, rng);
	}
	
	/**
	 * Throws when a date cannot be parsed, or when the start lies after the range date; the end is
	 * not compared with the range.
	 */
	private CalendarEvent generate_add(WpEvent wp_event, String room_name, Date rng) throws Exception {
		DateTime ev_start = this.parse_date_time(wp_event.Start);
		DateTime ev_end = this.parse_date_time(wp_event.End);
		
		if (ev_start == null || ev_end == null) {
			throw new Exception("Start/End are invalid");
		}
		
		if (rng != null && ev_start.after(rng)) {
			throw new Exception("Too far away");
		}
		
		XWizePanel ical = new XWizePanel();
		ical.add(WPDataItem.TargetStationPath, room_name);
		ical.add(WPDataItem.AdapterCfg, this.m_adapter.getName());
		// The template is recorded by its original file name, and only if it resolves to an
		// existing regular file.
		if (wp_event.Template != null) {
			WpFile f = new WpFile(wp_event.Template, WpFile.WpFileType.TEMPLATE_FILE);
			if (f.exists() && !f.isDirectory()) {
				ical.add(WPDataItem.Template, f.getOriginalFileName());
			}
		}
		Map<String, String> mp = new HashMap<>();
		// If two placeholders share a name, the later one overwrites the earlier.
		if (wp_event.Placeholder != null && wp_event.Placeholder.size() != 0) {
			for (Placeholder p : wp_event.Placeholder) {
				mp.put(p.Name, p.Value);
			}
		}
		if (mp.size() != 0) {
			ical.add(WPDataItem.Placeholders, mp);
		}
		
    	// Add Alarm
    	VAlarm valarm = null; 
        if (wp_event.Alarm != null) {
            try {
                valarm = new VAlarm();
        		valarm.getProperties().add(Action.DISPLAY);
        		// The Alarm value is in minutes before the start, so "15" becomes the duration
        		// "-PT15M"; a non-numeric value drops the alarm but still creates the event.
        		valarm.getProperties().add(new Trigger(new Dur("-PT" + Integer.parseInt(wp_event.Alarm) + "M")));
        		valarm.getProperties().add(new Description("Alarma!"));
            } catch (NumberFormatException e) {
            	valarm = null;
            }
        }
		
		VEvent vevent = new VEvent();
		vevent.getProperties().add(new DtStart(ev_start));
		vevent.getProperties().add(new DtEnd(ev_end));
		// A new random UID is made on each conversion, so reconverting the same file gives a
		// different UID.
		vevent.getProperties().add(new Uid(UUID.randomUUID().toString()));
		// All WizePanel data (station, adapter, template, placeholders) travels in this single
		// X-property.
		vevent.getProperties().add(new XProperty(ical.getICSName(), ical.getICSValue()));
        if (valarm != null) {
        	vevent.getAlarms().add(valarm);
        }
		
		return new CalendarEvent(vevent, true);
	}
	
	/**
	 * Returns null whenever WpTimeUtils.str2date cannot produce a date.
	 */
	private DateTime parse_date_time(String ds) {
		Date tmp = WpTimeUtils.str2date(ds);
		return (tmp == null ? null : new DateTime(tmp));
	}
	
	/**
	 * Catches the failure and returns null, so class loading still succeeds and singleRun reports
	 * the problem instead.
	 */
	private static JAXBContext initContext() {
		try {
			return JAXBContext.newInstance(WpEvent.class);
		} catch (JAXBException e) {
			e.printStackTrace();
			return null;
		}		
	}
}
