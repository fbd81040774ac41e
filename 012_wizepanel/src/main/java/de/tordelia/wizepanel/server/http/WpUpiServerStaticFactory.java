package de.tordelia.wizepanel.prot.upi.engine;

import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiServerItem;

/**
 * Holds the process-wide routing handler and locator, each created lazily on first request.
 */
public class WpUpiServerStaticFactory {
	private static UpiRoutingHandler<UpiServerItem> routingHandler = null;
	private static WpUpiServerLocator serverLocator = null;

	public WpUpiServerStaticFactory() {
		routingHandler = getRoutingHandler();
	}

	static public synchronized UpiRoutingHandler<UpiServerItem> getRoutingHandler() {
		if (null == routingHandler) {
			routingHandler = new UpiRoutingHandler<UpiServerItem>(getServerLocator().getProperty(WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_ROUTING_FILE));

			// An empty routing file still yields one default server item.
			if (routingHandler.getServers().size() == 0) {
				routingHandler.addServer(new UpiServerItem());
			}
		}

		return routingHandler;
	}

	/**
	 * Synchronized, so concurrent first calls construct only one locator.
	 */
	static public synchronized WpUpiServerLocator getServerLocator() {
		if (null == serverLocator) {
			serverLocator = new WpUpiServerLocator();
		}

		return serverLocator;
	}

}
