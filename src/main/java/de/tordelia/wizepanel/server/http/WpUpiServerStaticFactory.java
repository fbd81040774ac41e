/*
 * Lazily creates and caches the routing handler and the server locator, each under the class lock
 * so concurrent first calls share one instance. Constructing the factory just loads the routing
 * handler early.
 */
package de.tordelia.wizepanel.server.http;

import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;

public class WpUpiServerStaticFactory {
	private static UpiRoutingHandler routingHandler = null;
	private static WpUpiServerLocator serverLocator = null;

	public WpUpiServerStaticFactory() {
		routingHandler = getRoutingHandler();
	}

	static public synchronized UpiRoutingHandler getRoutingHandler() {
		if (null == routingHandler) {
			routingHandler = UpiRoutingHandler.getInstance();
		}

		return routingHandler;
	}

	static public synchronized WpUpiServerLocator getServerLocator() {
		if (null == serverLocator) {
			serverLocator = new WpUpiServerLocator();
		}

		return serverLocator;
	}

}
