/*
 * Polls the configured watch directory for .ics files, turns their events into the list of events
 * for the adapter's target rooms, and publishes that list through setAdapterEvents. Each singleRun
 * builds a hash over the file names, sizes and modification times. It returns early when that hash
 * and the current calendar day both match the previous run. Parsed files are cached in fileMap by
 * file name, so a file whose modification time is unchanged reuses its kept events instead of
 * being parsed again. A file is deleted from disk when the count of its expired or ignored events
 * equals its event count.
 */
package de.tordelia.wizepanel.eventmanager.adapters.icalendar;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ICalendarAdapter;
import de.tordelia.wizepanel.core.adapters.types.ICalendarAdapterFormat;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarFile;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

/**
 * This job runs for iCal directory
 */
public class ICalendarTask extends AdapterJob
{

    /**
     * Matched against the lower-cased file name, so ".ICS" files are picked up as well.
     */
    private static final String FILE_EXT = ".ics"; //$NON-NLS-1$

    private final ICalendarAdapter m_adapter;

    private final ICalendarAdapterFormat m_fmt;

    /**
     * Room names copied once from the adapter targets. The special name "EVENTS" also admits
     * events that have no location.
     */
    private final Set<String> rooms = new HashSet<>();

    private File watch_dir;
    /**
     * Starts at 0, and last_day_check starts empty, so the first run never takes the early return
     * because the formatted day can never equal "".
     */
    private int last_dir_checksum = 0;
    /**
     * Keyed by file name. Each value keeps its file's modification time, and after set_events it
     * holds only the events accepted for the configured rooms.
     */
    private HashMap<String, CalendarFile> fileMap = new HashMap<>();
    /**
     * Formats today's date as a day key, so a change of day can be detected even when the
     * directory is unchanged.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private String last_day_check = "";

    /**
     * The configuration must be an ICalendarAdapter, or the cast throws. When getWatchDir returns
     * null, the File constructor throws NullPointerException, which is logged here, and watch_dir
     * stays null so that each singleRun only adds a warning.
     */
    public ICalendarTask(final Logger logger, final AbstractAdapterConfiguration adapter, final EventScheduler scheduler)
    {
        super(logger, adapter, scheduler);
        m_adapter = (ICalendarAdapter) adapter;

        rooms.addAll(m_adapter.targets());

        m_fmt = m_adapter.getFormat();

        try
        {
            watch_dir = new File(m_adapter.getWatchDir());
        }
        catch (final NullPointerException ex)
        {
            logger.error(ex.getMessage());
            watch_dir = null;
        }
    }

