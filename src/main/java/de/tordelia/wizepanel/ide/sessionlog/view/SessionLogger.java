/*
 * Keeps an in-memory log of sessions keyed by session ID and tracks the server-side status of
 * their transactions. add() wraps a session in a LogEntry, fills in any missing attributes and
 * reuses a cached transaction status; set() rebuilds the whole log from a list of sessions.
 * updateOpenJobs() asks the server about each entry whose transaction status is not yet final and
 * caches the replies in trans_status, so later add() calls pick them up. listRecentOrOpen()
 * produces the view's rows, newest first.
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionAttributes;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionLogger {
	/** Jobs */
	private final Map<String, LogEntry> jobs;
	/** Transation status */
	private final Map<String, String> trans_status;
	/** Default transation status */
	private static final String UNKNOWN_TRANSACTION = "unknown-transaction";

	// ------------------------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------------------------
	public SessionLogger() {
		// Concurrent maps let callers iterate jobs while other threads add, replace or clear
		// entries, without a ConcurrentModificationException.
		jobs  		 = new ConcurrentHashMap<>();
		trans_status = new ConcurrentHashMap<>();
	}
	
	/**
	 * A session without attributes gets a fresh random ID and the studio originator, so it gets
	 * its own key in jobs. An entry whose ID is already present replaces the older one.
	 */
	public LogEntry add(WpSession session, int status) {
		if (session.getAttributes() == null) {
			WpSessionAttributes attributes = new WpSessionAttributes();
			attributes.setID(UUID.randomUUID().toString());
			attributes.setOriginator(WpSessionAttributes.SESSION_ORIGINATOR.STUDIO);
			session.setAttributes(attributes);
		}

		LogEntry entry = new LogEntry(session);
		entry.setStatus(status);
		entry.updateStatus();
		
		// A cached status from an earlier poll or set() overrides whatever status the new entry
		// holds, so a re-added session keeps what the server last reported.
		if ((entry.getTransactionID() != null) && (!entry.getTransactionID().isEmpty())) {
			if (trans_status.containsKey(entry.getTransactionID())) {
				entry.setTransactionStatus(trans_status.get(entry.getTransactionID()));
			}
		}
		jobs.put(session.getAttributes().getID(), entry);
		
		return entry;
	}
	
	/**
	 * Only the entries are dropped; trans_status keeps its cache, which add() reuses when the same
	 * transaction IDs come back.
	 */
	public void clear() {
		jobs.clear();
	}

	// ------------------------------------------------------------------------------------------
	// Return any open jobs
	// ------------------------------------------------------------------------------------------
	private List<LogEntry> listOpen() {
		// Here an entry counts as open only if it has a transaction ID and a status that is not
		// final, so entries without a transaction are never polled.
		List<LogEntry> list = new LinkedList<LogEntry>();
		
		for (String key : jobs.keySet()) {
			LogEntry entry = jobs.get(key);

			if ((entry.getTransactionID() != null) && (!entry.getTransactionID().isEmpty())) {
				if (!isFinalStatus(entry.getTransactionStatus())) {
					list.add(entry);
				}
			}
		}
		return list;
	}
	
	// ------------------------------------------------------------------------------------------
	// Return any open or recent jobs
	// ------------------------------------------------------------------------------------------
	public List<LogEntry> listRecentOrOpen(long since) {
		List<LogEntry> list = new LinkedList<LogEntry>();
		
		for (String key : jobs.keySet()) {
			LogEntry entry = jobs.get(key);

			// An entry is kept if isOpen() holds or its timestamp is at or after since. For
			// example, with since = 1000 a closed entry at 999 is dropped and one at 1000 is kept.
			if (entry.isOpen()) {
				list.add(entry);
			}
			else if (entry.getTimestamp() >= since) { // recent
				list.add(entry);
			}
		}
		// Only include known targets!
		for (Iterator<LogEntry> it = list.iterator(); it.hasNext();) {
			LogEntry entry = it.next();
			boolean remove = true;

			// The labeled break ends the search at the first router target whose name equals the
			// entry's target. Entries that match no target are removed through the iterator.
			routers: for (UpiRouterItem router : DataManager.getManager().getRouters()) {
				for (UpiTargetItem target : router.getTargets()) {
					if (target.getParams().getName().equals(entry.getTarget())) {
						remove = false;
						break routers; // found and resolved,..
					}
				}
			}
			if (remove) {
				it.remove();
			}
		}
		// Order by time (descending)
		Collections.sort(list, new Comparator<LogEntry>() {
			@Override
			public int compare(LogEntry first, LogEntry second) {
				// Comparing second against first gives descending order, so the newest timestamp
				// comes first.
				return Long.compare(second.getTimestamp(), first.getTimestamp());
			}
		});
		return list;
	}
	
	public void updateOpenJobs() {
		for (LogEntry entry : listOpen()) {
			String jobID = entry.getTransactionID();
			// Each open entry costs one WPServer.getTransaction call.
			ServerReply reply = WPServer.getTransaction(jobID);
			
			// On success, a final status keeps the entry out of later listOpen() results; a null
			// content is set on the entry but not cached.
			if (!reply.isError()) {
				String status = reply.getContent();

				entry.setTransactionStatus(status);
				if (status != null) {
					trans_status.put(jobID, status);
				}
			}
			else {
				// The unknown-transaction reply becomes the cached status "Unknown Job", which
				// isFinalStatus treats as final, so that job is not polled again. Any other error
				// clears the status without caching it, so the job is retried on the next call.
				if (UNKNOWN_TRANSACTION.equals(reply.getContent())) {
					entry.setTransactionStatus("Unknown Job");
					trans_status.put(jobID, "Unknown Job");
				}
				else {
					entry.setTransactionStatus(null);
				}
			}
		}
	}
	
	private boolean isFinalStatus(String status) {
		// Final means a non-empty status other than ON_SERVER or ON_ROUTER, compared
		// case-insensitively; null or empty counts as still open.
		return ((status != null) && (!status.isEmpty()) 
				&& (!status.equalsIgnoreCase("ON_SERVER")) 
				&& (!status.equalsIgnoreCase("ON_ROUTER")));
	}

	public void set(List<WpSession> sessions) {
		Map<String, String> trans = new HashMap<>();

		clear();
		
		for (WpSession s : sessions) {
			// Every session is added with status CLOSED.
			LogEntry entry = add(s, LogEntry.CLOSED);

			if ((entry.getTransactionID() != null) && (!entry.getTransactionID().isEmpty())) {
				trans.put(entry.getTransactionID(), entry.getTransactionStatus());
			}
		}
		
		// The cache is replaced only after the loop, so add() still reuses the old cached statuses
		// while the new entries are created. Afterwards the cache holds only the transaction IDs
		// from this session list.
		trans_status.clear();
		trans_status.putAll(trans); // All retrieved values,..
	}
}
