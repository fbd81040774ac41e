/*
 * Static helpers for CSV loading: fetching file or web content, preparing its backslashes for the
 * reader, and parsing date/time fields into UTC ical4j DateTime values.
 */
package de.tordelia.wizepanel.eventmanager.adapters.csv;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpTimeUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;

import net.fortuna.ical4j.model.DateTime;

public class CsvUtils {

        /**
         * Tries the field on its own first and, only if that fails, again with daily as a base.
         * HashedCsvFile passes the row's date for the start and the parsed start for the end.
         * Returns null when both attempts fail.
         */
        public static DateTime parse_date_time( final String str_date_time, DateTime daily) {

               Date dt = WpTimeUtils.str2date( str_date_time );
               if ( dt != null ) {
                  DateTime event_dt = new DateTime( dt );
                  event_dt.setUtc( true );
                  return event_dt;
               }

               dt = WpTimeUtils.str2date( str_date_time, daily );
               if ( dt != null ) {
                  DateTime event_dt = new DateTime( dt );
                  event_dt.setUtc( true );
                  return event_dt;
               }

               return null;
        }

        public static String get_file( final String file_name, Charset encoding, final String enclosure ) throws Exception {

           String str_file_content = null;
           String str_only_file = WpFileUtils.isWeb( file_name) ? file_name : null;

           if ( str_only_file != null ) {

              str_file_content = WpFileUtils.downloadFile( str_only_file, encoding );
           }
           else {

              File csv_file = new File(file_name);
              if ( encoding == null ) {
                 str_file_content = WpFileUtils.readTextFile( csv_file );
              }
              else {
                 str_file_content = WpFileUtils.readTextFile( csv_file, encoding );
              }
           }

           if ( str_file_content == null ) {
              return null;
           }

           // CSVReader is built with backslash as its escape, so every backslash not followed by
           // the enclosure's first character is doubled to survive as a literal. With enclosure
           // '"', a\b becomes a\\b while \" stays an escaped quote.
           if ( !enclosure.isEmpty()) {
              str_file_content = str_file_content.replaceAll( "\\\\([^"+enclosure.charAt( 0 )+"])", "\\\\\\\\$1");
           }

           return str_file_content;
        }

}
