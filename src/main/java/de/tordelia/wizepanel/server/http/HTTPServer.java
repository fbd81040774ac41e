/*
 * Builds and runs the HTTP front end from the server locator settings. It sets up a Restlet
 * component on the configured port with optional connection and thread limits, attaches a JAX-RS
 * application at start, and manages up to four background requesters. A negative interval leaves
 * the parameter requester or dispatcher listener null, and every later step skips it. Construction
 * only reads settings; start brings up the component and then the requesters, and stopEverything
 * stops them in the same order.
 */
package de.tordelia.wizepanel.server.http;

import static de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType.DATABASE_CLEANUP_INTERVAL;
import static de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType.DATA_INFO_REQUEST_INTERVAL;
import static de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_INTERVAL;
import static de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType.UPDATE_JOBS_INTERVAL;
import static de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_MAX_THREADS;
import static de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_MAX_TOTAL_CONNECTION;
import static de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_PORT;

import de.tordelia.wizepanel.core.adapters.IAdapterTask;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType;
import de.tordelia.wizepanel.upi.engine.services.CleanupDatabase;
import de.tordelia.wizepanel.upi.engine.services.GetWpParamsRequester;
import de.tordelia.wizepanel.upi.engine.services.UpdateJobStatus;
import de.tordelia.wizepanel.upi.engine.services.WpDispatcherListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.ext.jaxrs.JaxRsApplication;

/**
 * Serves the client sessions and the UPI REST resources over HTTP and runs the two periodic
 * requesters alongside the server.
 */
public class HTTPServer implements IAdapterTask {
	private static final Logger logger = LogManager.getLogger(HTTPServer.class);
	private final Component comp;
	private final Server server;
	private final GetWpParamsRequester getwpparams_requester;
	private final WpDispatcherListener dispatchers_listener;
	private final UpdateJobStatus updatejobs_requester;
	private final CleanupDatabase cleanup_requester;

	public HTTPServer() {

		@SuppressWarnings("unused")
		WpUpiServerStaticFactory factory = new WpUpiServerStaticFactory();
		this.comp = new Component();

		WpUpiServerLocator loc = WpUpiServerStaticFactory.getServerLocator();
		this.server = this.comp.getServers().add(Protocol.HTTP, loc.getInt(WP_SERVER_PORT));

		int max_total = loc.getInt(WP_SERVER_MAX_TOTAL_CONNECTION);
		// Only positive limits are passed on; the default -1 leaves the connector's own setting in
		// place.
		if (max_total > 0) {
			this.server.getContext().getParameters().add("maxTotalConnections", Integer.toString(max_total));
		}

		int max_threads = loc.getInt(WP_SERVER_MAX_THREADS);
		if (max_threads > 0) {
			this.server.getContext().getParameters().add("maxThreads", Integer.toString(max_threads));
		}

		int _interval = loc.getInt(DATA_INFO_REQUEST_INTERVAL);
		// An interval of 0 still creates the requester; only a negative value leaves it null.
		if (_interval >= 0) {
			getwpparams_requester = new GetWpParamsRequester(_interval);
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

		// job status updates and database cleanup run the same way (an interval of 0 or less: off)
		updatejobs_requester = new UpdateJobStatus(loc.getInt(UPDATE_JOBS_INTERVAL));
		cleanup_requester = new CleanupDatabase(loc.getInt(DATABASE_CLEANUP_INTERVAL));

	}

	public boolean start() {
		// The application gets a child context of the component, and WpUpiServerConfig supplies
		// its resources.
		JaxRsApplication application = new JaxRsApplication(comp.getContext().createChildContext());
		application.add(new WpUpiServerConfig());

		comp.getDefaultHost().attach(application);

		// If the component fails to start, none of the requesters are started and false is
		// returned.
		try {
			comp.start();
		} catch (Exception exc) {
			logger.error("HTTP server could not start", exc);
			return false;
		}

		if (getwpparams_requester != null) {
			getwpparams_requester.start(false, logger, false);
		}

		if (dispatchers_listener != null) {
			dispatchers_listener.start(false, logger, false);
		}
		updatejobs_requester.start(false, logger, false);
		cleanup_requester.start(false, logger, false);
		return true;

	}

	@Override
	public String toString() {
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("Server port: " + server.getPort() +"\n");
		// Disabled requesters print DISABLED instead of an interval.
		sbuilder.append("GetWpParams Requester interval: " + (getwpparams_requester == null ? "DISABLED": getwpparams_requester.getRequestInterval()) + "\n");
		sbuilder.append("Dispatcher Listener interval: " + (dispatchers_listener == null ? "DISABLED": dispatchers_listener.getRequestInterval()) + "\n");
		sbuilder.append("Static Routing: "+ WpUpiServerStaticFactory.getServerLocator().getBoolean(WpUpiServerLocatorPropType.UPI_WP_SERVER_STATIC_ROUTING));
		return sbuilder.toString();
	}

	public static void main(String[] args) throws Exception {
		final HTTPServer server = new HTTPServer();

		// Registered before start, so stopEverything also runs when the JVM exits after a failed
		// start.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stopEverything();
			}
		});

		// main returns after logging the settings, whatever start returned.
		server.start();

		logger.info(server.toString());
	}

	public void stopEverything() {
		// A failure to stop the component is only printed, so the requesters are still told to
		// exit.
		try {
			comp.stop();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		if (getwpparams_requester != null) {
			getwpparams_requester.exit();
		}

		if (dispatchers_listener != null) {
			dispatchers_listener.exit();
		}
		updatejobs_requester.exit();
		cleanup_requester.exit();

	}

}
