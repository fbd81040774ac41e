/*
 * Scheduled job that loads a CSV source and republishes its rows as calendar events; the source is
 * either a web address or a watched local file, chosen once in the constructor. Each singleRun
 * checks the source but re-parses only when something changed: the content's string hash for a web
 * source, the modification time for a file, or the calendar day. The day matters because expiry
 * and range limits depend on the current date. Parsing and event creation are delegated to
 * HashedCsvFile, whose events are handed to setAdapterEvents.
 */
package de.tordelia.wizepanel.eventmanager.adapters.csv;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.CsvAdapter;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class CsvTask extends AdapterJob {

   private final CsvAdapterFormat m_fmt;
   private String url = null;
   private int url_lash_hash = 0;
   private WpFile m_csv;
   private long copy_last_modified = 0;
   /**
    * Mixed into every row hash, so identical rows from another format, source or adapter yield
    * different event UIDs.
    */
   private String m_hash_salt;
   private final CsvAdapter cfg;
   private final SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
   /**
    * Last date, in yyyy-MM-dd form, for which the source was parsed; it stays empty until the
    * first successful parse.
    */
   private String last_day_check = "";


   public CsvTask(Logger logger, AbstractAdapterConfiguration configuration, EventScheduler scheduler) {
      super(logger,configuration,scheduler);

      cfg      = (CsvAdapter) configuration;
      m_fmt    = cfg.getFormat(); 

      if ( WpFileUtils.isWeb( cfg.getCsvFile()) ) {
         url = cfg.getCsvFile();
         m_hash_salt = m_fmt.toString() + url + cfg.getName();
         logger.info( "{} | {} | {}", cfg.getEncoding(), m_fmt.toString(), url );
      }
      else {
         m_csv    = new WpFile( cfg.getCsvFile(), WpFile.WpFileType.RESOURCE_CSV_WATCH_FILE );
         m_hash_salt = m_fmt.toString() + m_csv.getOriginalFileName() + cfg.getName();
         logger.info( "{} | {} | {}", cfg.getEncoding(), m_fmt.toString(), m_csv.getResolvedFileName() );
      }
   }

   @Override
   public void singleRun() {

      try {

         // A web address takes precedence over the file path.
         if ( url != null ) {
            url_mode();
            return;
         }

         if (m_csv == null ) {
            return;
         }

         file_mode();
      }
      catch (Exception e) {
         // Any failure is logged and not rethrown, and the change markers stay as they were, so
         // the next run tries again.
         logger.fatal( "Oops", e );
      }
   }

   private void file_mode() throws Exception {

      if ( !m_csv.getJavaFile().exists() ) {
         addAdapterError( "File does not exist: "+m_csv.getOriginalFileName());
         return;
      }
      String today_date = sdf.format( new Date() );
      boolean file_changed = (copy_last_modified != m_csv.getJavaFile().lastModified());
      boolean day_changed  = !last_day_check.equals( today_date);
      if ( file_changed == false && day_changed == false ) {
         return;
      }

      String file_content = CsvUtils.get_file( m_csv.getResolvedFileName(), Charset.forName(cfg.getEncoding()), m_fmt.getCsvEnclosure());
      if ( file_content == null) {
         addAdapterError( "Could not open file: "+m_csv.getResolvedFileName());
         return;
      }
      action( file_content );

      // The markers are saved only after action returns, so an exception inside it leaves them
      // unchanged and the next run parses again.
      copy_last_modified = m_csv.getJavaFile().lastModified();
      last_day_check     = today_date;
   }

   private void url_mode() throws Exception {

      // Installs a process-wide default authenticator on every run. It answers only proxy
      // requests, using <protocol>.proxyUser and .proxyPassword. It does so only when the
      // requesting host and port equal the configured proxy host and port, falling back to the
      // http.* properties; otherwise it returns null.
      Authenticator.setDefault(new Authenticator() {
         @Override
         protected PasswordAuthentication getPasswordAuthentication() {
            if (getRequestorType() == RequestorType.PROXY) {
               String protocol = getRequestingProtocol().toLowerCase();
               String host = System.getProperty(protocol + ".proxyHost", 
                                        System.getProperty("http.proxyHost"));
               String port = System.getProperty(protocol + ".proxyPort",
                                        System.getProperty("http.proxyPort"));
               String user = System.getProperty(protocol + ".proxyUser");
               String password = System.getProperty(protocol + ".proxyPassword");

               if (getRequestingHost().equalsIgnoreCase(host)) {
                  if (port != null && user != null && password != null && Integer.parseInt(port) == getRequestingPort()) {
                     return new PasswordAuthentication(user, password.toCharArray());
                  }
               }
            }
            return null;
         }
      });


      String csvData = CsvUtils.get_file( url, Charset.forName(cfg.getEncoding()), m_fmt.getCsvEnclosure());
      if ( csvData == null) {
         addAdapterError( "Could not read address: "+url);
         return;        
      }

      // Only a content change or a new day triggers a re-parse. The hash is stored after action, so a run that
      // throws is retried.
      int new_hash = csvData.hashCode();
      String today_date = sdf.format( new Date() );
      if ( new_hash == url_lash_hash && last_day_check.equals( today_date)) {
         return;        
      }
      action( csvData );
      url_lash_hash = new_hash;
      last_day_check = today_date;
   }

   private void action( final String file_content) throws Exception {

      HashedCsvFile hashed_file = new HashedCsvFile( cfg, file_content, m_fmt, m_hash_salt, cfg.range().getRangeDate()); 
      setAdapterEvents( hashed_file.generateAddAll() );
   }

}
