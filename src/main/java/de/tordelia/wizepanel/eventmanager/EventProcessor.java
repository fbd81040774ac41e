package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.adapters.AdaptersChangeListener;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.cache.CacheResult;
import de.tordelia.wizepanel.eventmanager.content.CalendarContent;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionAttributes;
import de.tordelia.wizepanel.jms.session.WpSessionEvent;
import de.tordelia.wizepanel.jms.session.WpSessionResource;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.Warnings;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Location;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

class EventProcessor
{
    private final static Logger m_logger = LogManager.getLogger(EventProcessor.class);

		/* *****************************************************
	 	 * Class Attributes
		 * ***************************************************** */
    /**
		 * Key is target name, value history hash.
		 * History hash is the hash of Map, Template and Target rotation.
		 * This is used to compare if a task should be done or ignored.
		 */
		private final Map<String, Integer> history = new ConcurrentHashMap<>();
	
	private final EventProcessorTemplateManager tpl_man = new EventProcessorTemplateManager();
	
	
		/* *****************************************************
	 	 * Class Methods
		 * ***************************************************** */
	
		public EventProcessor()
		{
        final String schadchen_file = WpUpiServerStaticFactory.getServerLocator().getString(WpUpiServerLocator.WpUpiServerLocatorPropType.SCHADCHEN_CFG_FILE);

        // If the config cannot be loaded, it is rebuilt from all current adapters and written
        // back.
        if (!schadchen.load(schadchen_file, FileAdapterManager.getManager().getAllAdapters()))
        {
            schadchen.reconfigure(FileAdapterManager.getManager().getAllAdapters());
            schadchen.save(schadchen_file);
        }

        final List<String> panels = new LinkedList<>();
        for (WizePanelItemType panel : WpDataManager.getManager().getWizepanels())
            panels.add(panel.params().getName());

        // Entries for panels that no longer exist are removed, and the file is rewritten only when
        // something changed.
        if (schadchen.cleanup(panels))
            schadchen.save(schadchen_file);
				
				/*
				 * if adapters changed, reload the matching config
				 */
				FileAdapterManager.getManager().addChangeListener(new AdaptersChangeListener()
				{
						public void changed()
						{
								// Only reloads; a failed load here is neither rebuilt nor saved,
								// unlike at startup.
								schadchen.load(schadchen_file, FileAdapterManager.getManager().getAllAdapters());
						}
				});
		}
	

