/*
 * Runs a Restlet component with one HTTP connector on the given port; start mounts a JAX-RS
 * application built from ServerConfig on the default host and starts it, and stop shuts it down,
 * printing any failure.
 */
package de.tordelia.wizepanel.fullscreenserver.rest;

import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.ext.jaxrs.JaxRsApplication;

public class MyServer {
	private final Component comp;
	private final Server server;

	/**
	 * Only registers the connector; nothing listens until start is called.
	 */
	public MyServer(final int port) {
		this.comp = new Component();
		this.server = this.comp.getServers().add(Protocol.HTTP, port);
	}

	public void start() throws Exception {
		final Context childCtx = this.comp.getContext()
				.createChildContext();

		final JaxRsApplication active_app = new JaxRsApplication(childCtx);
		active_app.add(new ServerConfig());
		this.comp.getDefaultHost().attach(active_app);

		this.comp.start();
	}

	public void stop() {
		try {
			this.comp.stop();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("Server port: " + this.server.getPort() + "\n");

		return sb.toString();
	}
}
