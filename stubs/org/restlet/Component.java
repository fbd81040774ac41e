// Stand-in for Restlet's Component, written for this project (Restlet is not served by Maven Central).
// Holds the HTTP servers and the application attached to the default host; start() hands each server on
// to Jersey on the JDK HTTP server.
package org.restlet;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.Protocol;
import org.restlet.ext.jaxrs.JaxRsApplication;

public class Component {
	private final Context context = new Context();
	private final ServerList servers = new ServerList();
	private final VirtualHost defaultHost = new VirtualHost();

	public Context getContext() {
		return this.context;
	}

	public ServerList getServers() {
		return this.servers;
	}

	public VirtualHost getDefaultHost() {
		return this.defaultHost;
	}

	public void start() throws Exception {
		for (final Server server : this.servers.list) {
			server.start(this.defaultHost.application);
		}
	}

	public void stop() throws Exception {
		for (final Server server : this.servers.list) {
			server.stop();
		}
	}

	public static class ServerList {
		private final List<Server> list = new ArrayList<Server>();

		/** The server listens on all interfaces of the given port once the component starts. */
		public Server add(final Protocol protocol, final int port) {
			final Server server = new Server(port);
			this.list.add(server);
			return server;
		}
	}

	public static class VirtualHost {
		private JaxRsApplication application;

		public void attach(final JaxRsApplication application) {
			this.application = application;
		}
	}
}
