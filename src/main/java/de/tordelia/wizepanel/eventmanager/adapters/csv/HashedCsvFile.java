/*
 * Parses CSV text into a map of accepted rows keyed by a hash of the row's raw fields plus a salt,
 * then builds ical4j events from them. The constructor reads each line and resolves 1-based
 * columns from the format. It rejects rows with too few fields, empty or unparsable times, a
 * target the adapter does not list, an end before now minus the history window, or a start after
 * mostfront_date, and stores the rest. Rejections are grouped by consecutive identical message and
 * logged at the end, and too many of them stop parsing early. generateAddAll then turns each
 * stored row into a CalendarEvent, using its hash as UID.
 */
package de.tordelia.wizepanel.eventmanager.adapters.csv;

import au.com.bytecode.opencsv.CSVReader;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.CsvAdapter;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEventException;
import de.tordelia.wizepanel.server.Warnings;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class HashedCsvFile {

   private final Logger  m_logger      = LogManager.getLogger(HashedCsvFile.class);
   /**
    * Identical lines under the same salt produce the same key, so duplicates collapse into one
    * entry and a row's UID stays stable across re-parses.
    */
   private final Map<String,CsvEvent> m_rows = new HashMap<>();
   private final CsvAdapterFormat m_fmt;
   private final CsvAdapter adapter;
   private boolean fatal_error = false;
   private final List<Error> errors = new LinkedList<>();

   /**
    * Limit both on the number of distinct error entries and on the line span of one repeated
    * error; beyond either, parsing stops.
    */
   private static final int STOP_AFTER_ROWS = 10000;

   public HashedCsvFile( final CsvAdapter adapter, final String content, final CsvAdapterFormat fmt, final String hash_salt, Date mostfront_date ) throws IOException {

      this.adapter = adapter;
      m_fmt  = fmt;

      // The window is the largest group historyDuration among groups that list this adapter, or
      // the system value if none exceeds "0"; it is used as milliseconds.
      String historyDuration = "0";

      for(GroupData group : GroupManager.getManager().getGroups()) {
         if(group.adapters.contains(adapter.getName()) && Long.valueOf(group.historyDuration) > Long.valueOf(historyDuration)) {
            historyDuration = group.historyDuration;
         }
      }

      if(historyDuration.equals("0")) {
         historyDuration = WpSystemLocator.getLocator().getEventHistoryDuration();
      }

      List<String>  adapter_targets = adapter.targets();
      // Separator and enclosure use only their first character, and the escape is fixed to
      // backslash to match the doubling done in CsvUtils.get_file.
      try (CSVReader reader      = new CSVReader(new StringReader(content), m_fmt.getCsvSeparator().charAt(0), m_fmt.getCsvEnclosure().charAt(0), '\\', m_fmt.getSkipLines())) {
      
         // Starts at the skip count, so the first line read is reported as skipLines+1.
         int line_num = m_fmt.getSkipLines();
         String[] line     = null;

         Calendar historyCal = Calendar.getInstance();
         historyCal.setTimeInMillis(historyCal.getTimeInMillis() - Long.valueOf(historyDuration));


         fatal_error = false;
         while ((line = reader.readNext()) != null) {
            // fatal_error is set inside add_error, so the stop takes effect when the next line is
            // read.
            if ( fatal_error) {
               break;
            }

            line_num++;

            if ( line.length < m_fmt.numMinCols() ) {
               add_error("IGNORING(not-enough-fields): ["+line[0]+"]"+line.length, line_num);
               continue;
            }

            // Column numbers in the format are 1-based, hence the -1.
            String  target       = line[ m_fmt.getTargetCol()       -1 ].trim();
            String  start_field  = line[ m_fmt.getStartTimeDateCol()-1 ].trim();
            String  end_field    = line[ m_fmt.getEndTimeDateCol()  -1 ].trim();

            if ( end_field.isEmpty() || start_field.isEmpty() ) {
               add_error("IGNORING(empty-fields): [target:"+target+"|start:"+start_field+"|end:"+end_field+"]", line_num);
               continue;
            }

            DateTime  base_date  = null;

            // A date column of 0 means none, which leaves base_date null, so the start field gets
            // no base date.
            if ( m_fmt.getDateCol() != 0 ) {
               String  base_date_str = line[m_fmt.getDateCol()-1];
               base_date  = CsvUtils.parse_date_time( base_date_str.trim(), null);
            }

            DateTime  start = CsvUtils.parse_date_time( start_field, base_date);
            DateTime  end   = CsvUtils.parse_date_time( end_field, start);

            if ( start == null || end == null ) {
               add_error("IGNORING(invalid-dates): is null: "+start+" | "+end, line_num);
               continue;
            }

            // An end earlier than its start is taken as crossing midnight and moved one day on.
            // For example, if start parses to 22:00 and end to 02:00 of the same day, end becomes
            // 02:00 the following day.
            if ( end.before(start)) {
               Calendar  c =  Calendar.getInstance();
               c.setTime( end );
               c.add( Calendar.DAY_OF_MONTH, 1);
               end = new DateTime( c.getTime() );
               end.setUtc( true );
            }

            if ( adapter_targets == null || adapter_targets.contains( target ) == false ) {
               add_error("IGNORING(not-allowed-target): "+target, line_num);
               continue;
            }

            // Expiry tests the end while the range limit below tests the start, so an event still
            // running within the history window is kept.
            if ( end.before (historyCal.getTime()) ) {
               add_error("IGNORING(expired): "+end_field+" => "+WpTimeUtils.date2str( end ), line_num);
               continue;
            }

            if ( mostfront_date != null && start.after( mostfront_date ) ) {
               add_error("IGNORING(too-far-away): "+start_field+" => "+WpTimeUtils.date2str( start ), line_num);
               continue;
            }

            int alarm = 0;

            if ( m_fmt.getAlarmCol() != 0 ) {
               String alarmStr = line[m_fmt.getAlarmCol()-1];
               alarm = filter_alarm( alarmStr.trim() );
            }
            
            String template = "";
            if ( m_fmt.getTemplateCol() > 0 ) {
               template = line[m_fmt.getTemplateCol()-1].trim();
            }

            // Placeholder values are taken untrimmed, unlike the other fields.
            Map<String,String> ph = null; 
            Map<String, Integer>   placeholders = m_fmt.getPlaceholders();
            if ( placeholders != null && placeholders.size() > 0 ) {
               ph = new HashMap<>();
               for ( String p : placeholders.keySet() ) {
                  ph.put( p, line[placeholders.get( p ) -1] );
               }
            }

            // The hash covers every raw field of the line, not only the parsed ones, so a change
            // in any column gives a new key.
            StringBuilder str = new StringBuilder();
            for( String s: line) {
               str.append( s );
            }
            str.append( hash_salt );

            Hash   hash = new Hash( str.toString() );
            m_rows.put( hash.getValue(), new CsvEvent( start,end,target,alarm,template, ph));

        }

        for ( Error e : errors) {
           String head = (e.first_line== e.last_line) ? "Line "+e.first_line : "Lines "+e.first_line+" to "+e.last_line; 
           m_logger.warn( head+": "+e.msg);
        }
        if ( fatal_error ) {
           m_logger.error( "Too many errors: Leaving at line "+line_num);
        }
      }
   }
   
   public int getRowsCount( ) {
      return m_rows.size();
   }

   public Set<String> getHashes( ) {
      return m_rows.keySet();
   }

   public void removeHash(final String hash) {
      m_rows.remove( hash );
   }

   @Override
   public String toString() {
      StringBuilder str = new StringBuilder();

      if ( m_rows.isEmpty()) {
         str.append( "[empty]");
      }
      else {
         for ( String hash : m_rows.keySet() ) {
            str.append( "  # "+hash);
            str.append( "\n");
         }
      }

      return str.toString();
   }

   /**
    * Rows whose event cannot be built are left out, so the list can be shorter than
    * getRowsCount().
    */
   public List<CalendarEvent> generateAddAll() {
      List<CalendarEvent>  events = new LinkedList<>();
      
      for ( String id : m_rows.keySet() ) {
         CalendarEvent  e = generate_event( id, m_rows.get( id ));
         if ( e != null ) {
            events.add( e );
         }
      }
      
      return events;
   }

   private CalendarEvent generate_event( final String id, final CsvEvent event ) {

      XWizePanel wp_data = new XWizePanel();
      wp_data.add( XWizePanel.WPDataItem.TargetStationPath, event.target);
      wp_data.add( XWizePanel.WPDataItem.AdapterCfg, adapter.getName() );

      // The template is attached only if it names an existing file that is not a directory;
      // otherwise the event is built without one.
      if ( !event.template.isEmpty() ) {
         WpFile wpFile = new WpFile(event.template, WpFile.WpFileType.TEMPLATE_FILE);
         if ( wpFile.exists() && !wpFile.isDirectory()) {
            wp_data.add( XWizePanel.WPDataItem.Template, wpFile.getOriginalFileName() );
         }
      }

      if ( event.placeholders != null ) {
         wp_data.add( XWizePanel.WPDataItem.Placeholders, event.placeholders );      
      }

      VAlarm  alarm = null;
      // The trigger fires alarm minutes before the start; for example, 15 gives the duration
      // -PT15M.
      if ( event.alarm != 0 ) {
         alarm = new VAlarm();
         alarm.getProperties().add(Action.DISPLAY);
         alarm.getProperties().add(new Trigger(new Dur("-PT"+event.alarm+"M")));
         alarm.getProperties().add(new Description("Alarma!"));
      }
      
      VEvent vEvent = new VEvent();
      vEvent.getProperties().add( new DtStart( event.start ));
      vEvent.getProperties().add( new DtEnd( event.end ));
      vEvent.getProperties().add(new Uid( id ));
      vEvent.getProperties().add(new XProperty( wp_data.getICSName(), wp_data.getICSValue()));
      if ( alarm != null ) {
        vEvent.getAlarms().add(alarm);
      }
      
      try {
         // An unresolvable target becomes an adapter warning, and any other failure is logged;
         // both return null.
         return new CalendarEvent( vEvent, true );
      } catch (Exception e) {

         if ( e instanceof CalendarEventException ) {
            CalendarEventException see = (CalendarEventException) e ;
            if ( see.getError() == WizePanelExceptions.ErrorCodes.WP_EM_TARGET_UNRESOLVED ) {
               Warnings.getInstance().addAdapterWarning( adapter, "could not resolve target: "+event.target );
               return null;
            }
         }
         m_logger.error( "Bad", e );
      }

      return null;
   }

   /**
    * Non-numeric alarm text yields 0, which generate_event treats as no alarm.
    */
   private int filter_alarm( final String num ) {
      int alarm = 0;
      try {
         alarm = Integer.parseInt( num );
      }
      catch (NumberFormatException ne) {
         return 0;
      }
      return alarm;
   }

   private void add_error(final String msg, int line_num) {

      if ( errors.size() != 0 ) {

         Error last_error = errors.get( errors.size() - 1 );

         if ( last_error.msg.equals( msg ) ) {
            last_error.last_line = line_num;
            if ( (last_error.last_line - last_error.first_line) > STOP_AFTER_ROWS) {
               fatal_error = true;
            }
            return;
         }
      }

      errors.add( new Error( msg, line_num));

      if ( errors.size() > STOP_AFTER_ROWS ) {
         fatal_error = true;
      }
   }

   private class Error {
      public final String msg;
      public int first_line = 0;
      public int last_line = 0;
      
      public Error( final String msg, final int line_num ) {
         this.msg = msg;
         last_line = line_num;
         first_line = line_num;
      }
   }
}
