package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.WpNumberUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

/**
 * Sends a list of wpids to the dispatcher. All other subscribed wps will be
 * removed. If the list is empty, all subscribed WPs will be removed.
 */
public class CommCmDispSubscribeList extends ACommCommand {



    /**
     * COMMAND ID
     */
    private static final int COMMAND_ID = 0x2B;

    /**
     * COMMAND NAME
     */
    private static final String COMMAND_NAME = "subscribe-list";

    /**
     * COMMAND DESCRIPTION
     */
    private static final String COMMAND_DESC = "Clears the list of subscribed panels";

    private static final String COMMAND_HELP =
                "--command subscribe-list --ip 192.168.1.209 --port 8000 --wpid 135023666,135023555";

    /**
     * A set: duplicate ids collapse into one entry, and the send order is not the input order.
     */
    private final Set<Long> wpids = new HashSet<Long>();

    private static final String PARAM_WPID = "wpid";

    public CommCmDispSubscribeList() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        commandDescr.addParam(PARAM_WPID,
                CommCommandParams.Types.STRING,
                "wpid",
                "Comma separated list of WPIDs");
    }

    @Override
    public int getCommandParamsSize() {
        // 4 bytes per id, e.g. two ids give 8 bytes. An empty set gives 0, which removes all
        // subscribed panels.
        return wpids.size() * 4;
    }

    @Override
    public void prepareCommandHeader(CommHeader ch) {
        ch.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setPackLen(this.getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(byte[] params, int offset) {
        // Each id is written as a 32-bit value, one after another.
        final OutputByteStream opb = new OutputByteStream(params, offset);
        for(Long l: wpids) {
            opb.put32bit(l);
        }
    }

    @Override
    public String getResults() {
        if(wpids.size() == 0) {
            return "Removed all subscribed panels.\n";
        } else {
            return "Panel(s) registered: " + wpids.size();
        }
    }

    @Override
    public ACommCommand initializeCommandParams() throws WizePanelExceptions {
        // Cleared first so that ids from add() or an earlier call do not pile up.
        wpids.clear();
        CommCommandParams.CommCommandParamValue p = getNamedParamValue(PARAM_WPID);
        // An empty parameter leaves the set empty, which means every subscription is removed.
        if (p != null && p.getStringParam().length() != 0) {
            String[] s = p.getStringParam().split(",");
            if (s != null && s.length != 0) {
                for (String ss : s) {
                    try {
                        wpids.add(WpNumberUtils.str2long(ss));
                    } catch (NumberFormatException nfe) {
                        // A bad entry is logged and the exception is passed on, so the list is
                        // not sent without it (the dispatcher would remove that panel).
                        LogManager.getLogger(CommCmDispSubscribeList.class).error("BadFormat: {}", ss);
                        throw nfe;
                    }
                }
            }
        }

        return this;
    }

    /**
     * Adds a wpid to the subscription list
     * @param wpid a wpid
     */
    public void add(long wpid) {
        // Adding an id that is already present has no effect.
        wpids.add(wpid);
    }



}