    public void execute(EventScheduler scheduler, Map<String, CalendarContent> contents, Map<String, List<CacheResult>> cache_results)
	{
        final UpiRoutingHandler urh = WpUpiServerStaticFactory.getRoutingHandler();
        final DateTime now = new DateTime();

				/*
				 * Find the current calendar event for each ics file source.
				 * Null is added if empty.
				 * listIndexes maps the filename to the list index of the current calendar event.
				 */
        final Map<String, Integer> listIndexes = new HashMap<>();
        for (String filename : cache_results.keySet())
						{
								List<CacheResult> result_list = cache_results.get(filename);
								// A null list gets no index, so later lookups for this file yield
								// null.
								if (result_list == null) continue;
								else if (result_list.size() > 0)
								{
              // Only the first event whose display window has not ended decides, and only it and
              // at most the element after it are looked at. The lists in cache_results are changed
              // in place.
              for (final Iterator<CacheResult> iter = result_list.iterator(); iter.hasNext(); )
										{
												CacheResult res = iter.next();
												if (res.getDisplayTo().after(now))
												{
														if (res.getDisplayOn().before(now))
														{
																/*
																 * res is active. Determine if any other event is active
																 * which is more actual than res.
																 */
																if (iter.hasNext())
																{
																		// This consumes the following element. It wins only
																		// if it is already shown and began later than res.
																		// indexOf returns the first equal element, so equal
																		// duplicates resolve to the earlier position.
																		CacheResult res2 = iter.next();
																		if (res2.getDisplayOn().before(now) && res2.getDisplayTo().after(now) && res2.getDisplayOn().after(res.getDisplayOn()))
																				listIndexes.put(filename, result_list.indexOf(res2));
																		else
																				listIndexes.put(filename, result_list.indexOf(res));
																}
																else
																		/* active event is last in list */
																		listIndexes.put(filename, result_list.indexOf(res));
														}
														else
														{
																/*
																 * top event is the current event for this calendar,
																 * but still not active. Save this event top on list.
																 */
																listIndexes.put(filename, result_list.indexOf(res));
																/* null marks that no event is active yet, the upcoming event follows it */
																result_list.add(result_list.indexOf(res), null);
														}
														// Leaving the loop right after the insert matters:
														// the iterator is not used again once the list has
														// been changed.
														break;
												}
										}
										// No event is still displayed, so a trailing null becomes
										// the current entry: there is neither a current nor a next
										// event.
										if (!listIndexes.containsKey(filename))
										{
                    result_list.add(null);
												listIndexes.put(filename, result_list.size()-1);
										}
								}
								else
								{
										/* nothing found */
                result_list.add(0, null);
										listIndexes.put(filename, 0);
								}
						}
				
				/*
				 * Collect here all WizePanels that have a rule set.
				 * Only these can be processed further on.
				 */
				Set<String> targets_with_rules = RulesLibrary.getSingleton().targetsWithRules();
				// Returning here leaves run_once unset, so event sessions stay unsent until a
				// round reaches the end.
				if (targets_with_rules.size() == 0) return;
				
				/*
				 * For every target (every group) get its calendar data,
				 * determine corresponding event, and send it to scheduler queue.
				 */
        for (UpiRouterItem router : urh.getRouters())
						{
								String router_tz_id = router.getParams().getTimeZone();
        for (UpiTargetItem upi_target : router.getTargets())
								{
										/*
										 * find fitting target in target group
										 */
            final String target_name = upi_target.getParams().getName();
										if (!targets_with_rules.contains(target_name)) continue;
            WpSession session = null;
				
            List<String> sources = schadchen.getSources(target_name);
										if (sources == null || sources.size() == 0)
										{
												/*
												 * no calendar assigned
												 */
                session = create_session_from_event(upi_target, null, null, null, false, /* index */ null, null);
										}
										else if (sources.size() == 1)
										{
            String source       = sources.get(0);
												// Real-time adapter content takes precedence over
												// calendar data of the same source.
												if (contents.containsKey(source))
												{
														session = create_session_from_content(upi_target, source, contents.get(source));
												}
												else
												{
														List<CacheResult> cr = cache_results.get(source);
                    // cr and the index are null when the source has no cache entry, and the
                    // session is then built as if no event exists.
                    session = create_session_from_event(upi_target, source, cr, null, false, listIndexes.get(source), router_tz_id);
												}
										}
										else
                create_and_send_composite_panel(target_name, sources, scheduler, contents, cache_results, listIndexes, router_tz_id);
										
										// Composite panels are sent inside
										// create_and_send_composite_panel and leave session null
										// here.
										if (session != null)
            scheduler.send_session(session);
								}
						}
		
				/*
				 * The first round only fills the history,
				 * from now on changed events are sent.
				 */
		run_once = true;
	}


