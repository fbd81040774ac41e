/*
 * Discovers dispatchers by listening for UDP datagrams on a configured port for a configured time.
 * It parses each datagram as a dispatcher-list response and merges what it finds into the shared
 * data manager and the routing table. requestBody, run through the AWpRequest base, calls run_new.
 * run_new collects the datagrams, keeps one dispatcher per id and hands them to
 * processGetDispatchers. That method registers each dispatcher with WpDataManager, builds a router
 * entry that carries its network parameters as JSON, and reconciles the entry with the first
 * server of the routing table.
 */
package de.tordelia.wizepanel.prot.upi.engine.requestservice;

import de.tordelia.wizepanel.core.AWpRequest;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetDispatchers;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.prot.upi.engine.proxy.WpDataManager;
import de.tordelia.wizepanel.prot.upi.res.WpUpiDispatcherItem;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiServerItem;

import java.net.DatagramPacket;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class WpDispatcherListener extends AWpRequest {

  private static final Logger m_logger = Logger.getLogger(WpDispatcherListener.class);

  /**
   * Shared data manager; processGetDispatchers registers every discovered dispatcher here.
   */
  private final WpDataManager wpdata;
  /**
   * UDP port to listen on; it is also passed to each CommCmSysGetDispatchers parser.
   */
  private final int port;
  /**
   * Listening window in milliseconds; the configured value is in seconds and multiplied by 1000,
   * so a setting of 5 listens for 5000 ms.
   */
  private final int duration;

  /**
   * Passes only an initial latency to the base class; port and duration are read from the server
   * locator once, at construction.
   */
  public WpDispatcherListener( final int p_initial_latency ) {

    super(p_initial_latency);

    this.wpdata = WpDataManager.getManager();

    this.port = WpUpiServerStaticFactory.getServerLocator().getInt(
        WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_PORT);
    this.duration = WpUpiServerStaticFactory.getServerLocator().getInt(
        WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_DURATION) * 1000;
  }

  /**
   * Same as the one-argument form, but also passes a repeat latency to the base class.
   */
  public WpDispatcherListener( final int p_initial_latency, final int p_repeat_latency ) {

    super(p_initial_latency, p_repeat_latency);

    this.wpdata = WpDataManager.getManager();

    this.port = WpUpiServerStaticFactory.getServerLocator().getInt(
        WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_PORT);
    this.duration = WpUpiServerStaticFactory.getServerLocator().getInt(
        WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_DURATION) * 1000;
  }

  @Override
  public void requestBody() {

    m_logger.debug("==GETDISPATCHERS: " + new Date().toString());

    this.run_new();
    m_logger.debug("==");
  }

  /**
   * Blocks for the whole listening window, then parses every non-empty datagram; a datagram that
   * fails to parse is logged and skipped, and the remaining datagrams are still processed.
   */
  private void run_new() {

    CommSocketsOperations comm = new CommSocketsOperations();
    List<DatagramPacket> datagrams = comm.receiveUdpDatagrams(this.port, this.duration);

    // Keyed by dispatcher id, so a dispatcher that answers several times within the window keeps
    // only the entry from its last parsed datagram.
    Map<String, DispatcherItemType> dispatchers = new HashMap<String, DispatcherItemType>();

    for ( DatagramPacket datagram : datagrams ) {
      if ( datagram.getLength() > 0 ) {
        // A fresh command object for each datagram, so parse state from one packet does not carry
        // into the next.
        CommCmSysGetDispatchers getdispatchers = new CommCmSysGetDispatchers(this.port);
        getdispatchers.initializeCommandParams();
        // Copies only getLength() bytes because the packet buffer can be longer than the received
        // data; the cast keeps Java's signed byte values, so a byte 0xFF becomes -1.
        int[] data = new int[datagram.getLength()];
        for ( int i = 0; i < datagram.getLength(); i++ ) {
          data[i] = (int) datagram.getData()[i];
        }
        try {
          if ( getdispatchers.parseCommandResponse(data) ) {
            // Only the first dispatcher in the parsed list is used, and its IP is set from the
            // datagram's sender address rather than from the payload.
            if ( getdispatchers.getDispatchers().getWpDataList().size() > 0 ) {
              DispatcherItemType dispatcher = (DispatcherItemType) getdispatchers.getDispatchers()
                  .getWpDataList().get(0);
              dispatcher.setIp(datagram.getAddress().getHostAddress());
              dispatchers.put(dispatcher.getId(), dispatcher);
            }
          }
        } catch ( WizePanelExceptions e ) {
          m_logger.debug("Could not process UDP datagram: " + e.getMessage());
        }
      }
    }
    // Also called when nothing was received; an empty collection leaves the data manager and the
    // routing table untouched.
    this.processGetDispatchers(dispatchers.values());
  }

  private void processGetDispatchers( Collection<DispatcherItemType> dispatchers ) {

    if ( null != dispatchers ) {
      if ( dispatchers.size() > 0 ) {
        UpiRouterItem[] routeritems = new UpiRouterItem[dispatchers.size()];
        int i = 0;
        for ( DispatcherItemType dispatcher : dispatchers ) {

          this.wpdata.addDispatcher(dispatcher);

          m_logger.debug("==found: " + dispatcher.getIp() + " / " + dispatcher.getId());

          WpUpiDispatcherItem wp_upi_dispatcher = new WpUpiDispatcherItem().setIp(dispatcher.getIp())
              .setPort(dispatcher.getPort()).setSubnet(dispatcher.getSubnetMask()).setGateway(
                  dispatcher.getGateway()).setMac(dispatcher.getMac());

          try {
            routeritems[i++] = new UpiRouterItem(dispatcher.getId()).setRouterParams(wp_upi_dispatcher
                .toJson().toString());
          } catch ( JSONException e ) {}
        }

        // automatic is true unless the routing file is configured as static, and it decides
        // whether unknown dispatchers may be added.
        boolean automatic = !WpUpiServerStaticFactory.getServerLocator().getBoolean(
            WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_ROUTING_FILE_STATIC);

        if ( routeritems.length > 0 ) {

          UpiRoutingHandler routing_table_handler = WpUpiServerStaticFactory.getRoutingHandler();
          // Only the first server entry of the routing table is consulted.
          UpiServerItem server_item = (UpiServerItem) routing_table_handler.getServers().get(0);

          for ( UpiRouterItem router_item : routeritems ) {
            UpiRouterItem uri_router_item = server_item.getRouterById(router_item.getId());
            if ( null == uri_router_item ) {
              // Each new router is added and saved on its own, and each addition creates a
              // WpGetWpParamsRequester with initial latency 0 and calls request(true) on it.
              if ( automatic ) {
                server_item.addRouter(router_item);
                routing_table_handler.saveRoutingTable();
                new WpGetWpParamsRequester(0).request(true);
              }
            } else {
              // A known router always gets its parameters overwritten and the table saved, even in
              // static mode, so a changed IP, port, subnet, gateway or MAC is persisted.
              uri_router_item.setRouterParams(router_item.getRouterParams());
              routing_table_handler.saveRoutingTable();
            }
          }
        }
      }
    }
  }
}
