/*
 * Immutable holder for one accepted CSV row, kept under its hash in HashedCsvFile. alarm is in
 * minutes, with 0 meaning none; template is empty when unset; placeholders stays null when the
 * format defines none.
 */
package de.tordelia.wizepanel.eventmanager.adapters.csv;

import java.util.Map;

import net.fortuna.ical4j.model.DateTime;

class CsvEvent {
   public final DateTime  start;
   public final DateTime  end;
   public final String    target;
   public final int       alarm; 
   public final String    template; 
   public final Map<String,String>     placeholders; 

   public CsvEvent(final DateTime start, final DateTime end, final String target, final int alarm, final String templ, Map<String,String> ph) {
      this.start  = start;
      this.end    = end;
      this.target = target;
      this.alarm  = alarm;
      this.template = templ;
      this.placeholders = ph;
   }
}