    @Override
    public void singleRun()
    {
        if (watch_dir == null)
        {
            addAdapterWarning("Directory not set.");
            return;
        }
        if (!watch_dir.exists() || !watch_dir.isDirectory())
        {
            addAdapterWarning("Directory does not exist: " + m_adapter.getWatchDir());
            return;
        }

        // listFiles returns null when the directory cannot be read, and the run then ends without
        // publishing anything.
        final File[] files = watch_dir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(final File fp)
            {
                return fp.getName().toLowerCase().endsWith(FILE_EXT);
            }
        });

        if (files == null)
        {
            return;
        }

        // The hash changes when a file is added, removed, renamed, resized or touched. An empty
        // directory still gets a hash, so losing all files counts as a change.
        final HashCodeBuilder hmd_calc = new HashCodeBuilder();

        if (files.length != 0)
        {
            for (final File f : files)
            {
                hmd_calc.append(f.getName()).append(f.length()).append(f.lastModified());
            }
        }

        final String currentDay = sdf.format(new Date());
        if (hmd_calc.toHashCode() == last_dir_checksum && currentDay.equals(last_day_check))
        {
            return;
        }
        last_dir_checksum = hmd_calc.toHashCode();
        // On a new day the whole cache is dropped so that every file is parsed again and its
        // events are checked against the new expiry date.
        if (!currentDay.equals(last_day_check))
        {
            fileMap.clear();
        }
        last_day_check = currentDay;

        final List<CalendarEvent> events = new LinkedList<>();
        final List<CalendarEvent> filemap_event = new LinkedList<>();

        // Calc days of old events
        Date deleteAfterDate = null;
        // -1 turns expiry off, 0 expires against the current time, and N moves the limit N days
        // back. For example, 3 on the 10th gives a limit on the 7th at the same time of day.
        if (m_adapter.deleteAfterDays() != -1)
        {
            if (m_adapter.deleteAfterDays() == 0)
            {
                deleteAfterDate = new Date();
            }
            else
            {
                final Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -m_adapter.deleteAfterDays());
                deleteAfterDate = cal.getTime();
            }
        }

        // When this is null there is no upper limit on how far ahead an event may start.
        final Date rangeDate = m_adapter.range().getRangeDate();

        // Copy of the keys, so removing from it does not touch the file map
        final Set<String> filemap_keys_new = new HashSet<>(fileMap.keySet());

        for (final File f : files)
        {
            filemap_event.clear();

            // A known name with an equal modification time reuses the cached events. Names still
            // left in filemap_keys_new after the loop belong to files that are gone, and they are
            // dropped from fileMap at the end.
            if (fileMap.containsKey(f.getName()))
            {
                filemap_keys_new.remove(f.getName());

                if (fileMap.get(f.getName()).getLastModified() == f.lastModified())
                {
                    events.addAll(fileMap.get(f.getName()).getEvents());
                    continue;
                }
            }

            try
            {
                // An unknown encoding name makes Charset.forName throw. The catch below reports
                // that as an error for this file only, and the loop goes on.
                final CalendarFile cf = new CalendarFile(f, Charset.forName(m_adapter.getEncoding()), false);

                int excluded_count = 0;

                for (final CalendarEvent e : cf.getEvents())
                {
                    // Cancelled events are skipped but not counted in excluded_count, so a file
                    // with cancelled events never meets the deletion test below.
                    if (e.status_cancel() || e.req_attendee_cancelled())
                    {
                        continue;
                    }

                    if (e.getLocation() == null || e.getLocation().isEmpty())
                    {
                        if (!rooms.contains("EVENTS")) // Special room "EVENTS" -> All non-Room events
                        {
                            continue;
                        }
                        e.setLocation("EVENTS");
                    }

                    if (rooms.contains(e.getLocation()))
                    {
                        // Simple delete for old events
                        if (deleteAfterDate != null && e.isExpired(deleteAfterDate))
                        {
                            excluded_count++;
                            continue;
                        }
                        else if (rangeDate != null && !e.startsBefore(rangeDate))
                        {
                            // Events beyond the range only raise a warning and are not counted as
                            // excluded, so they also keep the file from being deleted.
                            addAdapterWarning(MessageFormat.format("{0}: Too far away", f.getName()));
                            continue;
                        }
                        else
                        {
                            e.setAdapterName(m_adapter.getName());
                            e.setTargetName(e.getLocation());
                            // The configured value is multiplied by 60, so 15 becomes 900. A value
                            // of 0 leaves the event's own reminder untouched.
                            if (m_adapter.defaultAlarm() != 0)
                            {
                                e.setReminderTime(m_adapter.defaultAlarm() * 60);
                            }
                            filemap_event.add(e);
                        }
                    }
                    else if (m_fmt.getLocationSeparatorEscaped() == null || m_fmt.getLocationSeparatorEscaped().isEmpty())
                    {
                        excluded_count++;
                        addAdapterWarning("Ignoring location: " + e.getLocation());
                    }
                    else
                    {
                        // split takes a regular expression, which is why the escaped separator is
                        // used. With ";" as the separator, "R1;R2" gives ["R1", "R2"].
                        final String[] locs = e.getLocation().split(m_fmt.getLocationSeparatorEscaped());

                        // Simple delete for old events
                        if (deleteAfterDate != null && e.isExpired(deleteAfterDate))
                        {
                            excluded_count++;
                            continue;
                        }

                        // A location without the separator gives a single part. It yields no event
                        // and is not counted as excluded.
                        if (locs.length > 1)
                        {
                            for (final String room : locs)
                            {
                                if (room == "")
                                {
                                    continue;
                                }

                                if (rooms.contains(room))
                                {
                                    if (rangeDate != null && !e.startsBefore(rangeDate))
                                    {
                                        addAdapterWarning(MessageFormat.format("{0}: Too far away", f.getName()));
                                        continue;
                                    }
                                    else
                                    {
                                        // One copy per matching room. The room name is prefixed to
                                        // the UID so the copies differ, so room "R1" with UID
                                        // "abc" becomes "R1abc".
                                        final CalendarEvent newEv = new CalendarEvent(e);
                                        newEv.setAdapterName(m_adapter.getName());
                                        newEv.setLocation(room);
                                        newEv.setUID(room + newEv.getUID());
                                        newEv.setTargetName(room);
                                        if (m_adapter.defaultAlarm() != 0)
                                        {
                                            newEv.setReminderTime(m_adapter.defaultAlarm() * 60);
                                        }
                                        filemap_event.add(newEv);

                                        hmd_calc.append(newEv.getUID()).append(newEv.getLastModified().getTime());
                                    }
                                }
                            }
                        }
                    }
                }

                // Holds when every event counted was expired or ignored. For example, a file of 2
                // expired events gives 2 == 2 and is removed from the cache and from disk.
                if (excluded_count == cf.getEventCount())
                {
                    logger.debug(MessageFormat.format("Deleting file: {0}", f.getName()));

                    // The file should be deleted
                    if (fileMap.containsKey(f.getName()))
                    {
                        fileMap.remove(f.getName());
                    }
                    if (filemap_keys_new.contains(f.getName()))
                    {
                        // Remove the old key from the key set
                        filemap_keys_new.remove(f.getName());
                    }
                    // Delete the ICS file
                    f.delete();
                    continue;
                }

                // Only accepted events are cached, so a later run that reuses this entry returns
                // the same filtered list.
                cf.set_events(filemap_event);
                fileMap.put(f.getName(), cf);
                events.addAll(filemap_event);
            }
            catch (final Exception e)
            {
                // Any exception while parsing or filtering one file becomes an adapter error
                // naming that file, and the remaining files are still processed.
                addAdapterError(MessageFormat.format("{0}: {1}", f.getName(), e.getMessage()));
            }
        }

        if (filemap_keys_new.size() > 0)
        {
            fileMap.keySet().removeAll(filemap_keys_new);
        }

        // The published list is the union of reused and newly parsed events from all files listed
        // in this run.
        setAdapterEvents(events);
    }
}
