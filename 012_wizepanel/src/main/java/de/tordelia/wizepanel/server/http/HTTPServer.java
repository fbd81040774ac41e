package de.tordelia.wizepanel.prot.upi.engine;

import static de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator.WpUpiServerLocatorPropType.DATA_INFO_REQUEST_INTERVAL;
import static de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_INTERVAL;
import static de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_MAX_THREADS;
import static de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_MAX_TOTAL_CONNECTION;
import static de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_PORT;

import de.tordelia.wizepanel.core.adapters.IAdapterTask;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator.WpUpiServerLocatorPropType;
import de.tordelia.wizepanel.prot.upi.engine.requestservice.WpDispatcherListener;
import de.tordelia.wizepanel.prot.upi.engine.requestservice.WpGetWpParamsRequester;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.ext.jaxrs.JaxRsApplication;

/**
 * Adapter task that serves the UPI REST resources over HTTP and runs the two periodic requesters
 * alongside the server.
 */
public class WpUpiServer implements IAdapterTask {
	private final Component comp;
	private final Server server;
	private final WpGetWpParamsRequester getwpparams_requester;
	private final WpDispatcherListener dispatchers_listener;

	public WpUpiServer() {

		// Creating the factory builds the routing handler and, through it, the locator. The
		// locator ends the process if a required file is missing, so this check happens before any
		// server is set up.
		@SuppressWarnings("unused")
		WpUpiServerStaticFactory factory = new WpUpiServerStaticFactory();
		this.comp = new Component();

		WpUpiServerLocator loc = WpUpiServerStaticFactory.getServerLocator();
		this.server = this.comp.getServers().add(Protocol.HTTP, loc.getInt(WP_SERVER_PORT));

		int max_total = loc.getInt(WP_SERVER_MAX_TOTAL_CONNECTION);
		// Zero or negative, including the default -1, adds no parameter, so the connector keeps
		// its own default.
		if (max_total > 0) {
			this.server.getContext().getParameters().add("maxTotalConnections", Integer.toString(max_total));
		}

		int max_threads = loc.getInt(WP_SERVER_MAX_THREADS);
		if (max_threads > 0) {
			this.server.getContext().getParameters().add("maxThreads", Integer.toString(max_threads));
		}

		int _interval = loc.getInt(DATA_INFO_REQUEST_INTERVAL);
		// Only a negative interval disables the requester; 0 still creates one. toString reports a
		// null requester as DISABLED.
		if (_interval >= 0) {
			getwpparams_requester = new WpGetWpParamsRequester(_interval);
		}
		else {
			getwpparams_requester = null;
		}

		_interval = loc.getInt(DISPATCHERS_REQUEST_INTERVAL);
		if (_interval >= 0) {
			dispatchers_listener = new WpDispatcherListener(_interval);
		}
		else {
			dispatchers_listener = null;
		}

	}

	public void start() {
		// Attaches the JAX-RS application built from WpUpiServerConfig to the default host.
		JaxRsApplication application = new JaxRsApplication(comp.getContext().createChildContext());
		application.add(new WpUpiServerConfig());

		comp.getDefaultHost().attach(application);

		try {
			comp.start();
		} catch (Exception exc) {
			exc.printStackTrace();
			// If the component fails to start, neither requester is started.
			return;
		}

		// Requesters start only after the HTTP component is running.
		if (getwpparams_requester != null) {
			getwpparams_requester.request(false);
		}

		if (dispatchers_listener != null) {
			dispatchers_listener.request(false);
		}

	}

	@Override
	public String toString() {
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("Server port: " + server.getPort() +"\n");
		sbuilder.append("GetWpParams Requester interval: " + (getwpparams_requester == null ? "DISABLED": getwpparams_requester.getRequestInterval()) + "\n");
		sbuilder.append("Dispatcher Listener interval: " + (dispatchers_listener == null ? "DISABLED": dispatchers_listener.getRequestInterval()) + "\n");
		sbuilder.append("Static Routing: "+ WpUpiServerStaticFactory.getServerLocator().getBoolean(WpUpiServerLocatorPropType.UPI_WP_SERVER_ROUTING_FILE_STATIC));
		return sbuilder.toString();
	}

	public static void main(String[] args) throws Exception {
		final WpUpiServer server = new WpUpiServer();

		// On JVM exit, stops the component and cancels the requesters.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stopEverything();
			}
		});

		server.start();

		Logger.getLogger(WpUpiServer.class).info(server.toString());
	}

	public void stopEverything() {
		// A failure stopping the component is only printed, so the requesters are still cancelled.
		try {
			comp.stop();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		if (getwpparams_requester != null) {
			getwpparams_requester.cancel(false);
		}

		if (dispatchers_listener != null) {
			dispatchers_listener.cancel(false);
		}

	}

}
