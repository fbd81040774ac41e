/*
 * Sessions are executed on one background worker thread, fed through a blocking FIFO by add(),
 * which ResourceBuilder also calls after rendering an image. For each session, action() turns
 * file-path parameters into base64 content, packs every parameter into one JSON object and sends
 * it through the proxy or dispatcher pool chosen by the command's action name. The result or error
 * name is stored on a new response attached to the session, which is then kept in a bounded list
 * of finished sessions for readers. Image commands can be suppressed when their JSON hash equals
 * the last one sent to the same panel.
 */
package de.tordelia.wizepanel.sessions;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionCommand;
import de.tordelia.wizepanel.jms.session.WpSessionResponse;
import de.tordelia.wizepanel.jms.session.WpSessionResponse.RESPONSE_SOURCE;
import de.tordelia.wizepanel.server.Warnings;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrType;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Communicator {

	private static final Logger m_logger=LogManager.getLogger(Communicator.class);
	public static final Communicator instance=new Communicator();
	/**
	 * Sessions waiting for the worker thread; the shared fake_session is also queued here as a
	 * wake-up or cleanup signal.
	 */
	private final BlockingQueue<WpSession> fifo=new LinkedBlockingQueue<WpSession>();
	/**
	 * Maps a numeric panel ID to the hash of the last image JSON sent to it; guarded by
	 * synchronizing on the map itself.
	 */
	private final Map<Integer,Integer> m_last_image=new HashMap<Integer,Integer>();
	/**
	 * Kept in insertion order, so the head holds the oldest finished sessions, which are the first
	 * removed when trimming.
	 */
	private List<WpSession> finished_sessions=Collections.synchronizedList(new LinkedList<WpSession>());
	/**
	 * Trimming starts only above 110 entries and stops below 100, so it runs in bursts rather than
	 * on every add.
	 */
	private static final int START_FINISHED_SESSIONS_CLEANUP_AT_ENTRIES=110;
	private static final int MAX_NUMBER_OF_FINISHED_SESSIONS=100;
	private long finished_sessions_timestamp=0;
	private final long old_session_secs=60*60*24; //24 hours
	private volatile boolean do_run=true;
	// queued to wake the worker thread; triggers removal of old finished sessions
	private final WpSession fake_session=new WpSession();

	private Communicator() {
		Thread t=new Thread(new Runnable() {
			public void run() {
				while(do_run) {
					try {
						// Blocks until a session or the fake session arrives.
						WpSession s=fifo.take();
						// Compared by identity, so only the exact instance queued by wakeup() or
						// stopEverything() triggers cleanup.
						if (s==fake_session) {
							cleanup_old();
							continue;
						}
						WpSessionResponse res=new WpSessionResponse();
						res.setSource(RESPONSE_SOURCE.COMMAND);
						// The response is attached before action runs, so the error name set on
						// failure stays with the session.
						s.setResponse(res);
						try {
							// An unchanged image skips addToFinished, so that session never shows
							// up in the finished list.
							res.setResponseData(action(s));
 						}
						catch (ImageNotChanged ex) { Warnings.getInstance().addTargetInfo(s.getEvent().getTargetStationName(),"Generated image not changed"); continue; }
						catch (Exception ex) {
							res.setErrorName(ex.getMessage());
							m_logger.error(s.toString(4),ex);
						}
						addToFinished(s);
					}
					catch (Throwable e) {
						// Catching Throwable keeps the worker loop alive after any error,
						// including an interrupt while waiting in take().
						m_logger.fatal("RAGNAROK",e);
					}
				}
			}
		});
		t.setName("WP-EM-Communicator");
		t.start();

	}
	
	/**
	 * Builds the command's parameters into a JSON string and dispatches it by action name,
	 * returning the proxy or pool result as the response data; an unknown action or a missing
	 * command throws.
	 */
	public String action(WpSession s) throws Exception {
		if (s.getCommand()==null) throw new Exception("No session command found");
		WpSessionCommand command=new WpSessionCommand(s.getCommand());
		Map<String, String> params = command.getParams();

		// A target image given as an existing path is read directly; otherwise it is resolved as a
		// final image resource file, which covers a bare file name such as the one ResourceBuilder
		// stores. If neither exists, the value is passed on unchanged.
		String param=params.get(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString());
		if (param!=null) {
			File f=new File(param);
			if (f.exists()) {
				params.put(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString(), UpiUtils.file2base64(param));
				params.put(UpiResDescrStandardParam.RESPAR_DATA_TYPE.toString(), UpiResDescrType.TYPE_BASE64.toString());
			} else {
				WpFile wpf=new WpFile(param, WpFile.WpFileType.FINAL_IMG_RESOURCE_FILE);
				if (wpf.exists()) {
					params.put(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString(), UpiUtils.file2base64(wpf.getResolvedFileName()));
					params.put(UpiResDescrStandardParam.RESPAR_DATA_TYPE.toString(), UpiResDescrType.TYPE_BASE64.toString());
				}
			}
		}

		// Target data is only replaced when it names an existing file; no resource lookup is
		// tried.
		param=params.get(UpiResDescrStandardParam.RESPAR_TARGET_DATA.toString());
		if (param!=null) {
			File f=new File(param);
			if (f.exists()) {
				params.put(UpiResDescrStandardParam.RESPAR_TARGET_DATA.toString(), UpiUtils.file2base64(param));
				params.put(UpiResDescrStandardParam.RESPAR_DATA_TYPE.toString(), UpiResDescrType.TYPE_BASE64.toString());
			}
		}
		
		
		JSONObject jo=new JSONObject();
		
		// An entry whose put fails is left out of the JSON rather than failing the command.
		for (Entry<String, String> entry:params.entrySet())
			try { jo.put(entry.getKey(), entry.getValue()); } catch (JSONException e) {}
		
		int i;
		switch (command.getAction()) {
			case "wp_image":
				// A non-numeric panel ID throws NumberFormatException, which the worker records as
				// the session's error name.
				i=Integer.parseInt(command.getWizePanelID());
				// The hash covers the whole JSON, including the base64 image, so a change to any
				// parameter counts as a new image; studio sessions are never suppressed.
				if (!s.getAttributes().isStudio()) check_image_changed(i,jo.toString().hashCode());
				WpUpiServerDataProxy proxy=new WpUpiServerDataProxy();
				// If sending fails, the stored hash is removed only while it still equals this
				// one, so resending the same image is not taken as a duplicate.
				try { return proxy.setWizepanelImage(i,jo.toString()); }
				catch (Exception ex) { synchronized (m_last_image) { m_last_image.remove(i, jo.toString().hashCode()); } throw ex; }
			case "wp_latency":
				i=Integer.parseInt(command.getWizePanelID());
				return new WpUpiServerDataProxy().setWizepanelWakeupTime(i,jo.toString());
			case "wp_screen_update_method":
				i=Integer.parseInt(command.getWizePanelID());
				return new WpUpiServerDataProxy().setWizepanelScreenUpdateMethod(i,jo.toString());

			case "dp_address": {
				// Dispatcher commands pass the ID as a string without parsing it.
				return new WpUpiServerDataProxy().setDispatcherAddress(command.getWizePanelID(), jo.toString());
			}
			case "dp_firmware": {
				return new WpUpiServerDataProxy().setDispatcherFirmware(command.getWizePanelID(), jo.toString());
			}

			case "dp_restart": {
				return DispatcherPool.getPool().sendReset(command.getWizePanelID());
			}


			default:
				throw new Exception("Unsupported command");
		}
	}

	/**
	 * Does nothing unless IGNORE_DUPLICATE_IMAGES is enabled; otherwise it throws when the hash
	 * matches the last one for the target, and records the new hash before the send is attempted.
	 */
	private void check_image_changed(int target, int hashCode) throws ImageNotChanged {
		if (!WpUpiServerStaticFactory.getServerLocator().getBoolean(WpUpiServerLocatorPropType.IGNORE_DUPLICATE_IMAGES))
			return;
		synchronized (m_last_image) {
			Integer li=m_last_image.get(target);
			if (li!=null && li==hashCode) throw new ImageNotChanged();
			m_last_image.put(target, hashCode);
		}
	}
	
	public void add(WpSession s) {
		m_logger.debug("Add: {}",s.getAttributes().getID());
		fifo.add(s);
	}

	public void stopEverything() {
		// The fake session unblocks take(), triggers one last cleanup_old, and the loop then exits
		// because do_run is false.
		do_run=false;
		fifo.add(fake_session);
	}
	public void wakeup() {
		fifo.add(fake_session);
	}

	/**
	 * The timestamp changes on each add so readers can detect updates. Example: at 111 entries the
	 * loop removes the 12 oldest, stopping at 99 because the size check runs before each removal.
	 */
	public void addToFinished(WpSession s) {
		synchronized(finished_sessions) {
			finished_sessions.add(s);
			finished_sessions_timestamp=System.currentTimeMillis();
			if (finished_sessions.size()>START_FINISHED_SESSIONS_CLEANUP_AT_ENTRIES) {
				int sz=finished_sessions.size();
				for (Iterator<WpSession> i=finished_sessions.iterator(); i.hasNext(); ) {
					if (finished_sessions.size()<MAX_NUMBER_OF_FINISHED_SESSIONS) break;
					WpSession next = i.next();
					m_logger.debug("Removing: {}", next.getAttributes().getID());
					i.remove();
				}
				m_logger.debug("Cleanup: {} > {}",sz,START_FINISHED_SESSIONS_CLEANUP_AT_ENTRIES);
			}
		}
	}
	
	private void cleanup_old() {
		synchronized(finished_sessions) {
			// The cutoff is 24 hours before now, in milliseconds; sessions whose response
			// timestamp is older are removed.
			long now = System.currentTimeMillis()-old_session_secs*1000L;
			for (Iterator<WpSession> i=finished_sessions.iterator(); i.hasNext(); ) {
				WpSession next = i.next();
				if (next.getResponse().getTimestamp()>=now) continue;
				m_logger.debug("Removing old: {}", next.getAttributes().getID());
				i.remove();
				finished_sessions_timestamp=System.currentTimeMillis();
			}
		}
		
	}
	
	/**
	 * The synchronized list itself is returned, so a caller iterating it should hold its lock, as
	 * addToFinished and cleanup_old do.
	 */
	public List<WpSession> getFinishedSessions() { return finished_sessions; }
	public long getLastUpdateTimestamp() { return finished_sessions_timestamp; }

	/**
	 * A null item clears the hashes of all panels; otherwise only that target's ID is cleared, so
	 * its next image is sent even if unchanged.
	 */
	public void clearHistory(UpiTargetItem ui) {
		synchronized (m_last_image) {
			if (ui==null) { m_last_image.clear(); return; }
			m_last_image.remove(Integer.parseInt(ui.getId()));
		}
		
	}

}
