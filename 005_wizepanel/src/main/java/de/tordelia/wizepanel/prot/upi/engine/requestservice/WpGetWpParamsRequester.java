/*
 * Asks every router listed under the routing table's first server for its panel parameters, and
 * turns the answers into updates of the data manager and the routing table. requestBody only hands
 * each router id to DispatcherPool.sendGetWPParams. The static process_getwpparams consumes one
 * dispatcher's answer, or null on failure. It drops panels without a serial number and records the
 * rest in WpDataManager. When the routing file is not static, it adds unseen panels as routing
 * targets. Finally it stamps the dispatcher's last-update time and success flag.
 */
package de.tordelia.wizepanel.prot.upi.engine.requestservice;

import de.tordelia.wizepanel.core.AWpRequest;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelGetSettings;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.prot.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.prot.upi.engine.proxy.WpDataManager;
import de.tordelia.wizepanel.prot.upi.res.WpUpiDispatcherItem;
import de.tordelia.wizepanel.prot.upi.res.WpUpiProtocolFacade;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiServerItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class WpGetWpParamsRequester extends AWpRequest {

  private static final Logger m_logger = Logger.getLogger(WpGetWpParamsRequester.class);

  /**
   * Passes only an initial latency to the base class; WpDispatcherListener constructs it with 0.
   */
  public WpGetWpParamsRequester( int p_initial_latency ) {

    super(p_initial_latency);
  }

  /**
   * Also passes a repeat latency to the base class.
   */
  public WpGetWpParamsRequester( int p_initial_latency, int p_repeat_latency ) {

    super(p_initial_latency, p_repeat_latency);
  }

  @Override
  public void requestBody() {

    this.request();
  }

  /**
   * Sending is delegated to DispatcherPool, and this method reads no answer itself.
   */
  private void request() {

    m_logger.debug("++GETWPPARAMS: " + new Date().toString());

    UpiRoutingHandler urh = WpUpiServerStaticFactory.getRoutingHandler();
    UpiServerItem usi = (UpiServerItem) urh.getServers().get(0);

    // The raw cast through List lets the routers collection be iterated as UpiRouterItem; an
    // element of another type throws ClassCastException here.
    for ( UpiRouterItem uri : (List<UpiRouterItem>) (List) usi.getRouters() ) {
      m_logger.debug("++" + uri.getId());
      DispatcherPool.getPool().sendGetWPParams(uri.getId());
    }
    m_logger.debug("++END");
  }

  @SuppressWarnings( "unused" )
  private void request_legacy() {

    m_logger.debug("++GETWPPARAMS: " + new Date().toString());

    UpiRoutingHandler urh = WpUpiServerStaticFactory.getRoutingHandler();
    UpiServerItem usi = (UpiServerItem) urh.getServers().get(0);

    WpUpiProtocolFacade upi_layer = new WpUpiProtocolFacade();
    WpDataManager data_manager = WpDataManager.getManager();
    for ( UpiRouterItem uri : (List<UpiRouterItem>) (List) usi.getRouters() ) {
      try {
        m_logger.debug("++" + uri.getId());
        WpUpiDispatcherItem router = upi_layer.getRouter(uri.getId());
        CommCmWizePanelGetSettings getsettings = new CommCmWizePanelGetSettings();
        getsettings.initializeCommandParams();
        boolean success = false;
        try {
          success = upi_layer.send(router.getIp(), router.getPort(), getsettings);
        } catch ( WizePanelExceptions e ) {
          m_logger.error("GETWPPARAMS EXCEPTION: " + e.getMessage() + " ip: " + router.getIp()
              + " port: " + router.getPort());
        }
        m_logger.debug("  " + (success ? "OK" : "ERR"));
        DispatcherItemType dispatcher = data_manager.getDispatcherByIpAndPort(router.getIp(), router
            .getPort());
        dispatcher.setId(uri.getId());
        if ( success ) {

          //
          // notify WpDataManager
          //

          WizePanelDataList wizepanels = new WizePanelDataList(getsettings.getWizePanelList());
          process_getwpparams(dispatcher, wizepanels.getWpDataList());

          //
          // notify DispatcherPool
          //

          DispatcherPool.getPool().updateDispatcher(dispatcher, wizepanels);

        } else {

          //
          // notify WpDataManager
          //

          process_getwpparams(dispatcher, null);
        }
      } catch ( Exception e ) {
        m_logger.error("GETWPPARAMS ERROR: " + e.getMessage());
        e.printStackTrace();
      }
    }
    m_logger.debug("++");
  }

  /**
   * Applies one dispatcher's panel list. A null list means the request failed, and then only the
   * last-update time and a false success flag are recorded. A non-null list is modified in place.
   */
  public static void process_getwpparams( final DispatcherItemType dispatcher,
      final List<WizePanelItemType> wizepanels ) {

    // The time is captured on entry, so the last-update stamp marks the start of processing.
    Calendar calendar = Calendar.getInstance();

    WpDataManager data_manager = WpDataManager.getManager();

    if ( null != wizepanels ) {
      // rwupdate is true when the routing file is not static, and the data manager receives its
      // negation as the third argument.
      boolean rwupdate = !WpUpiServerStaticFactory.getServerLocator().getBoolean(
          WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_ROUTING_FILE_STATIC);

      // drop entries without a serial number
      for ( Iterator<WizePanelItemType> i = wizepanels.iterator(); i.hasNext(); ) {
        WizePanelItemType wp = i.next();
        // A serial number of 0 counts as an empty slot; removing through the iterator avoids
        // ConcurrentModificationException during the loop.
        if ( wp.getSerialNo() == 0 ) {
          i.remove();
        }
      }

      data_manager.addWizePanels(wizepanels, dispatcher, !rwupdate);
      if ( rwupdate ) {
        UpiRoutingHandler urh = WpUpiServerStaticFactory.getRoutingHandler();
        // The router is looked up by dispatcher id, so the dispatcher's id must be set and present
        // under the first server.
        UpiRouterItem uri = ((UpiServerItem) urh.getServers().get(0)).getRouterById(dispatcher.getId());
        boolean rwupdate_routingtable = false;
        // One target per remaining panel, with the decimal serial number as id and the wake-up
        // time as latency; for example, serial 1234 becomes target id "1234".
        UpiTargetItem[] uti = new UpiTargetItem[wizepanels.size()];
        for ( int i = 0; i < wizepanels.size(); i++ ) {
          WizePanelItemType wp_item = wizepanels.get(i);
          uti[i] = new UpiTargetItem(Integer.toString(wp_item.getSerialNo()));
          uti[i].setLatency(wp_item.getWakeUpTime());

          UpiTargetItem target = uri.getTargetById(Integer.toString(wp_item.getSerialNo()));
          // Only panels without an existing target are added; the latency of an existing target is
          // left unchanged.
          if ( null == target ) {
            uri.addTarget(uti[i]);
            rwupdate_routingtable = true;
          }
        }
        // The routing table is written once, and only when at least one target was added.
        if ( rwupdate_routingtable ) {
          urh.saveRoutingTable();
        }
      }
    }
    // The dispatcher is looked up again by IP and port, so the stamp lands on the instance held by
    // the data manager; if none is registered there, nothing is stamped.
    DispatcherItemType dispatcher_item = data_manager.getDispatcherByIpAndPort(dispatcher.getIp(),
        dispatcher.getPort());
    if ( null != dispatcher_item ) {
      dispatcher_item.setLastUpdate(calendar.getTime());
      dispatcher_item.setLastUpdateSuccessful(null != wizepanels);
    }
  }
}