		/**
		 * Process real time content coming from adapter.
		 */
	private WpSession create_session_from_content(final UpiTargetItem upi_target, String source, final CalendarContent cd)
	{
        final RulesLibrary rlib = RulesLibrary.getSingleton();
        final String target_name = upi_target.getParams().getName();

				/*
				 * Determine template.
				 */
		String template_name = rlib.getManyTemplate(target_name);
		// Template fallback order is many, then single, then blank.
		if (template_name == null)
		{
				template_name = rlib.getSingleTemplate(target_name);
				if (template_name == null)
						template_name = rlib.getBlankTemplate(target_name);
		}
		if (template_name == null)
		{
				Warnings.getInstance().addTargetWarning(target_name, "No valid template found");
            return null;
		}
        final TemplateInfo templ = tpl_man.getTemplate(template_name);
		if (templ == null)
		{
				Warnings.getInstance().addTargetError(target_name, "template not found: " + template_name);
            return null;
		}
		
				/*
				 * Avoid sending same information if it has not changed
				 */
        add_source(source, cd.data);
        final int history_hash = new HashCodeBuilder()
				.append(cd.data)
				.append(template_name)
				.append(templ)
				.append(upi_target.getParams().getRotation())
						.toHashCode();
		// This path does not wait for run_once: content is sent already in the first round.
		if (history.containsKey(target_name) && history.get(target_name).intValue() == history_hash)
            return null;
		history.put(target_name, history_hash);
		
		m_logger.info("[{}] ({}) NEWCONTENT", target_name, template_name);
		return create_session(upi_target, template_name, cd.data);
	}
	
	
		/**
		 * Builds the placeholders for the events of a calendar source
		 * and wraps them in a session.
		 * 
		 * @param upi_target	The upi target the panel look for.
		 * @param source			Name of the source, or null.
		 * @param results			The application passes a list of all events it knows.
		 * @param template_name	Template to use. If null it is determined from the rules.
		 * @param create_params_only	If set -> composite message, only the placeholders are built.
		 * @param index				Index of the chosen event in "results", or null if no event.
		 * @param router_tz_id	Time zone id of the router.
		 * @return	Session, or NULL on error or if nothing has changed
		 */
	private WpSession create_session_from_event(final UpiTargetItem upi_target, String source, List<CacheResult> results, String template_name,
												final boolean create_params_only, final Integer index, final String router_tz_id)
	{
        final String target_name = upi_target.getParams().getName();

        CacheResult cr_curr = null;
        CacheResult cr_next = null;
        if (results != null && index != null)
        {
            cr_curr = results.get(index);
            // The next event is the element after index, or null when index is the last one.
            // Example: with size 3, index 1 gives get(2) and index 2 gives null.
            cr_next = (results.size() < index+2)	? null : results.get(index+1);
        }

        // No event means no results at all, or only the lone null marker of an empty calendar. A
        // trailing null after ended events still counts as having events.
        final boolean no_event = (results == null || (results.size() == 1 && cr_curr == null));
		
				/*
				 * Determine template.
				 */
		if (template_name == null)
		{
				template_name = RulesLibrary.getSingleton().getTemplate(target_name, cr_curr != null, !no_event && cr_next != null);
				if (template_name == null)
				{
				Warnings.getInstance().addTargetWarning(target_name, "No valid template rule found");
            return null;
			}
		}
        final TemplateInfo templ = tpl_man.getTemplate(template_name);
		if (templ == null)
		{
				Warnings.getInstance().addTargetError(target_name, "template not found: " + template_name);
            return null;
		}
		
				/* 
				 * Collect placeholders.
				 */
        final Map<String, String> placeholders = new HashMap<>();
		
				/*
				 * Add variables which may be used by template, such as 
				 * calendar of current week, or referenced by upi target.
				 */
        final JSONObject timetable_day = new JSONObject();
		
				 /*
			 * Compute start of reference week
			 */
			
				/* Determine time zone */
        final List<String> availableIDs = Arrays.asList(TimeZone.getAvailableIDs());
        // An unknown or null zone id falls back to the server's default zone.
        final Calendar now = availableIDs.contains(router_tz_id)
				? Calendar.getInstance(TimeZone.getTimeZone(router_tz_id))
				:Calendar.getInstance();

				/* Determine first day in the week */
		String first_day_of_week = "0";
        // The first group containing the target sets the start day. "0" means unset and falls back
        // to the system value.
        for (GroupData data : GroupManager.getManager().getGroups())
		{
				if ( data.wizpanels.contains(target_name))
				{
						first_day_of_week = data.timeTableStart;
						break;
				}
		}
		if (first_day_of_week.equals("0"))
				first_day_of_week = WpSystemLocator.getLocator().getTimetableStartDay();
        // Must be 0 or a Calendar.DAY_OF_WEEK value, from 1 (Sunday) to 7 (Saturday). A
        // non-numeric string throws NumberFormatException, and other numbers never equal
        // DAY_OF_WEEK.
        final int startday = Integer.valueOf(first_day_of_week);
		
				/* current time */
        final DateTime date_now = new DateTime(now.getTime());
		date_now.setUtc(true);
		
				/* start of current day */
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.clear(Calendar.MINUTE);
		now.clear(Calendar.SECOND);
		now.clear(Calendar.MILLISECOND);
        final DateTime start_of_day   = new DateTime(now.getTime());
        start_of_day.setUtc(true);
		
				/* first day of timetable */
		if (startday != 0)
				while (now.get(Calendar.DAY_OF_WEEK) != startday)
						now.add(Calendar.DATE, -1);
        // With 0 the timetable starts today; otherwise the calendar has been stepped back to the
        // most recent start day, today included.
        final DateTime day_start = new DateTime(now.getTime());
        day_start.setUtc(true);
		
				/* end of first timetable day */
		now.add(Calendar.DATE, 1);
        // day_start and day_end bound a single day, the first day of the timetable. The loop below
        // slides this window one day at a time.
        final DateTime day_end = new DateTime(now.getTime());
        day_end.setUtc(true);
		
				
        List<CacheResult> distilled_results = null;
		if (results != null)
		{
						
						/*
						 * Determine matrix for timetable plugin,
						 * which has days of rows and weeks in columns.
						 */
            int d_for_row = 0,	 	 /* counts days */
                w_for_column = 0;    /* counts weeks */
						
						/*
						 * Regard relevant events as long as there are some.
						 */
            final List<CacheResult> cr = new LinkedList<>(results);
						// Each pass covers one day. distillRelevantEvents drops nulls, past events
						// and events that end within the day, so the loop ends once the latest
						// event end has been passed.
						while (cr.size() > 0)
						{
								/*
								 * Write data for day. Get all relevant upcoming events.
								 */
                int e_index = 0;
                final JSONObject timetable_events_list = new JSONObject();
                final List<CacheResult> drl = distillRelevantEvents(day_start, day_end, cr);
                for (CacheResult e : drl)
								{
                    final JSONObject event_obj = new JSONObject();
										try	{
												if (e.getEvent().getSummary() == null)
														event_obj.put("SUMMARY", "");
												else
														event_obj.put("SUMMARY", e.getEvent().getSummary());
												if (e.getEvent().getDescription() == null)
														event_obj.put("DESCRIPTION", "");
												else
														event_obj.put("DESCRIPTION", e.getEvent().getDescription());
												if (e.getEvent().getOrganizerName() == null)
														event_obj.put("CREATOR", "");
												else
														event_obj.put("CREATOR", e.getEvent().getOrganizerName());
												event_obj.put("DTSTART", e.getEventTime().getStart().toString());
												event_obj.put("DTEND", e.getEventTime().getEnd().toString());
												
												/*
												 * Determine if the event is happening now
												 */
												if ((e.getEventTime().getStart().before(date_now) || e.getEventTime().getStart().equals(date_now))
														&& (e.getEventTime().getEnd().after(date_now) || e.getEventTime().getEnd().equals(date_now)))
												{
														// Both bounds count, so an event starting or ending
														// at this very second is marked as now.
														event_obj.put("NOW", true);
												}
												else
														event_obj.put("NOW", false);
												
                        // The counter only advances after a successful put, so event numbers stay
                        // contiguous when one event fails.
                        timetable_events_list.put("EVENT[" + (e_index++) + "]", event_obj.toString());
										}
										catch (JSONException ex) {
												ex.printStackTrace();
										}
								}
                try	{
										// timetable_day is reused for every day. It is serialized
										// right below, so each placeholder holds its own day.
										timetable_day.put("CURRENT_DAY", day_start.toString());
										timetable_day.put("EVENTLIST", timetable_events_list);
								}
								catch (JSONException e) {
										e.printStackTrace();
								}
                // Every day from the start of the timetable gets a WEEK entry, while DAY entries
                // begin with today. Example: for a week starting Monday with today Wednesday,
                // WEEK[0] is Monday, and DAY[0] and WEEK[2] are Wednesday.
                placeholders.put("TIMETABLE_WEEK[" + (w_for_column++) + "]", timetable_day.toString());

								/*
								 * Write data for week. Here we have a reference day, so its time unit is days.
								 */

								if (start_of_day.equals(day_start) || start_of_day.before(day_start))
                placeholders.put("TIMETABLE_DAY[" + (d_for_row++) + "]", timetable_day.toString());
								
								// Advance the window by one day: the old end becomes the new
								// start, and now, already at the old end, moves one more day.
								day_start.setTime(day_end.getTime());
								now.add(Calendar.DATE, 1);
								day_end.setTime(now.getTimeInMillis());
								day_end.setUtc(true);
						}
		
                // Dropping everything before index puts the current entry (possibly the null
                // marker) at position 0 and the next event at 1. index must be non-null whenever
                // results is, since it is unboxed.
                distilled_results = new LinkedList<>(results);
				removeAllBeforeIndex(distilled_results, index);
				}

        // Null entries are skipped but keep their position, so after a null marker the next event
        // is numbered [1].
        add_placeholders(placeholders, distilled_results, templ);
        add_source(source, placeholders);
        // FREE_UNTIL is only set when nothing is current but an event follows, and holds that
        // event's start.
        if (cr_curr == null && distilled_results != null && cr_next != null)
        {
            placeholders.put("FREE_UNTIL", cr_next.getEventTime().getStart().toString());
        }

        if (!create_params_only)
            ManyFacesLegacyConst.add_legacy_placeholders(placeholders, distilled_results, cr_curr, cr_next, templ);
		
		// Composite parts stop here. The prefix, final placeholders, history check and run_once
		// gate are applied once to the whole composite by the caller.
		if (create_params_only)
		{
						return create_session(upi_target, template_name, placeholders);
		}

        // Iterates over a copy of the keys, because adding to the map while iterating its own key
        // set would throw. Each placeholder also appears as "0#" + name, the name it has as source
        // 0 of a composite panel.
        final Set<String> keks = new HashSet<>(placeholders.keySet());
        for (String key : keks)
            placeholders.put("0#" + key, placeholders.get(key));
		
        // Final placeholders must be added first so that remove_unused_placeholders can drop those
        // the template does not use.
        add_final_placeholders(placeholders, templ, upi_target);
        remove_unused_placeholders(placeholders, templ, upi_target);

				/*
				 * Avoid sending same information if it has not changed
				 */
        final HashCodeBuilder hcb = new HashCodeBuilder()
				.append(placeholders)
				.append(template_name)
				.append(upi_target.getParams().getRotation())
				.append(templ);
        // The router's time zone is part of the hash, so changing the zone resends the panel.
        final UpiRouterItem parent_router = WpUpiServerStaticFactory.getRoutingHandler().getRouterByTargetId(upi_target.getId());
        if (parent_router != null) {
            final String tz_id = parent_router.getParams().getTimeZone();
            if (tz_id != null)
				hcb.append(tz_id);
		}
        final int history_hash = hcb.toHashCode();
		if (history.containsKey(target_name) && history.get(target_name).intValue() == history_hash)
            return null;
		// History is updated even in the first round when nothing is sent, so later rounds only
		// send what changed since then.
		history.put(target_name, history_hash);
		
        String evname = "";
		if (distilled_results != null)
		{
				// evname is only used in the log line. For example, a null marker followed by one
				// event gives #events=2[.null..Talk.].
				for (int i = 0; i < distilled_results.size() && i < templ.numberOfEvents(); i++)
				{
                final CacheResult deb = distilled_results.get(i);
                evname += "." + ((deb == null) ? "null" : deb.getEvent().getSummary()) + ".";
				}
				evname = "#events=" +  distilled_results.size()+ "[" + evname + "]";
		}
		
		m_logger.info("[{}] ({}) NEWEVENT: [{}]", target_name, template_name, evname);
		
		
				/*
				 * Sessions are only sent after the first round,
				 * and then only if event has changed
				 */
		if (run_once)
            return create_session(upi_target, template_name, placeholders);

        return null;
	}

	
		/**
		 * This method REDUCES the given list: null entries, events ended up to day_start
		 * and events of this day which do not reach into the following day are removed.
		 * 
		 * @param day_start	Start of the day to look at.
		 * @param day_end		End of the day to look at.
		 * @param cr	List of CacheResults
		 * @return The events which start or end from "day_start" to "day_end", or which enclose this range.
		 */
    private List<CacheResult> distillRelevantEvents(DateTime day_start, DateTime day_end, List<CacheResult> cr) {
        final List<CacheResult> rv = new LinkedList<>();
        // The second window ends exactly 24 hours after day_end, since GMT has no daylight
        // saving shift.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(day_end);
				c.add(Calendar.DATE, 1);
        final DateTime next_day_end = new DateTime(c.getTime());
        next_day_end.setUtc(true);
        // Bounds count as inside by equality, with two exceptions. An event starting exactly at
        // day_end is kept for the next day, and one ending exactly at day_start is
        // dropped.
        for (final Iterator<CacheResult> iter = cr.iterator(); iter.hasNext(); ) {
            final CacheResult e =  iter.next();
						if (e == null)
						{
								iter.remove();
								continue;
						}
            //Wenn der Event innerhalb der gesuchten Woche startet oder endet, oder der Event diese Woche ganz unhüllt.
				if (e.getEventTime().getStart().equals(day_start) || e.getEventTime().getEnd().equals(day_end)
                    || (e.getEventTime().getStart().after(day_start) && e.getEventTime().getStart().before(day_end))
                    || (e.getEventTime().getEnd().after(day_start) && e.getEventTime().getEnd().before(day_end))
                    || (e.getEventTime().getStart().before(day_start) && e.getEventTime().getEnd().after(day_end))
            ) {
                rv.add(e);

                if (e.getEventTime().getStart().equals(day_end) || e.getEventTime().getEnd().equals(next_day_end)
                        || (e.getEventTime().getStart().after(day_end) && e.getEventTime().getStart().before(next_day_end))
                        || (e.getEventTime().getEnd().after(day_end) && e.getEventTime().getEnd().before(next_day_end))
                        || (e.getEventTime().getStart().before(day_end) && e.getEventTime().getEnd().after(next_day_end))

                ) {
                    /* still relevant for the following day, keep it */
                } else {
                    // Events that end within this day are used up and removed from cr, so they are
                    // not listed again for the next day.
                    iter.remove();
                }

            }
						else
                if (e.getEventTime().getEnd().before(day_start) || e.getEventTime().getEnd().equals(day_start))
								iter.remove();
                    /*
                     * Do not remove if it happens after day_end.
                     */
		}
        return rv;
	}

