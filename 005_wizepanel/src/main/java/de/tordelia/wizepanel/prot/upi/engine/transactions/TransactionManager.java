/*
 * Lazily created singleton that stores and reads queued command Entry rows through HibernateUtil's
 * session factory. On first use it opens a JDBC connection to the configured URL and sets the
 * write delay to zero. If that fails, a static flag marks the manager invalid, and add, get and
 * setJobStatus then do nothing. Each public method opens and closes its own session and
 * transaction. Before inserting a new row, add deletes expired rows and, when merging is enabled,
 * marks matching pending rows as overwritten.
 */
package de.tordelia.wizepanel.prot.upi.engine.transactions;

import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerStaticFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class TransactionManager {

  private static Logger m_logger = Logger.getLogger(TransactionManager.class);

  private final static boolean must_exist = true;
  /**
   * Set only by the constructor, so it reflects the outcome of the single construction.
   */
  private static boolean is_valid;
  private static Throwable m_err_msg;

  private static TransactionManager m_instance = null;

  /**
   * Issues the HSQLDB statement SET WRITE_DELAY 0 MILLIS over a plain JDBC connection. Any
   * Throwable, including the one raised for a null URL, is stored and clears is_valid instead of
   * propagating.
   */
  private TransactionManager( final String p_db_conn_url ) {

    TransactionManager.is_valid = true;

    try {

      m_logger.info("Database: " + p_db_conn_url);

      if ( p_db_conn_url == null ) throw new Throwable("database-connection-url-is-null");

      String p_sql_param_str = "";
      m_logger.info("Database must exist!");

      m_logger.info(p_sql_param_str);

      Connection sql_db_start_conn = DriverManager.getConnection(p_db_conn_url + p_sql_param_str, "SA",
          "");

      sql_db_start_conn.createStatement().execute("SET WRITE_DELAY 0 MILLIS");

    } catch ( Throwable e ) {

      TransactionManager.m_err_msg = e;
      TransactionManager.is_valid = false;
    }
  }

  /**
   * Synchronized so that concurrent first calls create only one instance; this is also where
   * HibernateUtil gets loaded.
   */
  public static synchronized TransactionManager getManager() {

    if ( m_instance == null ) {
      m_instance = new TransactionManager(HibernateUtil.getConnectionURL());
    }
    return m_instance;
  }

  public static boolean isValid() {

    return TransactionManager.is_valid;
  }

  public static String getErrorMessage() {

    return TransactionManager.m_err_msg.getMessage();
  }

  /**
   * Returns the generated id of the new row, or an empty string when the manager is invalid.
   */
  public String add( final int p_command, final int p_priority, int p_remaining_transmissions,
      final String p_dispatcher, final int p_wpid, final String p_command_data,
      final Entry.STATUS p_status, final int p_completed_transactions, final int p_failed_transactions ) {

    if ( !is_valid ) {
      System.out.println("add:  [valid:" + is_valid);
      return "";
    }

    // this requires a transaction scope

    SessionFactory sessionFactory;
    Session hbm_session = null;
    Transaction transaction = null;
    Entry entry = null;
    try {
      sessionFactory = HibernateUtil.getSessionFactory();
      hbm_session = sessionFactory.openSession();
      transaction = hbm_session.beginTransaction();

      // Cleanup runs inside the same transaction as the insert and is committed together with it.
      cleanup(hbm_session);

      if ( WpUpiServerStaticFactory.getServerLocator().getBoolean(
          WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_MERGE_COMMANDS) ) {

        // Merge step: pending rows (ON_SERVER or ON_ROUTER) with the same command and panel become
        // OVERWRITTEN with empty data, and for COMMAND_GETWPPARAMS the dispatcher must also match.
        // For example, a new image command for panel 7 supersedes an image command for panel 7
        // that is still pending.
        Query query = hbm_session
            .createQuery(
                "UPDATE Entry" +
                    "  SET status = :newstatus," +
                    " command_data = :newcommand_data" +
                    " WHERE command = :command" +
                    (p_command == Entry.COMMAND_GETWPPARAMS ? " AND dispatcher = :dispatcher" : "") +
                    " AND wpid = :wpid" +
                    " AND (status = :status1 OR status = :status2)");
        query.setParameter("newstatus", Entry.STATUS.OVERWRITTEN.id);
        query.setParameter("newcommand_data", "");
        query.setParameter("command", p_command);
        if ( p_command == Entry.COMMAND_GETWPPARAMS ) {
          query.setParameter("dispatcher", p_dispatcher);
        }
        query.setParameter("wpid", p_wpid);
        query.setParameter("status1", Entry.STATUS.ON_SERVER.id);
        query.setParameter("status2", Entry.STATUS.ON_ROUTER.id);
        int updatedEntities = query.executeUpdate();
        m_logger.debug("MERGE: " + updatedEntities + " updated rows.");
      }
      // A count of 0 is raised to 1, so that the entry is not skipped by getAllJobs.
      if ( p_remaining_transmissions == 0 ) p_remaining_transmissions = 1;
      entry = new Entry(p_command, p_priority, p_remaining_transmissions, p_dispatcher, p_wpid,
          p_command_data, p_status, p_completed_transactions, p_failed_transactions);
      entry.setCommand(p_command);
      hbm_session.save(entry);
      hbm_session.getTransaction().commit();
    } finally {
      if ( hbm_session != null ) {
        hbm_session.close();
      }
    }

    return (entry != null ? entry.getId() : "");
  }

  /**
   * Overload without named parameters.
   */
  private List<Entry> get( String p_search, int maxresults ) {

    return get(p_search, Collections.<String, Object> emptyMap(), maxresults);
  }

  /**
   * Runs HQL over Entry with an optional WHERE fragment, ordered by priority and then timestamp,
   * so the first row is the oldest job of the most urgent priority. A maxresults of 0 or less
   * means no limit. Returns null when the manager is invalid.
   */
  @SuppressWarnings( "unchecked" )
  private List<Entry> get( String p_search, Map<String, Object> p_params, int maxresults ) {

    if ( !is_valid ) return null;

    SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
    Session hbm_session = sessionFactory.openSession();
    try {
    Transaction transaction = hbm_session.beginTransaction();

    String where = "";
    if ( ( p_search != null ) && ( p_search.trim().length() != 0 ) ) {
      where = "WHERE " + p_search;
    }
    Query query = hbm_session.createQuery("FROM Entry AS m " + where
        + " ORDER BY m.priority ASC, m.timestamp ASC");
    for ( Map.Entry<String, Object> param : p_params.entrySet() ) {
      query.setParameter(param.getKey(), param.getValue());
    }
    if ( maxresults > 0 ) query.setMaxResults(maxresults);

    List<Entry> messages = (List<Entry>) query.list();

    transaction.commit();

    return messages;
    } finally {
      hbm_session.close();
    }
  }

  public Entry getNextJob( String p_dispatcher, Entry.STATUS status ) {

    // The dispatcher is bound as a named parameter; the result is the first job in priority and
    // age order with that status, or null.
    List<Entry> entries = get("DISPATCHER=:dispatcher AND STATUS=" + status.id,
        Collections.<String, Object> singletonMap("dispatcher", p_dispatcher), 1);
    if ( entries != null && entries.size() > 0 ) {
      return entries.get(0);
    }
    return null;
  }

  public Entry getNextUnfinishedJob( int p_wpid ) {

    // Matches any status other than ON_TARGET, which includes PARAM_ERROR, ERROR and STARVED.
    List<Entry> entries = get("WIZEPANEL='" + p_wpid + "' AND STATUS<>" + Entry.STATUS.ON_TARGET.id, 1);
    if ( entries.size() > 0 ) {
      return entries.get(0);
    }
    return null;
  }

  public List<Entry> getAllJobs( String p_dispatcher, Entry.STATUS status ) {

    // All jobs for the dispatcher with that status and with transmissions left, in priority and
    // age order.
    List<Entry> entries = get("DISPATCHER=:dispatcher AND STATUS=" + status.id + " AND"
        + " REMAINING_TRANSMISSIONS<>0", Collections.<String, Object> singletonMap("dispatcher",
        p_dispatcher), 0);
    return entries;
  }

  public Entry getJob( String p_id ) {

    List<Entry> entries = get("ID=:id", Collections.<String, Object> singletonMap("id", p_id), 1);
    if ( entries.size() > 0 ) {
      return entries.get(0);
    }
    return null;
  }

  /**
   * Writes the whole entry through update, so any other field changes made on job before this call
   * are persisted as well.
   */
  public void setJobStatus( Entry job, Entry.STATUS status ) {

    if ( !is_valid ) return;

    SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
    Session hbm_session = sessionFactory.openSession();
    try {
    Transaction transaction = hbm_session.beginTransaction();

    job.setStatus(status.id);
    hbm_session.update(job);

    transaction.commit();
    } finally {
      hbm_session.close();
    }
  }

  /**
   * Age limit in hours comes from UPI_WP_SERVER_COMMANDS_CLEANUP_AFTER_HOURS; a value of 0 or less
   * disables both deletions.
   */
  private void cleanup( Session s ) {

    int hours = WpUpiServerStaticFactory.getServerLocator().getInt(
        WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_COMMANDS_CLEANUP_AFTER_HOURS);
    if ( hours > 0 ) {
      // First pass keeps ON_SERVER rows; with hours = 24, every other row older than 24 hours is
      // deleted.
      long ts = System.currentTimeMillis() - 3600000L * hours; // hours ago
      Timestamp timestamp = new Timestamp(ts);
      Query query = s.createQuery("DELETE FROM Entry" +
          "  WHERE status <> :status AND timestamp < :deadline");
      query.setParameter("status", Entry.STATUS.ON_SERVER.id);
      query.setTimestamp("deadline", timestamp);
      int deleted_rows = query.executeUpdate();
      m_logger.debug("DELETE1: " + deleted_rows + " deleted rows.");
      // Second pass deletes rows of any status, ON_SERVER included, older than seven times the
      // limit: 168 hours when hours = 24.
      ts = System.currentTimeMillis() - 3600000L * hours * 7; // seven times as long ago
      timestamp = new Timestamp(ts);
      query = s.createQuery("DELETE FROM Entry  WHERE timestamp < :deadline");
      query.setTimestamp("deadline", timestamp);
      deleted_rows = query.executeUpdate();
      m_logger.debug("DELETE2: " + deleted_rows + " deleted rows.");
    }
  }
}
