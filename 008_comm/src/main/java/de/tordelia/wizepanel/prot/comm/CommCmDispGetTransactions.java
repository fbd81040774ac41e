/*
 * Requests the status of transactions from the dispatcher and formats the records it returns.
 * initializeCommandParams rebuilds the id list and the action code from the named parameters.
 * prepareCommandHeader and prepareCommandParams then describe a single packet whose payload is
 * those ids, four bytes each. parseResponse splits the reply into fixed-length TransactionStatus
 * records keyed by id. getResults, getCompactResults and getCommandConfiguration read the shared
 * action code, id list and map, and all three switch to a short cleanup form when the action code
 * is the cleanup value.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.WpNumberUtils;
import de.tordelia.wizepanel.prot.comm.types.TransactionStatus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;

public class CommCmDispGetTransactions extends ACommCommand {
	final static private int            COMMAND_ID   = 0x29;
	public final static String          COMMAND_NAME = "trans-list";
	final static private String         COMMAND_DESC = "Get status of running commands(s) - version 2.0+";
	final static private String         COMMAND_HELP = "--command " + COMMAND_NAME + " --ip 192.168.1.209 --port 8000 [--trans 0x12345678] [--cleanup]\n";
	final public static String          PARAM_TRANS_ID = "trans";
	final private static String         PARAM_CLEANUP  = "cleanup";
	
	/**
	 * Cleared at the start of initializeCommandParams and parseResponse, then filled by
	 * parseResponse or addTransaction; getTransactions hands out this same map.
	 */
	final private Map <Long, TransactionStatus> transactions = new HashMap <Long, TransactionStatus>();
	/**
	 * Ids to ask about, in the order given; each becomes four payload bytes.
	 */
	final private List<Long>            request_trans_ids = new LinkedList <Long> ();
	final private static int            ACTION_CODE_DO_CLEANUP = 255;
	/**
	 * Either 0 or ACTION_CODE_DO_CLEANUP; it goes into the header's action code and selects the
	 * output format.
	 */
	private int                         action_code = 0;
	
    public CommCmDispGetTransactions () {
        super (COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        commandDescr.addParam (PARAM_TRANS_ID, CommCommandParams.Types.STRING, PARAM_TRANS_ID, "List of transaction ID (comma separated)", false);
        commandDescr.addParam (PARAM_CLEANUP, CommCommandParams.Types.BOOLEAN, PARAM_CLEANUP, "Do cleanup", false);
        setReadTimeout (30000);
    }    
    
    @Override
    public ACommCommand initializeCommandParams () {
    	// Both collections are reset so a reused instance sends no ids and shows no results from
    	// an earlier run.
    	transactions.clear ();
    	request_trans_ids.clear ();
    	
    	CommCommandParams.CommCommandParamValue value = getNamedParamValue (PARAM_TRANS_ID);
    	if (value != null && !value.getStringParam ().isEmpty ()) {
    	    // The value is split only on commas, so "0x1,0x2" gives two entries and any spaces
    	    // reach str2long unchanged.
    	    String[] ids = value.getStringParam ().split (",");
    	    // split never returns null, but an input of just "," yields a zero-length array, so no
    	    // ids are added.
    	    if (ids != null && ids.length != 0) {
        	    for (String idStr : ids)
        	        try {
            	        // An entry that cannot be parsed is logged and the exception is passed on,
            	        // so the request is not sent with a partial or empty id list.
            	        request_trans_ids.add (WpNumberUtils.str2long (idStr));    	            
        	        }
        	        catch (NumberFormatException ex) {
                        LogManager.getLogger (CommCmDispGetTransactions.class).error ("BadFormat: {}", idStr);        	            
                        throw ex;
        	        }
    	    }
    	}
    	
    	// action_code changes only when the parameter is present; otherwise an earlier value, for
    	// example one set by setCleanUp, is kept.
    	value = getNamedParamValue (PARAM_CLEANUP);
    	if (value != null)
    	    action_code = value.getBooleanParam () ? ACTION_CODE_DO_CLEANUP : 0;
    	
    	return this;
    }

    @Override
    public void prepareCommandHeader (CommHeader header) {
        // Everything goes in one packet, so the pack length equals the whole payload size computed
        // below.
        header.setSeqNum (1).setPackCount (1).setCommandId (COMMAND_ID).setActionCode (action_code)
                .setDestAddr (0).setPackLen (getCommandParamsSize ());
    }

    @Override
    public int getCommandParamsSize () {
        if (request_trans_ids == null)
            return 0;

        // Each id takes four bytes, so three ids give a payload length of 12.
        return request_trans_ids.size () * 4;
    }

    @Override
    public void prepareCommandParams (byte[] data_bytes, int offset) {    
        // With no ids nothing is written, and the header already announces a length of 0.
        if (getCommandParamsSize () == 0)
            return;    

        // The ids are encoded into a temporary stream and copied across; data_bytes must have room
        // for offset plus getCommandParamsSize() bytes.
        OutputByteStream params = new OutputByteStream (getCommandParamsSize ());
        for (long id : request_trans_ids)
            params.put32bit (id);

        for (int i = 0; i < params.length (); ++i)
            data_bytes[offset + i] = params.getData ()[i];
    }
    
    @Override
    protected void parseResponse (byte[] received_bytes) throws WizePanelExceptions {
    	
    	// The response must consist of whole records of size TransactionStatus.LEN.
    	transactions.clear ();
    	
    	// The map is cleared before this check, so a rejected reply leaves it empty. A 34-byte
    	// reply gives two records, 20 bytes is rejected, and 0 bytes gives an empty map.
    	if (received_bytes.length % TransactionStatus.LEN != 0)
    		throw new WizePanelExceptions (WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);

        // Read every Transaction
        for (int pos = 0; pos < received_bytes.length; pos += TransactionStatus.LEN) {        	
        	// Each record gets its own exact-size array, because the TransactionStatus byte
        	// constructor reads nothing unless the length is exactly LEN.
        	byte[] trans_byte = new byte[TransactionStatus.LEN];
        	
            for (int i = 0; i < TransactionStatus.LEN; ++i)
                trans_byte[i] = received_bytes[pos + i];

        	TransactionStatus transaction = new TransactionStatus (trans_byte);
        	
    		// If an id appears twice in a reply, the later record replaces the earlier one.
    		transactions.put (transaction.getId (), transaction);
    	}
    }
    
    /**
     * Returns the live map, so changes made by the caller or by a later parse show through.
     */
    public Map<Long, TransactionStatus> getTransactions () {
    	return transactions;
    }

    public void addTransaction (long id, TransactionStatus transaction) {
    	transactions.put (id, transaction);
    }
    
    public void setCleanUp () {
        action_code = ACTION_CODE_DO_CLEANUP;
    }
    
    @Override
    public String getResults () {
        StringBuilder builder = new StringBuilder ();        
        // In cleanup mode, any parsed records are not printed.
        if (this.action_code == ACTION_CODE_DO_CLEANUP)
            builder.append ("\nCleaned up.");
        else {
            if (transactions.size () > 0) {
                // The HashMap has no defined order, so a TreeMap copy lists the records by
                // ascending numeric id.
                Map <Long, TransactionStatus> sorted = new TreeMap <Long, TransactionStatus> (transactions);
                for (TransactionStatus transaction : sorted.values ())
                    builder.append (transaction.toStringPretty ()).append ("\n");
                
                builder.append ("\n");
            }
            
            builder.append ("\nTransactions: ").append (transactions.size ()).append ("\n\n");
        }
    	
    	return builder.toString ();
    }
    
    @Override
    public String getCompactResults () {
        if (this.action_code == ACTION_CODE_DO_CLEANUP)
            return "Cleaned up.";
        
        StringBuilder builder = new StringBuilder ();
        
        builder.append ("\n#Entries: ").append (transactions.size ()).append ("\n\n");
        
        // The header widths match the data columns below them, and the dashed line lines up with
        // the " | " separators.
        builder.append (String.format ("%1$-10s", "id"));
        builder.append (String.format (" | %1$10s", "wpid"));
        builder.append (String.format (" | %1$13s", "cmd"));
        builder.append (String.format (" | %1$10s", "action"));
        builder.append (String.format (" | %1$10s", "retrans"));
        builder.append (String.format (" | %1$10s", "lifetime"));
        builder.append (String.format (" | %1$10s", "finished"));
        builder.append (String.format (" | %1$10s", "error"));

        builder.append ("\n");
        builder.append ("-----------+------------+---------------+------------+------------+------------+------------+------------\n");
        
        Map <Long, TransactionStatus> sorted = new TreeMap <Long, TransactionStatus> (transactions);
        for (TransactionStatus transaction : sorted.values ()) {
            String error = "";
            if (transaction.errorCode () != 0)
                error = " (" + WizePanelExceptions.getHardwareErrorCodesNameByNum (transaction.errorCode ()) + ")";
            
            // Here the id is printed in decimal, whereas toStringPretty prints it as hexadecimal.
            builder.append (String.format ("%1$-10s", transaction.getId ()));
            builder.append (String.format (" | %1$-10s", transaction.wpid ()));
            builder.append (String.format (" | %1$-13s", transaction.command ()));
            builder.append (String.format (" | %1$-10s", transaction.actionCode ()));
            builder.append (String.format (" | %1$-10s", transaction.retransmissions ()));
            builder.append (String.format (" | %1$-10s", transaction.lifetime ()));
            builder.append (String.format (" | %1$-10s", transaction.isFinished() ? "Yes" : "No"));
            // A nonzero error code is followed by its hardware error name, taken from the text
            // built above.
            builder.append (String.format (" | %1$-10s", transaction.errorCode ())).append (error);

            builder.append ("\n");
        }
            
        return builder.toString ();
    }

    @Override
    public String getCommandConfiguration () {
    	if (this.action_code == ACTION_CODE_DO_CLEANUP)
    	    return "cleanup";
    	
    	// Without cleanup, the requested ids are joined with ", " inside brackets; an empty list
    	// is labelled "all".
    	if (request_trans_ids.size () != 0)
    		return "[" + WpUtils.implode (", ", request_trans_ids) + "]";
    		
    	return "all";
    }

}
