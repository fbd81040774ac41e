/*
 * Polls Exchange calendars through the EWS Java API and hands the scheduler iCalendar events. The
 * constructor picks the largest history duration among groups that use this adapter, falling back
 * to the system default. It builds the ExchangeService only when target folders are configured and
 * stops the job otherwise. singleRun resolves each target to a folder id, reads appointments from
 * now minus the history up to the configured range date, and sums item ids and modification times
 * into a hash. Events are rebuilt through create_event and passed to setAdapterEvents only when
 * that hash changed or the stored hash is 0.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews_online;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSOnlineAdapter;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.logging.log4j.Logger;

public class MSEWSOnlineTask extends AdapterJob {
	private final ExchangeEWSOnlineAdapter m_cfg;
	private final ExchangeService m_ews;
	private final List<String> m_folders;
	private String historyDuration;
	private Calendar from;
	private Calendar to;
	/**
	 * 0 means either no rebuild has run yet or the last rebuild had a failed event; singleRun then
	 * rebuilds regardless of the hash.
	 */
	private int last_run_hashcode										= 0;
	
	public MSEWSOnlineTask(Logger log, AbstractAdapterConfiguration adapter, EventScheduler scheduler) throws URISyntaxException {
		super(log, adapter, scheduler);

		m_cfg = (ExchangeEWSOnlineAdapter) adapter;

		// Kept as a string of milliseconds that singleRun subtracts from the current time.
		historyDuration = "0";
        for (GroupData gd : GroupManager.getManager().getGroups()) {
            // Long.valueOf throws NumberFormatException on non-numeric values; groups with 3600000
            // and 86400000 leave 86400000.
            if (gd.adapters.contains(adapter.getName()) && Long.valueOf(gd.historyDuration) > Long.valueOf(historyDuration))
            {
            	historyDuration = gd.historyDuration;
            }
        }
        // Still 0 means no group using this adapter set a positive history, so the system-wide
        // duration is used.
        if (historyDuration.equals("0"))
        {
        	historyDuration = WpSystemLocator.getLocator().getEventHistoryDuration();
        }
		
		m_folders = adapter.targets();
		// Without targets there is nothing to poll, so no service is built and the job is stopped
		// below.
		if (m_folders == null || m_folders.size() == 0)
		{
			m_ews = null;
		}
		else
		{
			// Each task owns its service, with a fixed protocol version, the configured
			// credentials and the configured server URL.
			m_ews = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			WebCredentials ECredential = new WebCredentials(m_cfg.user(),
					m_cfg.password());
			m_ews.setCredentials(ECredential);
			m_ews.setUrl(new URI(m_cfg.server()));
			log.info("Installing new Exchange Web Services interface: "
					+ m_ews.getUrl().getHost().toString() + " for folders: "
					+ m_folders + " [private: " + m_cfg.privateEventSummary()
					+ "]");
		}
		// Stops the job when no service exists, since singleRun uses m_ews without a null check.
		if (m_ews == null) {
			stop();
		}
	}
	
    @Override
    public synchronized void singleRun() throws ServiceLocalException {
        from = Calendar.getInstance();
    	// With a history of 86400000, from is set to exactly one day before now.
    	from.setTimeInMillis(from.getTimeInMillis() - Long.valueOf(historyDuration));
        to = Calendar.getInstance();
        to.setTime(m_cfg.range().getRangeDate());

        logger.info("GetEvents: " + from.toString() + " - " + to.toString());
        
        Map<String, List<Item>> folder_items = new HashMap<String, List<Item>>();
        // Summed across all folders, so an added, removed or modified item normally changes the
        // total.
        int run_hashcode = 0;
        for(String folder : m_folders) {
        	List<Item> all_items = new LinkedList<Item>();
        	FolderId fid = null;
        	try {
        		// A path containing / or \ is searched for by name, and only its last segment is
        		// compared with display names; for Shared/Team that is Team.
        		if(folder.contains("\\") || folder.contains("/")) {
        			String search = "";
        			String[] parts = folder.split("\\\\|\\/");
        			if(parts.length > 0) {
        				search = parts[parts.length-1];
        			}
    	        	// Fetches up to 100 appointment-class folders below the mailbox root with a
    	        	// deep traversal; the first one whose display name equals the search text
    	        	// wins.
    	        	FolderView fview = new FolderView(100);
					PropertySet fviewperms = new PropertySet(BasePropertySet.IdOnly);
					fviewperms.add(FolderSchema.DisplayName);
					fview.setPropertySet(fviewperms);
					fview.setTraversal(FolderTraversal.Deep);
					SearchFilter.IsEqualTo fvfilter = new SearchFilter.IsEqualTo(FolderSchema.FolderClass, "IPF.Appointment");
				
					for(Folder mfolder : m_ews.findFolders(WellKnownFolderName.Root, fvfilter, fview).getFolders()) {
						if(mfolder.getDisplayName().equals(search)) {
							fid = mfolder.getId();
							break;
						}
					}
        		}
        		else {
					// A plain entry is taken as a mailbox address, and that mailbox's default
					// calendar is used.
					fid = new FolderId(WellKnownFolderName.Calendar, Mailbox.getMailboxFromString(folder));
        		}
				
				// fid stays null when no folder matched; the folder then yields no items and no
				// error.
				if(fid != null) {
		        	/* Retrieve the desired calendar items by using a CalendarView instance */
		        	Date start = from.getTime();
		        	Date end = to.getTime();
		        	CalendarView cv = new CalendarView(start, end);
		        	// A CalendarView returns the occurrences of recurring series inside the window
		        	// as single appointments.
		        	for(Appointment appointment : CalendarFolder.bind(m_ews, fid).findAppointments(cv).getItems()) {
		        		all_items.add(appointment);
		        	}
		        	logger.info("Folder["+folder+"]: received events: #" + all_items.size());
				}
			} catch(Exception e) {
				logger.error("Folder["+folder+"]:", e);
				addAdapterError(MessageFormat.format("Mailbox[{0}]: {1}", folder,
						e.getMessage()));
				continue;
			}

        	/* actual loading */
			if(all_items.size() == 0) {
				continue;
			}
			try {
				// Loads first-class properties for the whole list in one batch before the hash
				// reads each item's id and last-modified time.
				m_ews.loadPropertiesForItems(all_items, PropertySet.FirstClassProperties);
				for(Item item : all_items) {
					run_hashcode += item.getId().hashCode() + item.getLastModifiedTime().hashCode();
				}
				// A folder enters the map only when loading and hashing succeeded, so a failed
				// folder yields no events.
				folder_items.put(folder, all_items);
			} catch(Exception e) {
				logger.error("Folder["+folder+"]:", e);
				addAdapterError(MessageFormat.format("Mailbox[{0}]: {1}", folder,
						e.getMessage()));
			}
        }
        /* only update events if something has changed */
		if (last_run_hashcode == 0 || last_run_hashcode != run_hashcode) {
			List<CalendarEvent> events = new LinkedList<CalendarEvent>();
	        for(String folder_name : folder_items.keySet()) {
	        	for(Item item : folder_items.get(folder_name)) {
					try {
						CalendarEvent event = create_event(item, folder_name);
						if(event == null) {
							// Zeroing the hash makes the next run rebuild even if the items are
							// unchanged, because last_run_hashcode will be 0.
							run_hashcode = 0;
							continue;
						}
						events.add(event);
					} catch (Exception e) {
						logger.error("Folder["+folder_name+"]:", e);
						addAdapterError(MessageFormat.format("Mailbox[{0}]: {1}", folder_name,
								e.getMessage()));
						run_hashcode = 0;
					}
	        	}
	        }
	        // The events of all folders are passed together in one call.
	        setAdapterEvents(events);
	        last_run_hashcode = run_hashcode;
		}
    }
    
    /**
     * Converts one appointment into a CalendarEvent that wraps an iCalendar VEVENT. It returns
     * null, after recording an adapter error, when the CalendarEvent constructor fails. The
     * appointment is bound a second time to read its body.
     */
    private CalendarEvent create_event(Item item, String folder) throws Exception {
		Appointment appointment = (Appointment) item;
		// Start and end are flagged as UTC in the ical4j DateTime values.
		DateTime appStart = new DateTime(appointment.getStart());
		appStart.setUtc(true);
		DateTime appEnd = new DateTime(appointment.getEnd());
		appEnd.setUtc(true);

		// Private only when a replacement summary is configured and non-empty and the
		// appointment's sensitivity is Private; any other sensitivity stays public.
		boolean isPrivate = (m_cfg.privateEventSummary() != null) && !m_cfg.privateEventSummary().isEmpty() && (appointment.getSensitivity().equals(Sensitivity.Private)) ? true : false;
		logger.info("Creating new event at: " + WpTimeUtils.date2str(appointment.getStart()) + " | private: " + isPrivate + "|" + appointment.getSensitivity().equals(Sensitivity.Private));
		XWizePanel ics_loginfo = new XWizePanel();
		ics_loginfo.add(XWizePanel.WPDataItem.TargetStationPath, folder);
		ics_loginfo.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());
		// The body with HTML stripped becomes a DESCRIPTION placeholder inside the X-property, not
		// an iCalendar DESCRIPTION property.
		java.util.Map<String, String> placeholder = new HashMap<String, String>();
		PropertySet properties = new PropertySet(BasePropertySet.FirstClassProperties);
		Appointment appointment_details = Appointment.bind(m_ews, appointment.getId(), properties);
		placeholder.put("DESCRIPTION", PrettyPrinter.stripHTML(appointment_details.getBody().toString()));
		ics_loginfo.add(XWizePanel.WPDataItem.Placeholders, placeholder);

		if (isPrivate) {
			ics_loginfo.add(XWizePanel.WPDataItem.PrivateEventSummary, m_cfg.privateEventSummary());
		}

		// VALARM (only if alarm set and not ignore alarm)
		net.fortuna.ical4j.model.component.VAlarm aAlarm = null;
		// Only positive reminder times get an alarm; 15 minutes yields the trigger duration
		// -PT15M, 15 minutes before the start.
		if (!m_cfg.ignoreAlarm() && appointment.getReminderMinutesBeforeStart() > 0) {
			aAlarm = new net.fortuna.ical4j.model.component.VAlarm();
			aAlarm.getProperties().add(Action.DISPLAY);
			aAlarm.getProperties().add(new Trigger(new Dur("-PT" + appointment.getReminderMinutesBeforeStart() + "M")));
			aAlarm.getProperties().add(new Description("Alarma!"));
		}

		net.fortuna.ical4j.model.property.Organizer org = null;
		if (appointment.getOrganizer() != null) {
			try {
				// If the address cannot form a URI, the exception is swallowed and no organizer is
				// added.
				org = new net.fortuna.ical4j.model.property.Organizer("MAILTO:" + appointment.getOrganizer().getAddress());
				if (appointment.getOrganizer().getName() != null)
				{
					org.getParameters().add(new Cn(appointment.getOrganizer().getName()));
				}
			} catch (URISyntaxException e) {
			}
		}
		// VEVENT
		net.fortuna.ical4j.model.component.VEvent event = new net.fortuna.ical4j.model.component.VEvent(appStart, appEnd, appointment.getSubject());
		event.getProperties().add(new Uid(appointment.getId().toString()));
		event.getProperties().add(new Location(appointment.getLocation()));
		// The X-property carries the target folder, the adapter name, the placeholders and, for
		// private events, the replacement summary.
		event.getProperties().add(new XProperty(ics_loginfo.getICSName(), ics_loginfo.getICSValue()));
		if (aAlarm != null)
		{
			event.getAlarms().add(aAlarm);
		}
		if (org != null)
		{
			event.getProperties().add(org);
		}
		if (isPrivate)
		{
			event.getProperties().add(Clazz.PRIVATE);
		}

		try {
			// A failing CalendarEvent constructor is recorded and turns into null, which makes
			// singleRun zero its hash.
			return new CalendarEvent(event, true);
		} catch (Exception e) {
			addAdapterError(e.getMessage());
		}
		return null;
	}
}
