/*
 * Fetches mail from one IMAP folder through MailTaskConnection and turns each message's calendar
 * part into an .ics file in a spool subdirectory of the events directory. For each message, the
 * first text/calendar part is read with its declared charset and its RRULE lines are stripped of
 * spaces. The text is then parsed with ical4j so every VEVENT gains an X property carrying this
 * adapter's user, name and options. A message is flagged deleted only after its file reaches the
 * spool directory, and closing the folder with expunge removes the flagged messages. Mail and I/O
 * errors for one message are logged and the loop goes on; anything that escapes the loop becomes
 * an adapter warning.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeEMailAdapter;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.logging.log4j.Logger;

public class ExchangeMailTask extends AdapterJob {

    /**
     * Content-type prefix that marks a calendar part; extract_ics compares it against the
     * lower-cased header, so the header's case does not matter.
     */
    private static final String MIME_TYPE = "text/calendar";
    /**
     * Start of both the temporary file name and the spool file name.
     */
    private static final String ICS_FILENAME_PREFIX = "aaa";
    private final ExchangeEMailAdapter m_cfg;

    public ExchangeMailTask(Logger a_logger, AbstractAdapterConfiguration a_cfg, EventScheduler a_scheduler) {
        super(a_logger, a_cfg, a_scheduler);
        // The configuration must be an ExchangeEMailAdapter; any other type fails this cast with
        // ClassCastException.
        m_cfg = (ExchangeEMailAdapter) a_cfg;
        a_logger.info("Installing new Exchange Mail adapter: " + m_cfg.user() + "@" + m_cfg.server());
    }


    private void printMessage(Message msg) {
        try {
            String from = ((InternetAddress) msg.getFrom()[0]).getAddress();
            System.out.println("   FROM: " + from);
            String toList = "";

            Address[] tos = msg.getRecipients(Message.RecipientType.TO);
            if (tos != null) {
                for (Address to : tos) {
                    toList = ((InternetAddress) to).getAddress();
                    System.out.println("    TO: " + toList);
                }
            }
            String subject = msg.getSubject();
            System.out.println("SUBJECT: " + subject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs one polling pass. Exceptions from connecting or reading the folder are reported as an
     * adapter warning and are not thrown to the caller.
     */
    @Override
    public void singleRun() {

        try {
            download_mails();
        } catch (Exception ex) {
            this.addAdapterWarning(ex.getMessage());
        }

    }

    /**
     * Returns true if at least one message was flagged for deletion. file_counter counts the
     * messages in which an ICS part was found, whether or not they succeed, and becomes the
     * temp-file suffix, so each such message in one run gets a distinct suffix such as "0", "1",
     * "2".
     */
    private boolean download_mails() throws Exception {
        int file_counter = 0;
        boolean deletion = false;

        MailTaskConnection mc = new MailTaskConnection(m_cfg.server(), m_cfg.user(), m_cfg.password());
        mc.open_mailbox();
        try {
        Message[] messages = mc.getMessages();
        for (Message msgs : messages) {
            try {

                Object content = msgs.getContent();
                String ics = null;
                // Check if content is pure text/html or in parts
                if (content instanceof Multipart) {
                    Multipart m = (Multipart) content;
                    // Only the direct body parts are scanned and the first text/calendar one wins;
                    // a nested multipart part is skipped because its own type is not
                    // text/calendar.
                    for (int i = 0; i < m.getCount(); i++) {
                        BodyPart bp = m.getBodyPart(i);
                        ics = extract_ics(bp);
                        if (ics != null) {
                            break;
                        }
                    }
                } else {
                    ics = extract_ics(msgs);
                }
                if (ics != null) {
                    // The RRULE cleanup runs on the raw text before patch_x_wizepanel parses it,
                    // so the parser sees the cleaned lines.
                    ics = patch_outlook_ics(ics);
                    ics = this.patch_x_wizepanel(ics);
                    // ics is null here when parsing in patch_x_wizepanel failed. That case and a
                    // failed file write both leave the message unflagged, so it is read again on
                    // the next run.
                    if (ics != null && make_file(ics, "" + file_counter)) {
                        logger.debug("Created ICS file.");
                        // Only marked here; the message is removed when close_mailbox(true)
                        // expunges the folder.
                        msgs.setFlag(Flags.Flag.DELETED, true);
                        deletion = true;
                    } else {
                        logger.error("Hm, should be some valid ICS (length: " + (ics == null? "null": ics.length()) + ")");

                    }
                    file_counter++;
                } else {
                    logger.error("Hm, no ICS found!");
                }
            } catch (MessagingException ex) {
                logger.error("Could not process message.", ex);
            } catch (IOException io_ex) {
                logger.error("Could not process message.", io_ex);
            }

        }
        } finally {
            // Runs even when the loop throws, so messages already flagged are still expunged and
            // the store is closed.
            mc.close_mailbox(true);
        }
        return deletion;
    }

    /**
     * Returns the ICS text re-serialised by ical4j with one X property added to each VEVENT, or
     * null if the text cannot be parsed. The property name and value come from XWizePanel, filled
     * with the mailbox user, the adapter name, the optional private-event summary and a
     * suppress-unchanged-warnings flag set to true.
     */
    private String patch_x_wizepanel(String ics) {
        XWizePanel xp = new XWizePanel();
        xp.add(XWizePanel.WPDataItem.TargetStationPath, m_cfg.user());
        xp.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());
        if (m_cfg.privateEventSummary() != null) {
            xp.add(XWizePanel.WPDataItem.PrivateEventSummary, m_cfg.privateEventSummary());
        }
        xp.add(XWizePanel.WPDataItem.SuppressEventNotChangedWarnings, true);


        CalendarBuilder bu = new CalendarBuilder();
        try {
            Calendar cal = bu.build(new StringReader(ics));
            // A calendar with no VEVENT is still returned, just without the added property.
            for (Object event: cal.getComponents("VEVENT")) {
                VEvent vEvent = (VEvent) event;
                vEvent.getProperties().add(new XProperty(xp.getICSName(), xp.getICSValue()));
            }
            ics = cal.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            ics = null;
        }
        return ics;
    }

    /**
     * Splits on \n and removes every space from lines starting with RRULE, e.g.
     * "RRULE:FREQ=WEEKLY; BYDAY=MO" becomes "RRULE:FREQ=WEEKLY;BYDAY=MO". A trailing \r stays on
     * each line because only \n is split on. String.split drops trailing empty strings, so
     * trailing newlines are lost.
     */
    private String patch_outlook_ics(String a_ics) {
        String[] tmp = a_ics.split("\\n");
        for (int i = 0; i < tmp.length; i++) {
            String z = tmp[i];
            if (z.startsWith("RRULE")) {
                z = z.replaceAll(" ", "");
            }
            tmp[i] = z;
        }
        return WpUtils.implode("\n", tmp);
    }

    /**
     * Returns the whole decoded text of a text/calendar part, or null for any other type or when
     * reading fails.
     */
    private String extract_ics(Part a_part) {
        String ics = null;
        try {
            // Check if the content is ICS
            String content_type = a_part.getContentType();
            if (!content_type.toLowerCase().startsWith(MIME_TYPE)) {
                return null;
            }

            // The declared charset decodes the part; without a usable one, the platform default does.
            try (InputStream is = a_part.getInputStream();
                    Reader in = new InputStreamReader(is, part_charset(content_type))) {
                char[] buffer = new char[65536];
                StringBuilder out = new StringBuilder();
                // Reads in 64K-char chunks until read returns -1; a zero count cannot occur
                // because the buffer length is never zero.
                for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0;) {
                    out.append(buffer, 0, numRead);
                }
                ics = out.toString();
            }
        } catch (MessagingException ex) {
            ics = null;
        } catch (IOException io_ex) {
            ics = null;
        }

        return ics;
    }

    /**
     * Maps the charset parameter of a content type to a Java charset. For example, "text/calendar;
     * charset=utf-8; method=REQUEST" yields "utf-8", which MimeUtility.javaCharset maps and
     * Charset.forName resolves to UTF-8. A missing parameter, an unparseable header, an illegal
     * name or an unsupported charset all fall back to the platform default.
     */
    private static Charset part_charset(String a_content_type) {
        try {
            String cs = new ContentType(a_content_type).getParameter("charset");
            // The assignment inside the condition replaces cs with the Java name, so forName gets
            // the mapped name and not the MIME one.
            if (cs != null && Charset.isSupported(cs = MimeUtility.javaCharset(cs))) {
                return Charset.forName(cs);
            }
        } catch (ParseException | IllegalCharsetNameException ex) {
        }
        return Charset.defaultCharset();
    }

    /**
     * Returns true only when the text was both written and moved into the spool directory. The
     * temp file is written with the platform default charset, and its name is built from
     * ICS_FILENAME_PREFIX plus the counter suffix.
     */
    private boolean make_file(String a_ics, String a_counter_str) {
        File f;
        try {
            f = File.createTempFile(ICS_FILENAME_PREFIX, a_counter_str);
            try (Writer p = new OutputStreamWriter(new FileOutputStream(f))) {
                p.write(a_ics);
            }
        } catch (IOException io_ex) {

            return false;
        }

        // The name passed here already ends in .ics, and getUniqueSpoolICSFile appends a further
        // -timestamp.ics, so the final name holds two .ics parts and still ends in .ics.
        File new_f = getUniqueSpoolICSFile(ICS_FILENAME_PREFIX + "-" + (new DateTime(true).toString()) + ".ics");
        try {
            WpFileUtils.moveFile(f, new_f);
        } catch (IOException ex) {
            // The message stays unflagged and is read again, so the temp file is not kept.
            logger.error("Could not move ICS file to spool directory.", ex);
            f.delete();
            return false;
        }

        return true;

    }

    private static File getUniqueSpoolICSFile(String a_prefix) {
        // Local time text with every character other than ASCII letters and digits removed, e.g.
        // "14:03:07" becomes "140307".
        String str = java.util.Calendar.getInstance().getTime().toString();
        str = str.replaceAll("[^a-zA-Z0-9]", "");
        return WpFileUtils.getUniqueFile(WpSystemLocator.getLocator().getEventsDir() + "/spool/" + a_prefix + "-" + str + ".ics");
    }
}
