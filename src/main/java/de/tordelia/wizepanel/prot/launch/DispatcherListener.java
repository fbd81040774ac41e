/*
 * Listens on a fixed UDP port for a fixed window, turns each reply into a dispatcher record, and
 * prints one block per distinct dispatcher followed by a count. A console progress bar is started
 * over the same window. All datagrams are collected first and only then parsed, so parsing starts
 * after receiving has finished. Each non-empty datagram goes through CommPacket parsing and then a
 * CommCmSysGetDispatchers response parse, and any failure is printed before the next datagram is
 * handled.
 */
package de.tordelia.wizepanel.prot.launch;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetDispatchers;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;

import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatcherListener {
    private static final int port = 8000;
    /**
     * The listen window is in milliseconds: 1000 * 15 = 15000, which the progress bar receives as
     * 15000 / 1000 = 15 seconds so that it fills over the same span and then stops.
     */
    private static final int duration = 1000 * 15;


    public static void main(String[] args) throws Exception {
        ConsoleProgressBarTraditional progressBar = new ConsoleProgressBarTraditional(duration/1000,true);
        progressBar.setPreText("Listening on UDP-Port "+port+" ");
        progressBar.start();

        CommSocketsOperations commSocketsOperations = new CommSocketsOperations();
        List<DatagramPacket> list = commSocketsOperations.receiveUdpDatagrams(port,duration);
        // Keyed by dispatcher ID, so a dispatcher that answers more than once appears only once,
        // and a later reply replaces the earlier one.
        Map<Object,DispatcherItemType> dispatchers = new HashMap<>();

        // One CommPacket is reused for every datagram, while the command object is created fresh
        // for each datagram so no parsed state carries over between replies.
        CommPacket commPacket = new CommPacket();
        for (DatagramPacket datagramPacket : list) {
            // Zero-length datagrams are skipped without any output.
            if (datagramPacket.getLength() > 0) {
                CommCmSysGetDispatchers commCmSysGetDispatchers = new CommCmSysGetDispatchers();
                commCmSysGetDispatchers.initializeCommandParams();
                try {
                    if (commPacket.parse(datagramPacket.getData(),datagramPacket.getLength())) {
                        commCmSysGetDispatchers.parseResponse(commPacket.commandHeader(),commPacket.commandPayload());
                        DispatcherItemType dispatcherItemType = commCmSysGetDispatchers.getDispatcher();
                        // The printed address is the one the reply was sent from.
                        dispatcherItemType.params().setIp(datagramPacket.getAddress().getHostAddress());
                        dispatchers.put(dispatcherItemType.getId(),dispatcherItemType);
                    } else {
                        // A packet that fails to parse is turned into an exception here, so it is
                        // reported by the same catch as errors from the response parse.
                        throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
                    }
                } catch (WizePanelExceptions e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        StringBuilder output = new StringBuilder();
        // HashMap values come in no defined order, so dispatchers may print in any order; the
        // LinkedHashMap keeps the fields of each block in the order they are put.
        for (DispatcherItemType dispatcherItemType : dispatchers.values()) {
            Map<String,Object> map = new LinkedHashMap<>();
            map.put("Address",dispatcherItemType.params().getIp());
            map.put("Port",dispatcherItemType.params().getPort());
            map.put("Netmask",dispatcherItemType.params().getSubnet());
            map.put("MAC",dispatcherItemType.params().getMac());
            map.put("Gateway",dispatcherItemType.params().getGateway());
            map.put("Dispatcher ID",dispatcherItemType.getId());
            map.put("Dispatcher Version",dispatcherItemType.params().getVersion());

            output.append("\n").append(PrettyPrinter.block(map));
        }
        // Counts distinct dispatcher IDs, not received datagrams.
        output.append("\n\nDispatcher(s) found: ").append(dispatchers.size());
        System.out.println(output.toString());
    }
}
