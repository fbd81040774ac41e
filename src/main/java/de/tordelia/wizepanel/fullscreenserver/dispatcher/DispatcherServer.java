/*
 * Starts a TCP command listener and a UDP thread. The UDP thread is built from a dispatcher id
 * derived from the working directory, the given address and a send-to-name flag. stop() ends both.
 */
package de.tordelia.wizepanel.fullscreenserver.dispatcher;

import de.tordelia.wizepanel.wizescreen.DispatcherUtils;
import de.tordelia.wizepanel.wizescreen.UDPThread;

import java.io.File;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classical dispatcher: generates TCP and UDP threads.
 * 
 * 
 */
public class DispatcherServer {

	private final TCPThread tcp;
	private final UDPThread udp;
	
	private static final Logger logger = LogManager.getLogger(DispatcherServer.class);

	public DispatcherServer(int tcpPort, int udpPort, String ip_address,
			boolean sendToName) throws Exception {
		// The TCPThread constructor reads FullScreenServer.app's config, so the application must
		// be set up before this runs.
		tcp = new TCPThread(tcpPort);
		tcp.start();

		final String disp_id = DispatcherUtils.dispatcher_id(new File("."));
		udp = new UDPThread(disp_id, ip_address, udpPort, sendToName);
		udp.start();
		
		// Logs the host address the UDP thread resolved for its broadcasts.
		logger.info(MessageFormat.format("Sending UDP broadcast using host {0}", udp.getInet_addr().getHostAddress()));
	}

	/**
	 * stop listener threads
	 */
	public void stop()
	{
		tcp.kill();
		udp.kill();
	}
}
