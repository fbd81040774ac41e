/*
 * Keeps an in-memory map from file names in the event directory to the CalendarEvent read from
 * each file, and keeps the EventScheduler in step with that map. The constructor loads the .ics
 * files already present, oldest first. addFile parses one file, replaces a cached event that has
 * the same UID but different content, and rejects unchanged or expired events. Rejected files and
 * delete-command files are moved to the done directory, and errors are reported as sessions.
 * cleanup drops entries whose file vanished or whose event expired before the history window, and
 * moves the expired ones to the done directory.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.Cfg;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.cache.DeleteEventException;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEventException;
import de.tordelia.wizepanel.eventmanager.ical.CalendarFile;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionAttributes;
import de.tordelia.wizepanel.jms.session.WpSessionEvent;
import de.tordelia.wizepanel.jms.session.WpSessionResource;
import de.tordelia.wizepanel.jms.session.WpSessionResponse;
import de.tordelia.wizepanel.sessions.Communicator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class ICS {

    private final Logger logger;
    private final EventScheduler scheduler;
    /**
     * Keys are bare file names inside the event directory, and values are the events stored for
     * them by addFile. The ConcurrentHashMap's iterators are weakly consistent, so removing
     * through an iterator during a scan does not throw ConcurrentModificationException.
     */
    private final Map<String, CalendarEvent> m_events = new ConcurrentHashMap<>();

    public ICS(EventScheduler a_scheduler, Logger a_logger) {
        this.logger = a_logger;
        this.scheduler = a_scheduler;
        File dir = new File(Cfg.getEventDir());
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".ics");
            }
        });
        // listFiles returns null when the directory is missing or cannot be read, and that case is
        // treated as no files.
        if (files == null) {
            files = new File[0];
        }
        // Oldest first, so when two files share a UID with different content, addFile lets the
        // later file's event replace the earlier one.
        Arrays.sort(files, new FileComparator());
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            addFile(f.getName());
        }
    }

    public synchronized void cleanup() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Events are tested against a point one history duration back, e.g. 86400000 ms back with
        // that setting, instead of against the current time.
        now.setTimeInMillis(
                now.getTimeInMillis() -
                        Long.valueOf(WpSystemLocator.getLocator().getEventHistoryDuration())
        );

        // Files in dir?
        File dir = new File(Cfg.getEventDir());
        File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ics");
            }
        });
        // Names are collected into a set so each cached key is checked without rescanning the
        // array.
        Set<String> avail_files = new HashSet<>();
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                avail_files.add(files[i].getName());
            }
        }

        Iterator<String> iter = m_events.keySet().iterator();
        while (iter.hasNext()) {
            String f = iter.next();
            CalendarEvent event = m_events.get(f);

            // Is file still there?
            if (!avail_files.contains(f)) {
                // A vanished file cannot be moved, so only the cache entry and its scheduled UID
                // are dropped.
                iter.remove();
                // remove from schedule
                logger.warn("Event file {} disappeared. Removed!", f);
                scheduler.removeByUID(event.getUID());

            } else {
                // Is event in the past?
                if (event.isExpired(now.getTime())) {
                    // An expired event's file is moved to the done directory as well as leaving
                    // the cache and the schedule.
                    iter.remove();
                    moveToDone(f);
                    scheduler.removeByUID(event.getUID());
                }
            }
        }
    }

    /**
     * Removes only the first cached entry with this UID, moves its file to the done directory and
     * unschedules the UID. Nothing happens if no entry matches.
     */
    private void removeByUID(String a_uid) {
        Iterator<String> iter = m_events.keySet().iterator();
        while (iter.hasNext()) {
            String f = iter.next();
            CalendarEvent event = m_events.get(f);
            if (event.getUID().equals(a_uid)) {
                iter.remove();
                moveToDone(f);
                scheduler.removeByUID(a_uid);
                break;
            }
        }
    }

    /**
     * Linear scan over all cached files; returns null when no event has this UID.
     */
    private CalendarEvent getEventByUID(String a_uid) {
        for (String filename : m_events.keySet()) {
            CalendarEvent event = m_events.get(filename);
            if (event.getUID().equals(a_uid)) {
                return event;
            }
        }

        return null;
    }

    /**
     * Parses a file already moved into the event directory, then caches and schedules each of its
     * events. An exception stops the loop and moves the file to the done directory, and the catch
     * blocks decide whether a session is reported.
     */
    public synchronized void addFile(String a_filename) {
        CalendarFile cal_file;

        try {
            this.logger.debug("NEW FILE: " + a_filename);
            File f = new File(Cfg.getEventDir() + "/" + a_filename);
            cal_file = new CalendarFile(f, Charset.forName("UTF-8"), true);
            for (CalendarEvent event : cal_file.getEvents()) {
                // Check for UID...
                CalendarEvent ce = getEventByUID(event.getUID());
                if (ce != null) {
                    // Equality decides between replacing and rejecting. Differing content removes
                    // the old entry and its file before the new event is added. Identical content
                    // throws NOT_CHANGED, whose second argument later decides through
                    // createSession whether a session is sent.
                    if (!ce.equals(event)) {
                        // Remove old event. Schedule will be overwritten later on.
                        this.removeByUID(ce.getUID());
                        this.scheduler.removeByUID(ce.getUID());
                    } else {
                        throw new CalendarEventException(WizePanelExceptions.ErrorCodes.WP_EM_EVENT_NOT_CHANGED, !event.suppressEventNotChangedEvents());
                    }
                }

                // Expired events are refused unless EVENTS_ALLOW_EXPIRED is set, and such a
                // refusal always asks for a session.
                if (!WpSystemLocator.getLocator().getBoolean(WpSystemLocator.WpSystemLocatorPropType.EVENTS_ALLOW_EXPIRED) && event.isExpired()) {
                    throw new CalendarEventException(WizePanelExceptions.ErrorCodes.WP_EM_EXPIRED_EVENT, true);
                }
                m_events.put(a_filename, event);

                this.scheduler.addEvent(event);
            }

            this.logger.info("Added file to cache: " + a_filename);
        } catch (WizePanelExceptions ex) {
            String done_file = moveToDone(a_filename);
            String user_message = createLogFilename(a_filename, done_file);
            send_to_queue(user_message, WpSessionAttributes.SESSION_TAG.EXTERN, null, null, ex);
            this.logger.error("WpException in " + user_message + ": " + ex.getMessage());
        } catch (CalendarEventException ex) {
            String done_file = moveToDone(a_filename);
            String user_message = createLogFilename(a_filename, done_file);
            if (ex.createSession()) {
                send_to_queue(user_message, WpSessionAttributes.SESSION_TAG.EXTERN, null, null, new WizePanelExceptions(ex.getError()));
            }
            this.logger.warn("CalException in " + user_message + ": " + ex.toString());
        } catch (DeleteEventException ex) {
            String done_file = moveToDone(a_filename);
            String user_message = createLogFilename(a_filename, done_file);
            this.logger.debug("DELETE Command event in " + user_message);
            if (ex.getUID() != null) {
                removeByUID(ex.getUID());
            }
        }
    }

    /**
     * @return The renamed filename
     */
    private String moveToDone(String a_filename) {
        // A failed move is logged as a warning, and the done name is returned either way.
        File f = new File(Cfg.getEventDir() + "/" + a_filename);
        File done = WpFileUtils.getUniqueFile(Cfg.getDoneDir() + "/" + a_filename);
        try {
            WpFileUtils.moveFile(f, done);
        } catch (IOException io_ex) {
            logger.warn("Could not move file:" + "\nFrom: " + f.getAbsolutePath() + "\n  To: " + done.getAbsolutePath() + "\n Why: ", io_ex);
        }

        return done.getName();
    }

    private String createLogFilename(String a_filename, String a_done_filename) {
        // Example: a.ics moved as a.ics gives "a.ics"; a.ics moved as b.ics gives
        // "a.ics:[done/b.ics]".
        return a_filename + (a_filename.equals(a_done_filename) ? "" : ":[done/" + a_done_filename + "]");
    }

    /**
     * Builds a CREATE session from an external originator, tagged with a_tag. With an exception,
     * the session gets an EVENT-sourced response carrying the error name and the message, and goes
     * to Communicator.instance.addToFinished. Without an exception, it is sent through the
     * scheduler.
     */
    private void send_to_queue(String a_user_message, WpSessionAttributes.SESSION_TAG a_tag, WpSessionEvent a_event, WpSessionResource a_resource, WizePanelExceptions a_exp) {
        WpSessionAttributes sattr = new WpSessionAttributes();
        sattr.setOriginator(WpSessionAttributes.SESSION_ORIGINATOR.EXTERN);
        sattr.setCommand(WpSessionAttributes.SESSION_COMMAND.CREATE);
        sattr.setInfo(a_user_message);
        sattr.setTag(a_tag);
        WpSession session = new WpSession();
        session.setAttributes(sattr);

        if (a_event != null) {
            session.setEvent(a_event);
        }

        if (a_resource != null) {
            session.setResource(a_resource);
        }

        if (a_exp != null) {
            WpSessionResponse r = new WpSessionResponse();
            r.setErrorName(a_exp.getErrorName());
            r.setErrorParams(a_user_message);
            r.setSource(WpSessionResponse.RESPONSE_SOURCE.EVENT);
            session.setResponse(r);
            Communicator.instance.addToFinished(session);
        } else {
            // Send session to message queue
            logger.debug(session.toString());
            this.scheduler.send_session(session);
        }
    }
}
