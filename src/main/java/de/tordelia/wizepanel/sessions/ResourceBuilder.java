/*
 * Images are rendered from session resources on a single background thread fed by a blocking FIFO.
 * For each session, action() looks up the target panel and its router's time zone, renders the
 * resource into a new unique PNG and stores a "wp_image" command on the session naming that file.
 * Sessions that render successfully are handed to Communicator, which turns the file into base64
 * and sends it; failing sessions are only logged and are not passed on.
 */
package de.tordelia.wizepanel.sessions;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionCommand;
import de.tordelia.wizepanel.jms.session.WpSessionEvent;
import de.tordelia.wizepanel.jms.session.WpSessionResource;
import de.tordelia.wizepanel.jms.system.WpTemplateFile;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrType;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceBuilder {

	private static final Logger m_logger=LogManager.getLogger(ResourceBuilder.class);
	public static final ResourceBuilder instance=new ResourceBuilder();

	private final BlockingQueue<WpSession> fifo=new LinkedBlockingQueue<WpSession>();

	private volatile boolean do_run=true;

	// queued to wake the worker thread when stopping
	private final WpSession fake_session=new WpSession();


	
	private ResourceBuilder() {
		Thread t=new Thread(new Runnable() {
			public void run() {
				while(do_run) {
					try {
						WpSession s=fifo.take();
						// The fake session is queued only by stopEverything() to unblock take(),
						// after which the loop condition ends the thread.
						if (s==fake_session) continue;
						try {
							action(s);
							// Reached only when action succeeded, so Communicator always receives
							// a session that has a command set.
							Communicator.instance.add(s);
 						}
						catch (Exception ex) {
								m_logger.error(s.toString(4), ex);
						}
					}
					catch (Throwable e) {
						m_logger.fatal("RAGNAROK", e);
					}
				}
			}
		});
		t.setName("WP-EM-ResourceBuilder");
		t.start();
	}
	
	public void add(WpSession s) {
		m_logger.debug("New {}", s.toString());
		fifo.add(s);
	}

	public void stopEverything() {
		m_logger.info("Leaving");
		do_run=false;
		fifo.add(fake_session);
	}

	
	/**
	 * Throws when the event, target or resource is missing or rendering fails, and leaves the
	 * session's command unset in those cases.
	 */
	private void action(WpSession s) throws Exception {
		if (s.getEvent() == null) throw new Exception("SessionEvent==null");
		WpSessionEvent event=new WpSessionEvent(s.getEvent());
		UpiRoutingHandler rh = WpUpiServerStaticFactory.getRoutingHandler();
		UpiTargetItem target=rh.getTargetByName(event.getTargetStationName());
		if (target == null) throw new Exception("Target == null");
		WpSessionResource resource = s.getResource(); 
		if (resource == null) throw new Exception("Resource is null");
		
		UpiRouterItem router=rh.getRouterByTargetId(target.getId());
		String tz="";
		// A target with no router gets an empty time zone string.
		if (router!=null) tz=router.getParams().getTimeZone();

		// A unique file derived from "wpi_.png" in the final image resource location, so earlier
		// images are not overwritten.
		File f=WpFileUtils.getUniqueFile(new WpFile("wpi_.png", WpFile.WpFileType.FINAL_IMG_RESOURCE_FILE).getResolvedFileName());

		WpTemplateFile twf=resource.getImageInFile(f.getAbsolutePath(), tz);

		if (twf == null) throw new Exception("getImageInFile==false ["+f.getAbsolutePath()+"]");
		
		Map<String, String> params = new HashMap<String,String>();
		
		// Only the file name is stored; Communicator resolves it again as a final image resource
		// file.
		params.put(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString(), f.getName());
		params.put(UpiResDescrStandardParam.RESPAR_DATA_TYPE.toString(), UpiResDescrType.TYPE_BASE64.toString());
		params.put(UpiResDescrStandardParam.RESPAR_TARGET_CONTENTS_COLOR_DEPTH.toString(), String.valueOf(twf.template.getDisplay().getColorDepth()));
		
		// The target's ID goes in as the panel ID, which Communicator parses as an integer for
		// "wp_image".
		s.setCommand(new WpSessionCommand("wp_image", target.getId(), params));
		m_logger.debug("[OK]");
	}

}
