/*
 * Stores, queries and ages out job records (Entry) through Hibernate, shared by panels and
 * dispatchers. One static instance is built when the class loads; its constructor opens a JDBC
 * connection to set the write delay and keeps any failure in a static field that getErrorMessage
 * reports. Most public methods open their own session and transaction, commit and close it. add
 * calls merge inside its own transaction, so older open copies of a mergeable command are marked
 * overwritten before the new row is saved. Open jobs are those with status ON_SERVER or ON_ROUTER,
 * and cleanup later removes old image files and aged rows.
 */
package de.tordelia.wizepanel.upi.engine.transactions;

import de.tordelia.wizepanel.core.Counter;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.engine.dispatchers.DataCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionManager {
    private static Logger m_logger = LogManager.getLogger(TransactionManager.class);

    public static final String ERR_UNKNOWN_ID = "unknown-transaction";

    /**
     * Failure from the constructor; stays null when connection setup succeeded.
     */
    private static Throwable m_err_msg = null;

    /**
     * Built eagerly. The constructor catches every Throwable, so the instance exists even when
     * database setup failed, and callers learn of that only through getErrorMessage.
     */
    private static TransactionManager m_instance = new TransactionManager(HibernateUtil.getConnectionURL());

    private TransactionManager(String url) {
        try {
            m_logger.info("Database: " + url);
            // A null URL is turned into a Throwable so it takes the same catch path, and its text
            // becomes what getErrorMessage returns.
            if (url == null) throw new Throwable("database-connection-url-is-null");

            Connection conn = DriverManager.getConnection(url, "SA", "");
            Statement stmt = conn.createStatement();
            // Asks the database to write each change out with no delay.
            stmt.execute("SET WRITE_DELAY 0 MILLIS");
        } catch(Throwable err) {
            m_err_msg = err;
        }
    }

    public static TransactionManager getManager() {
        return m_instance;
    }

    /**
     * Returns null when nothing failed, otherwise the stored throwable's message, which may itself
     * be null.
     */
    public static String getErrorMessage() {
        if (m_err_msg == null) return null;
        else return m_err_msg.getMessage();
    }

    // ----------------------------------------------------------------------------------------------------------

    public String add(Entry.COMMAND command, int priority, String dispatcher, int wpid, String commandData,
                      Entry.STATUS status, int completed_transactions, int failed_transactions) {

        Session session = null;
        // Declared outside the try so the saved entry is still reachable for logging and for the
        // return after the session is closed.
        Entry m = null;

        try {
            session = HibernateUtil.getSessionFactory().openSession();
            session.beginTransaction();

            // check for merge
            merge(session, command, dispatcher, wpid);

            // add new record
            m = new Entry(command.id, priority, dispatcher, wpid, commandData, status, completed_transactions, failed_transactions);
            m.setCommandId(command.id);
            session.save(m);

            // The overwrite marks from merge and the new row are committed together in one
            // transaction.
            session.getTransaction().commit();
        } finally {
            if(session != null) session.close();
        }

        m_logger.debug("new job: " + command.name() + " priority: " + priority + " dispatcher: " + dispatcher +
            " wpid: " + wpid + " => " + m.getId());

        // The id of the entry saved above, used as the job handle by getJob.
        return m.getId();
    }

    // ----------------------------------------------------------------------------------------------------------

    private void check_jvm_memory() {
        // Only logs heap figures for diagnostics; nothing is freed or changed.
        long total_bytes = Runtime.getRuntime().totalMemory();
        long max_bytes = Runtime.getRuntime().maxMemory();
        long free_bytes = Runtime.getRuntime().freeMemory();
        m_logger.debug("HEAP: total:" + total_bytes + " max:" + max_bytes + " free:" + free_bytes);
    }

    /**
     * Runs an HQL query on Entry with an optional where fragment and named parameters. Results are
     * sorted by priority ascending, then timestamp ascending, so a lower priority value and then
     * an older job come first; a limit of zero or less returns every match.
     */
    private List<Entry> select(String where, Map<String, Object> params, int limit) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
        try {
            // A null or blank fragment drops the WHERE clause, so the whole table is read.
            String where_str = (where == null || where.trim().length() == 0) ? "" : "WHERE " + where;
            Query query = session.createQuery("FROM Entry AS m " + where_str +
                    " ORDER BY m.priority ASC, m.timestamp ASC");
            if (params != null && params.size() != 0)
                for(String key: params.keySet())
                    query.setParameter(key, params.get(key));
            if (limit > 0) query.setMaxResults(limit);
            return query.list();
        } finally {
            // Commit and close run even after a failed query; the returned entries are used after
            // their session is closed.
            session.getTransaction().commit();
            session.close();
        }
    }

    /**
     * With a null session it opens, commits and closes its own. With a caller's session it leaves
     * the transaction to that caller, which lets cleanup_database count rows inside its still
     * uncommitted delete transaction.
     */
    private int count(String where, Map<String, Object> params, Session session) {
		Session exposedSession = session;
        if (exposedSession == null) {
            exposedSession = HibernateUtil.getSessionFactory().openSession();
            exposedSession.beginTransaction();
        }

        try {
            // The leading space is needed here because the base query ends directly after the
            // alias m.
            String where_str = (where == null || where.trim().length() == 0) ? "" : " WHERE " + where;
            Query query = exposedSession.createQuery("SELECT COUNT(*) FROM Entry AS m" + where_str);
            if (params != null && params.size() != 0)
                for(String key: params.keySet())
                    query.setParameter(key, params.get(key));

            // COUNT(*) yields a Number, narrowed here to int.
            return ((Number) query.uniqueResult()).intValue();
        } finally {
            // Only a session this method opened is committed and closed.
            if (session == null) {
                exposedSession.getTransaction().commit();
                exposedSession.close();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------

    public Entry getNextUnfinishedJob(int wpid) {
        // Picks one open job for the panel. With limit 1 and the ordering in select, it is the one
        // with the lowest priority value, oldest first; null when there is none.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("wpid", wpid);
        params.put("status1", Entry.STATUS.ON_ROUTER.id);
        params.put("status2", Entry.STATUS.ON_SERVER.id);

        List<Entry> res = select("WIZEPANEL=:wpid AND (STATUS=:status1 OR STATUS=:status2)", params, 1);
        if (res.size()>0) return res.get(0);
        else return null;
    }

    /**
     * status must be non-null because its id is read.
     */
    public List<Entry> getAllJobs(String dispatcher, Entry.STATUS status) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dispatcher", dispatcher);
        params.put("status", status.id);
        return select("dispatcher=:dispatcher AND status=:status", params, 0);
    }

    public List<Entry> getAllJobs(String dispatcher) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dispatcher", dispatcher);
        return select("DISPATCHER=:dispatcher", params, 0);
    }

    /**
     * Cancel requests for this dispatcher that are still on the server.
     */
    public List<Entry> getAllCancelJobs(String dispatcher) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dispatcher", dispatcher);
        params.put("status", Entry.STATUS.ON_SERVER.id);
        params.put("command", Entry.COMMAND.CANCEL_TRANSACTION.id);
        return select("dispatcher=:dispatcher AND status=:status AND command_id = :command", params, 0);
    }

    public List<Entry> getAllWizePanelJobs(int wpid) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("wpid", wpid);
        return select("wizepanel=:wpid", params, 0);
    }

    /**
     * Returns a count of open jobs for the panel, not the jobs themselves.
     */
    public int getAllOpenWizePanelJobs(int wpid) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("wpid", wpid);
        params.put("status1", Entry.STATUS.ON_SERVER.id);
        params.put("status2", Entry.STATUS.ON_ROUTER.id);
        return count("wizepanel=:wpid AND (status=:status1 OR status=:status2)", params, null);
    }

    /**
     * Lookup by id; null when no row matches.
     */
    public Entry getJob(String id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        List<Entry> res = select("id=:id", params, 1);
        if (res.size()>0) return res.get(0);
        else return null;
    }

    /**
     * When a WP_IMAGE or WP_DATA job reaches ON_TARGET, its payload is first written to the
     * panel's image file; any write failure is only logged and the status update still runs. The
     * status change is then saved in a fresh transaction, and the passed entry object is changed
     * in place.
     */
    public void setJobStatus(Entry entry, Entry.STATUS status) {
        // ----------------------------------------
        // truecolor image to file system
        if (status == Entry.STATUS.ON_TARGET && FinalImage.isOkay()) {
            // write data to file
            if (entry.getCommand() == Entry.COMMAND.WP_IMAGE || entry.getCommand() == Entry.COMMAND.WP_DATA)
            {
                // The path comes from the panel id; cleanup_images later keeps files whose names
                // match this path built from each current panel's serial number.
                String file_name = FinalImage.createPath(entry.getWpid());
                m_logger.debug("Saving image to " + file_name);
                
                try (FileOutputStream fos = new FileOutputStream(file_name)) {
                    if (entry.getCommand() == Entry.COMMAND.WP_IMAGE)
                    {
                        // WP_IMAGE payloads are base64 text decoded to raw bytes, while WP_DATA
                        // payloads are parsed by DataCommand and its bytes are written.
                        fos.write(UpiUtils.base642data(entry.getCommandData()));
                    }
                    else
                    {
                        DataCommand dataCommand = new DataCommand(entry.getCommandData());
                        fos.write(dataCommand.bytes());
                    }
           	    } catch (Exception e) {
           		    m_logger.warn("Could not save image: " + e.getMessage());
                }
            }
        }

        // ----------------------------------------

        String old_status = entry.getStatusAsString();
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
        session.beginTransaction();
        entry.setStatus(status.id);
        // Final states clear the payload and stamp the finish time. The file write above must come
        // first because it still needs that payload.
        if (status.is_final) {
            entry.setCommandData("");  // clean up memory
            entry.setFinishedOn(new Timestamp(System.currentTimeMillis()));
        }
        session.update(entry);
        session.getTransaction().commit();
        } finally {
            session.close();
        }
        m_logger.debug("job status: [" + entry.toString() + "] from " +
            old_status);
    }

    /**
     * Logs heap use, then prunes image files, then prunes database rows.
     */
    public void cleanup() {
        m_logger.debug("Cleanup");
        check_jvm_memory();
        cleanup_images();
        cleanup_database();
    }

    private void cleanup_images() {
        // Nothing is pruned when FinalImage reports a problem or when no panels are known, so an
        // empty panel list never clears the folder.
        if (!FinalImage.isOkay()) return;
        if (WpDataManager.getManager().getWizepanels().isEmpty()) return;

        Set<String> wizepanels = new HashSet<String>();
        for(WizePanelItemType item: WpDataManager.getManager().getWizepanels())
            wizepanels.add(new File(FinalImage.createPath(item.getSerialNo())).getName());
            
        // Thirty days back: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms, more than an int can
        // hold, hence the long literals.
        long timestamp = System.currentTimeMillis() - 1000L * 60L * 60L * 24L * 30L;

        File[] files = FinalImage.listFiles();
        for(File file: files) {
            String name = file.getName();
            // Only .png files that belong to no current panel and are older than the cutoff are
            // deleted; the log shows whether delete succeeded.
            if (name.endsWith(".png") && !wizepanels.contains(name)) {
                if(file.lastModified() < timestamp) {
                    boolean rc = file.delete();
                    m_logger.debug("Removing final image: " + name + " [" +
                        (rc ? "ok" : "no") + "]");
                }
            }
        }
    }

    private void cleanup_database() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        try {
        session.beginTransaction();

        // Retention in hours taken from the server configuration.
        int age = WpUpiServerStaticFactory.getServerLocator().getInt(
            WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_COMMANDS_CLEANUP_AFTER_HOURS);
        Timestamp time_limit = new Timestamp(System.currentTimeMillis() - 1000L * 60L * 60L * age);
        // First pass removes rows older than the limit that are not open, so jobs still on server
        // or router survive.
        Query query1 = session.createQuery("DELETE FROM Entry  WHERE status <> :status1 AND status <> :status2 AND timestamp < :deadline");
        query1.setParameter("status1", Entry.STATUS.ON_SERVER.id);
        query1.setParameter("status2", Entry.STATUS.ON_ROUTER.id);
        query1.setTimestamp("deadline", time_limit);
        int aff1 = query1.executeUpdate();

        // Second pass removes every row, open ones included, once it is twelve times older; for
        // example, age 24 becomes 288 hours, which is 12 days.
        age = age * 12;
        time_limit = new Timestamp(System.currentTimeMillis() - 1000L * 60L * 60L * age);
       	Query query2 = session.createQuery("DELETE FROM Entry  WHERE timestamp < :deadline");
        query2.setTimestamp("deadline", time_limit);
        int aff2 = query2.executeUpdate();

        // The count shares this session, so it already reflects both deletes before the commit.
        m_logger.debug("DELETED: " + aff1 + " " + aff2 + " -- REMAINING: " + count(null, null, session));
        session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    /**
     * Writes every entry through getEverything, each followed by a line break, replacing any
     * existing file. Errors are logged, not thrown.
     */
    public void dump_to_file(String fname) {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
        try (PrintWriter fd = new PrintWriter(fname)) {
            Iterator<Entry> rs = session.createQuery("FROM Entry AS m").iterate();
            while(rs.hasNext()) {
                Entry e = rs.next();
                e.getEverything(fd);
                fd.println();
            }
        } catch(Exception err) {
            m_logger.error(err);
        } finally {
            session.getTransaction().commit();
            session.close();
        }
    }

    /**
     * Must run inside the caller's open transaction. It does nothing unless the command is
     * mergeable and merging is enabled in the server configuration.
     */
    public void merge(Session session, Entry.COMMAND command, String dispatcher, int wpid) {
        if (!command.is_mergeable) return;
        if (!WpUpiServerStaticFactory.getServerLocator().getBoolean(
                WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_MERGE_COMMANDS)) return;

        // Marks open rows of the same command for the same panel as OVERWRITTEN and blanks their
        // data. Dispatcher commands are matched on the dispatcher too, so other dispatchers'
        // copies stay untouched.
        Query query = session.createQuery("UPDATE Entry  SET status = :newstatus, command_data = :newcommand_data " +
                "WHERE command_id = :command_id" + (command.is_dispatcher_command ? " AND dispatcher = :dispatcher" : "")+
                " AND wpid = :wpid AND (status = :status1 OR status = :status2)");
        query.setParameter("newstatus", Entry.STATUS.OVERWRITTEN.id);
        query.setParameter("newcommand_data", "");
        query.setParameter("command_id", command.id);

        if (command.is_dispatcher_command) query.setParameter("dispatcher", dispatcher);
        query.setParameter("wpid", wpid);

        query.setParameter("status1", Entry.STATUS.ON_SERVER.id);
        query.setParameter("status2", Entry.STATUS.ON_ROUTER.id);

        // store back to database
        int n_affected = query.executeUpdate();
        if (n_affected != 0 ) m_logger.debug("MERGED(" + command.name() + "): " + n_affected + " rows.");
    }

    /**
     * Counts rows by status, command, panel and dispatcher and returns them as JSON indented by
     * four spaces, or an empty string if JSON building fails.
     */
    public String db_stats() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();

        Map<String, Counter> res = new HashMap<String, Counter>();

        // Every status and command key is seeded first, so each appears in the output even with a
        // zero count.
        for(Entry.STATUS val: Entry.STATUS.values())
            res.put("status." + val.name(), new Counter());

        for(Entry.COMMAND val: Entry.COMMAND.values())
            res.put("command." + val.name(), new Counter());

        try {
            Iterator<Entry> rs = session.createQuery("FROM Entry AS m").iterate();
            while(rs.hasNext()) {
                Entry m = rs.next();

                // The key built from the entry's status string must match a seeded one; otherwise
                // get returns null and the exception ends the loop through the catch below.
                res.get("status." + m.getStatusAsString()).inc();

                res.get("command." + m.getCommandAsString()).inc();

                // Panel counters are created on first sight, and entries with panel 0 are not
                // counted per panel.
                if (m.getWpid() != 0) {
                    if (!res.containsKey("wp." + m.getWpid())) res.put("wp." + m.getWpid(), new Counter());
                    res.get("wp." + m.getWpid()).inc();
                }

                if (!res.containsKey("dp." + m.getDispatcher())) res.put("dp." + m.getDispatcher(), new Counter());
                res.get("dp." + m.getDispatcher()).inc();
            }
        } catch(Exception err) {
            m_logger.error(err);
        } finally {
            session.getTransaction().commit();
            session.close();
        }

        try {
            return (new JSONObject(res)).toString(4);
        } catch(JSONException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------------------------

    /** reassigns all jobs of one dispatcher to another in a single update */
    public void reassignDispatcherJobs(String from, String to) {
        // Moves every job of the dispatcher, whatever its status.
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            session.beginTransaction();

            Query query = session.createQuery("UPDATE Entry  SET dispatcher = :newid WHERE dispatcher = :oldid");
            query.setParameter("newid", to);
            query.setParameter("oldid", from);

            int n_affected = query.executeUpdate();
            m_logger.debug("REASSIGNED dispatcher(" + from + "=>" + to + "): " + n_affected + " rows.");

            session.getTransaction().commit();
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * Moves only the panel's open jobs to the new dispatcher; finished ones keep the old one.
     */
    public void reassignWizePanelJobs(int wpid, String to) {
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            session.beginTransaction();

            Query query = session.createQuery("UPDATE Entry  SET dispatcher = :newid WHERE wizepanel = :wpid AND (status = :status1 OR status = :status2)");
            query.setParameter("newid", to);
            query.setParameter("wpid", wpid);

            query.setParameter("status1", Entry.STATUS.ON_SERVER.id);
            query.setParameter("status2", Entry.STATUS.ON_ROUTER.id);

            int n_affected = query.executeUpdate();
            m_logger.debug("REASSIGNED panel jobs(" + wpid + "=>" + to + "): " + n_affected + " rows.");

            session.getTransaction().commit();
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * Removes the panel's jobs in every status, open ones included.
     */
    public void deleteWizePanelJobs(int wpid) {
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            session.beginTransaction();

            Query query = session.createQuery("DELETE FROM Entry  WHERE wizepanel = :wpid");
            query.setParameter("wpid", wpid);

            int n_affected = query.executeUpdate();
            m_logger.debug("DELETING panel jobs(" + wpid + "): " + n_affected + " rows.");

            session.getTransaction().commit();
        } finally {
            if (session != null) session.close();
        }
    }

    /** detaches all open panel jobs from their dispatcher */
    public void abandonAllOpenWizePanelJobs() {
        // Blanks the dispatcher of open jobs on any nonzero panel; rows with panel 0 keep their
        // dispatcher.
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            session.beginTransaction();

            Query query = session.createQuery("UPDATE Entry  SET dispatcher = :newid WHERE wizepanel <> 0 AND (status = :status1 OR status = :status2)");
            query.setParameter("newid", "");

            query.setParameter("status1", Entry.STATUS.ON_SERVER.id);
            query.setParameter("status2", Entry.STATUS.ON_ROUTER.id);

            int n_affected = query.executeUpdate();
            m_logger.debug("ABANDONED all WizePanel jobs: " + n_affected + " rows.");

            session.getTransaction().commit();
        } finally {
            if (session != null) session.close();
        }
    }
}
