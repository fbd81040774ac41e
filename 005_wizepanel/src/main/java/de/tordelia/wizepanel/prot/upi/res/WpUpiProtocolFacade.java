package de.tordelia.wizepanel.prot.upi.res;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommInvoker;
import de.tordelia.wizepanel.prot.basic.CommProtocol;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiServerItem;

import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WP UPI protocol facade.
 */
public class WpUpiProtocolFacade {

	/**
	 * Send command to an address.
	 * 
	 * @param ip - Address IP
	 * @param port - Address port
	 * @param command - Command object
	 * @return True if command has successfully been sent
	 * @throws WizePanelExceptions - Something went wrong.
	 */
	public boolean send(String ip, int port, ACommCommand command) throws WizePanelExceptions  {
		// A fresh invoker per call, so sends share no invoker state.
		CommInvoker commInvoker = new CommInvoker();
		return commInvoker.ExecuteCommand(ip, port, command);
	}
	
	/**
	 * Receive UDP command.
	 * 
	 * @param timeoutSec - Timeout to wait for a response [s]
	 * @param port - Port which is listened to 
	 * @param command - Received command
	 * @return True if command has successfully been received (and not a timeout has passed by)
	 * @throws WizePanelExceptions - Something went wrong.
	 */
	public boolean receiveUDP(int timeoutSec, int port, ACommCommand command) throws WizePanelExceptions {
		// The command object is the target the received data is written into. False means the
		// timeout passed.
		return new CommProtocol().receiveUdpCommand(timeoutSec, port, command);
	}
	
	/**
	 * Read routing information.
	 * 
	 * @return JSON structure of used routing
	 * @throws JSONException - In case of invalid JSON data
	 */
	public JSONObject getRouting() throws JSONException {
		String resTransfer;
		
		UpiRoutingHandler<UpiServerItem> rh = getRoutingHandler();
		// The export is built for the server name from the locator. Its text must be a JSON
		// object, otherwise the constructor below throws JSONException.
		String gpioExport = rh.toTransferable(WpUpiServerStaticFactory.getServerLocator().getString(WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_NAME));
		resTransfer = gpioExport; 
		
		return new JSONObject(resTransfer);
	}
	
	/**
	 * Return routing dispatcher descriptor.
	 * 
	 * @param dispatcherId - Dispatcher id
	 * @return Router descriptor
	 */
	public WpUpiDispatcherItem getRouter(String dispatcherId) {
		// Only the first server is consulted. Unlike getDispatcherByWizePanelId, an unknown
		// dispatcher id gives null rather than an exception.
		UpiServerItem serverItem =  (UpiServerItem) getRoutingHandler().getServers().get(0);
		UpiRouterItem routerItem = serverItem.getRouterById(dispatcherId);
		WpUpiDispatcherItem retItem = null;
		
		if (null != routerItem) {
			retItem = new WpUpiDispatcherItem(routerItem);
		}
		
		return retItem;
	}
	
	/**
	 * Return list of routing dispatcher descriptors.
	 * 
	 * @return List of router descriptors
	 */
	public List<WpUpiDispatcherItem> getRouters() {
		// One descriptor per router, in the server's order. No routers gives an empty list.
		UpiServerItem serverItem =  (UpiServerItem) getRoutingHandler().getServers().get(0);
		List<UpiRouterItem> serverRigs = serverItem.getRouters();
		List<WpUpiDispatcherItem> retRigs = new LinkedList<WpUpiDispatcherItem>();
		
		for (UpiRouterItem itemRig : serverRigs) {
			retRigs.add(new WpUpiDispatcherItem(itemRig));
		}
		
		return retRigs;
	}

	/**
	 * Get dispatcher associated to WizePanel.
	 * 
	 * @param wizepanelId - WizePanel id
	 * @return Router descriptor
	 */
	public WpUpiDispatcherItem getDispatcherByWizePanelId(String wizepanelId) {
		WpUpiDispatcherItem retItem = null;
		UpiServerItem serverItem =  (UpiServerItem) getRoutingHandler().getServers().get(0);
		List<UpiRouterItem> serverRigs = serverItem.getRouters();
		
		// The first router that knows the panel wins, so later routers holding the same id are
		// ignored.
		for (UpiRouterItem specRig : serverRigs) {
			if (null != specRig.getTargetById(wizepanelId)) {
				retItem = getDispatcher(specRig);
				break;
			}
		}
		
		if (retItem == null) {
			// No router found makes getDispatcher throw, so this method never returns null.
			retItem = getDispatcher(null);
		}
		
		return retItem;
	}
	
	/**
	 * Return dispatcher information.
	 * 
	 * @param routerItem - Router item
	 * @return Information about the dispatcher
	 */
	private WpUpiDispatcherItem getDispatcher(UpiRouterItem routerItem) {
		// A null router becomes an HTTP 500 whose plain-text body is the error code name
		// WP_SERV_NO_ROUTER.
		WpUpiDispatcherItem retItem = null;
		
		if (null != routerItem) {
			// Create dispatcher descriptor from the router item
			retItem = new WpUpiDispatcherItem(routerItem);
		} else {
			// Somehow dispatchers are not available
			throw new javax.ws.rs.WebApplicationException(javax.ws.rs.core.Response
			        .status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTER.name()).type(MediaType.TEXT_PLAIN).build());
		}
		
		return retItem;
	}
	
	/**
	 * Get routing hander.
	 * 
	 * @return Routing handler
	 */
	private UpiRoutingHandler<UpiServerItem> getRoutingHandler() {
		// A missing handler surfaces as HTTP 500 with the code name WP_SERV_NO_ROUTING_HANDLER,
		// for every caller of the routing methods.
		UpiRoutingHandler<UpiServerItem> handler = WpUpiServerStaticFactory.getRoutingHandler(); 
		if (null == handler) {
			// This is an internal server error
	        throw new javax.ws.rs.WebApplicationException(javax.ws.rs.core.Response
	        .status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTING_HANDLER.name()).type(MediaType.TEXT_PLAIN).build());
		}
		
		return handler;
	}
}