    /**
     * Removes positions from index-1 down to 0, so the remaining positions do not shift during the
     * loop. Afterwards the former element at index is at 0, and an index of 0 removes nothing.
     */
    private void removeAllBeforeIndex(List<CacheResult> distilled_results, int index) {
        for (int i = index - 1; i >= 0; i--) {
            distilled_results.remove(i);
        }
    }
	
	
		private WpSession create_session(UpiTargetItem upi_target, String template_name, Map<String, String> placeholders)
		{
        final WpSessionAttributes session_attributes = new WpSessionAttributes();
            session_attributes.setCommand(WpSessionAttributes.SESSION_COMMAND.CREATE);
        // A fresh id per session; it is not part of the history hash.
        session_attributes.setID(UUID.randomUUID().toString());
        session_attributes.setOriginator(WpSessionAttributes.SESSION_ORIGINATOR.SERVER.name());
            session_attributes.setTag(WpSessionAttributes.SESSION_TAG.EXTERN);
			
        final WpSessionEvent session_event = new WpSessionEvent();
            session_event.setTargetStationName(upi_target.getParams().getName());

        final WpSessionResource session_report = new WpSessionResource();
            session_report.setTemplate(template_name);
            session_report.setTemplateParams(placeholders);

        final WpSession session = new WpSession();
            session.setAttributes(session_attributes);
            session.setEvent(session_event);
            session.setResource(session_report);

            return session;
	}
	
	
		/**
		 * Copy the placeholders defined by the ICS event to the target list,
		 * with index_str appended to their names, unless they are already there.
		 */
    private void merge_placeholders(final Map<String, String> ics_ph, Map<String, String> all_ph, String index_str)
		{
        // Keys already present win, so earlier values are not overwritten. A null index_str adds
        // the names without a suffix.
        if (ics_ph == null) return;
        if (index_str == null)
		index_str = "";
				/*
				 * ToDo: Fehlermeldung für mehrmals definierte Placeholders.
				 * ToDo: Fehlermeldung wenn Placeholder aus dem ICS nicht im Template vorkommt.
				 */
				/* 
				 * Put placeholder defined by ICS (perhaps with index) 
				 * to target list if no such one exists.
				 */
		for (String key : ics_ph.keySet())
            if (!all_ph.containsKey(key + index_str))
								all_ph.put(key + index_str, ics_ph.get(key));
		}
	

