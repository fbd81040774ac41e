/*
 * Lists the JAX-RS resource classes HTTP and Image that MyServer's application serves, building a
 * new set on each call.
 */
package de.tordelia.wizepanel.fullscreenserver.rest;

import de.tordelia.wizepanel.fullscreenserver.html.HTTP;
import de.tordelia.wizepanel.fullscreenserver.html.Image;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ServerConfig extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		final Set<Class<?>> classes = new HashSet<Class<?>>();

		classes.add(HTTP.class);
		classes.add(Image.class);

		return classes;
	}
}
