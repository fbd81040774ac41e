/*
 * Periodic discovery service. Each run listens for UDP datagrams on the configured port for the
 * configured time, parses each one as a get-dispatchers reply, and takes the sender's address as
 * the dispatcher's IP. Replies are collected by dispatcher id, so a dispatcher answering twice
 * counts once, keeping its last reply. Every dispatcher found is then added to WpDataManager and
 * passed to DispatcherPool.updateDispatcher.
 */
package de.tordelia.wizepanel.upi.engine.services;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetDispatchers;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.server.AWpRequest;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;

import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WpDispatcherListener extends AWpRequest  {
    
    private static final Logger m_logger = LogManager.getLogger(WpDispatcherListener.class); 
    private final int port              = WpUpiServerStaticFactory.getServerLocator().getInt(WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_PORT);
    /**
     * Configured in seconds and stored in milliseconds; for example, 5 becomes 5000.
     */
    private final int duration          = WpUpiServerStaticFactory.getServerLocator().getInt(WpUpiServerLocator.WpUpiServerLocatorPropType.DISPATCHERS_REQUEST_DURATION)*1000;

    
    public WpDispatcherListener(int interval) {
        super("WP-S-DispatcherListener",interval);
        m_logger.info("Listening on port "+port+" for "+duration+" ms");
    }

    @Override
    public void requestBody() {
        try {
            run_new();
        } catch (Throwable e) {
            m_logger.fatal("RAGNAROK", e);
        }
    }

    private void run_new() {
        List<DatagramPacket> datagram_packets = null;
        try {
            // A receive failure is logged as a warning and the whole run is skipped.
            datagram_packets = new CommSocketsOperations().receiveUdpDatagrams(port, duration);
        } catch (Exception e) {
            m_logger.warn(e);
            return;
        }
        Map<String, DispatcherItemType> dp_list = new HashMap<String, DispatcherItemType>();
        // One packet parser is reused for every datagram, while each datagram gets a fresh command
        // object.
        CommPacket rawpacket = new CommPacket();
        for (DatagramPacket dp : datagram_packets) {
            // Empty datagrams are skipped.
            if (dp.getLength()<=0)
                continue;
            CommCmSysGetDispatchers dispatcher = new CommCmSysGetDispatchers();
            dispatcher.initializeCommandParams();

            try {
                // A failed parse is treated as a corrupted packet; it and any parse exception are
                // logged at debug level, and only that datagram is skipped.
                if (rawpacket.parse(dp.getData(), dp.getLength())) {
                    dispatcher.parseResponse(rawpacket.commandHeader(), rawpacket.commandPayload());
                    DispatcherItemType dt = dispatcher.getDispatcher();
                    dt.params().setIp(dp.getAddress().getHostAddress());
                    dp_list.put(dt.getId(), dt);
                } else {
                    throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
                }
            } catch (WizePanelExceptions e) {
                m_logger.debug("Could not process UDP datagram: "+rawpacket.toHex(),e);
            }
        }
        // Without a valid reply, nothing is registered.
        if (dp_list.size()==0)
            return;
        for (DispatcherItemType dt : dp_list.values()) {
            WpDataManager.getManager().addDispatcher(dt);
            m_logger.debug("==found: "+dt.params().getIp()+" / "+dt.getId()+" / "+dt.params().getVersion());
            DispatcherPool.getPool().updateDispatcher(dt, null, false, true);
        }
    }
 }