		/**
		 * Adds the placeholders of the events in result,
		 * up to the number of events the template shows.
		 */
    private void add_placeholders(final Map<String, String> placeholders, List<CacheResult> result, TemplateInfo template)
	{
        if (result == null || result.size() == 0)
            return;
				
				// i is the list position, bounded by the number of events the template shows. With
				// 3 slots, only entries 0 to 2 are looked at, nulls included.
				for (int i = 0; i < result.size() && i < template.numberOfEvents(); i++)
				{
                final CacheResult sr = result.get(i);
						if (sr == null)
                    continue;
        placeholders.put("SUMMARY[" + i + "]", sr.getEvent().getSummary());
        placeholders.put("DTSTART[" + i + "]", sr.getEventTime().getStart().toString());
        placeholders.put("DTEND[" + i + "]", sr.getEventTime().getEnd().toString());

        final String loc = sr.getEvent().getLocation();
						if (loc != null)
            placeholders.put("LOCATION[" + i + "]", loc);

        final String desc = sr.getEvent().getDescription();
						if (desc != null)
            placeholders.put("DESCRIPTION[" + i + "]", desc);

				/* Adds combiner of Start and Stop date/time, space between them */
        placeholders.put("DATETIME[" + i + "]", sr.getEventTime().getStart().toString() + " " + sr.getEventTime().getEnd().toString());
				/* Adds Organizer */
        placeholders.put("CREATOR[" + i + "]", sr.getEvent().getOrganizerName());

        final String event_qr = create_ics_event_qr(sr);
						if (event_qr != null)
            placeholders.put("EVENT_QR[" + i + "]", event_qr);

              // The first event's own placeholders are also added without an index, besides the
              // [0] form.
              if (i == 0)
                  merge_placeholders(sr.getEvent().getPlaceholders(), placeholders, "");
              merge_placeholders(sr.getEvent().getPlaceholders(), placeholders, "[" + i + "]");
          }
	}

	
		/**
		 * Call this method after add_placeholders()
		 */
    private void add_final_placeholders(final Map<String, String> placeholders, TemplateInfo template, UpiTargetItem upi_target)
	{
        placeholders.put("TODAY", get_today());
		// NOW is only set when the template lists a placeholder named exactly NOW. TODAY is always
		// set and has the same value.
		if (template.getPlaceholders().containsValue("NOW"))
            placeholders.put("NOW", get_now());
        placeholders.put("TARGET_NAME", upi_target.getParams().getName());
        placeholders.put("TARGET_COMMENT", upi_target.getParams().getComment());
        placeholders.put("TARGET_ID", upi_target.getId());
		
				/*
				 * Add to target list the placeholders defined in template
				 * but not yet in target list. (So they will not be lost.)
				 */
        for (Map.Entry<String, String> e : template.getPlaceholders().entrySet())
				{
            String tph_name = e.getValue();
						// The lookup uses upper case, but the name is stored as the template
						// spells it, with a null value.
						if (!placeholders.containsKey(tph_name.toUpperCase()))
								placeholders.put(tph_name, null);
				}
	}
	
	
		/**
		 * Removes all placeholders the template does not use.
		 */
    private void remove_unused_placeholders(final Map<String, String> placeholders, TemplateInfo template, UpiTargetItem upi_target)
	{
        // Iterates a copy so entries can be removed from the map itself. Names are matched
        // case-insensitively against the template's names, and composite keys keep their "i#"
        // prefix in this match.
        for (Map.Entry<String, String> tph : new HashMap<>(placeholders).entrySet())
				{
                  boolean found = false;
            String tph_name = tph.getKey();
            for (Map.Entry<String, String> op : template.getPlaceholders().entrySet())
                if (op.getValue().equalsIgnoreCase(tph_name))
                {
                    found = true;
										break;
                }
						if (!found)
								placeholders.remove(tph_name);
				}
	}
	
	
    private String create_ics_event_qr(CacheResult s)
	{
        VEvent event = new VEvent(s.getEventTime().getStart(), s.getEventTime().getEnd(), s.getEvent().getSummary());

				/* Location */
        event.getProperties().add(new Location(s.getEvent().getLocation()));

				/* Creation date stamp */
		event.getDateStamp().setDate(s.getEventTime().getStart());

        // The result is the iCalendar text of this event.
        return event.toString();
	}
	
	
		/**
		 * @return  Current time, same as get_now()
		 */
    private String get_today()
	{
		return get_now();
	}


		/**
		 * Returns current time in gmt format
		 */
    private String get_now()
	{
        // Produces the basic UTC form yyyyMMdd'T'HHmmss'Z'. A new formatter is made per call, as
        // SimpleDateFormat instances are not safe to share between threads.
        final SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        date_format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        final DateTime d = new DateTime();
		d.setUtc(true);
		return date_format.format(d);
	}
	
	
		/**
		 * Remove target from history, so messages are sent again (if previously blocked).
		 */
    public void clearHistory(UpiTargetItem upi_target)
	{
		// A null target clears the history of all targets, so every panel is resent in the next
		// round.
		if (upi_target == null)
		{
        history.clear();
		}
		else
        history.remove(upi_target.getParams().getName());
	}
	
	
		/**
		 * Send the target a composite panel.
		 */
    private void create_and_send_composite_panel(String target_name, List<String> sources, EventScheduler scheduler, Map<String, CalendarContent> crs, Map<String, List<CacheResult>> cache_results, Map<String, Integer> listIndexes, String router_tz_id)
		{
        final RulesLibrary rlib = RulesLibrary.getSingleton();
				
				/*
				 * get UPI target data.
				 */
        UpiTargetItem target = WpUpiServerStaticFactory.getRoutingHandler().getTargetByName(target_name);
		if (target == null)
		{
				Warnings.getInstance().addTargetError(target_name, "Unknown target");
		    return;
		}
		
				/*
				 * determine which template to give priority 
				 */
		boolean has_current = false;
		boolean has_next    = false;
				// has_current is set by any real-time source, or by any calendar whose chosen
				// entry is not the null marker. has_next is set when an entry follows the chosen
				// one.
				for (int i = 0; i < sources.size(); i++)
				{
            String filename = sources.get(i);
            if (crs.containsKey(filename))
            {
                has_current = true;
                continue;
            }

            List<CacheResult> cr = cache_results.get(filename);
						// Lists that went through execute are never empty, so listIndexes has an
						// entry for every list that passes this check.
						if (cr == null || cr.size() == 0) continue;

            if (cr.get(listIndexes.get(filename)) != null)
								has_current = true;
            if (cr.size() > listIndexes.get(filename)+1)
								has_next = true;
				}
        String template_name = rlib.getTemplate(target_name, has_current, has_next);
		if (template_name == null)
		{
				Warnings.getInstance().addTargetError(target_name, "Could not determine template (" + has_current + "|" + has_next + ")");
		    return;
		}

        TemplateInfo templ = tpl_man.getTemplate(template_name);
		if (templ == null)
		{
				Warnings.getInstance().addTargetError(target_name, "template not found: " + template_name);
		    return;
		}
		
				/*
				 * Iterate over sources of ics focused on target.
				 */
        Map<String, String> c_placeholders = new HashMap<>();

				for (int i = 0; i < sources.size(); i++)
				{
            String file = sources.get(i);
            Map<String, String> these_placeholders = null;
            if (crs.containsKey(file))
						{
								/*
								 * This file is not calendar and is always given 
								 * with its placeholders.
								 * (There is thus no need for a template.)
								 */
                these_placeholders = crs.get(file).data;
						}
						else
						{
								/*
								 * This file is a calendar and gives a session as indirection
								 * to reach its placeholders.
								 */
                List<CacheResult> cr = cache_results.get(file);
                // With create_params_only set, the part skips history and run_once; both are
                // applied to the combined result below.
                WpSession session = create_session_from_event(target, file, cr, template_name, true, listIndexes.get(file), router_tz_id);
						if (session != null)
								these_placeholders = session.getResource().getTemplateParams();
						}

						if (these_placeholders == null)
								continue;
				
				/*
				 * Create composite list.
				 * Placeholders are prefixed with the index of their source.
				 */
            for (String k : these_placeholders.keySet())
								c_placeholders.put((i) + "#" + k, these_placeholders.get(k));
				}

				/*
				 * Determine placeholders displayed in composite message,
				 * which the application can offer only when all single session
				 * data has been interpreted.
				 */
        add_final_placeholders(c_placeholders, templ, target);
        remove_unused_placeholders(c_placeholders, templ, target);

				/*
				 * Avoid sending same information if it has not changed
				 */
        final HashCodeBuilder hcb = new HashCodeBuilder()
				.append(c_placeholders)
				.append(template_name)
				.append(target.getParams().getRotation())
				.append(templ);
        final int history_hash = hcb.toHashCode();
		if (history.containsKey(target_name) && history.get(target_name).intValue() == history_hash)
		    return;
		// History is recorded even before run_once, as for single panels.
		history.put(target_name, history_hash);
		
				/*
				 * Sessions are only sent after the first round,
				 * and then only if event has changed.
				 */
		if (run_once)
		{
				m_logger.info("[{}] ({}) NEWCOMPOSITE", target_name, template_name);
				
            final WpSession s = create_session(target, template_name, c_placeholders);
            if (s != null)
						scheduler.send_session(s);
		}
		}
    /**
     * Field initializers run before the constructor body, so schadchen is ready there although it
     * is declared further down.
     */
    private final Schadchen schadchen = new Schadchen();

    public Schadchen getSchadchen() {
        return schadchen;
    }

    /**
     * Only the part after the first '#' becomes SOURCE, so "a#b#c" gives "b#c", and a name without
     * '#' adds nothing. Writes into the given map.
     */
    private void add_source(String source, Map<String, String> data) {
        if (source == null)
            return;
        //Erstelle einen Parameter "SOURCE"
        String[] split = source.split("#", 2);
        if (split.length == 2) {
            data.put("SOURCE", split[1]);
        }
    }

    /**
     * Set at the end of the first complete execute round. Until then, event and composite sessions
     * are only recorded in the history, not sent.
     */
    private boolean run_once = false;
}
