/*
 * Holds one dispatcher transaction record and converts it between a 17-byte wire form and text.
 * The byte constructor reads the fields in a fixed order, and getBytes writes them in that same
 * order, so the two must be changed together. The other constructor builds a record with only id,
 * command, WizePanel id and status set. toStringPretty and toString render the record as a block
 * or in condensed form, turning the command id into a name through WizePanelTools.
 */
package de.tordelia.wizepanel.prot.comm.types;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.launch.WizePanelTools;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionStatus {

    /**
     * The fields add up as 4 (id) + 1 + 1 + 4 (wpid) + 1 + 1 + 1 + 4 (lifetime) = 17 bytes.
     */
    public final static int LEN = 17;

    /**
     * Status 5 is only labelled "reply-data-available" in toStringPretty; isFinished is true only
     * for STATUS_FINISHED.
     */
    private final static int STATUS_REPLY_RECEIVED = 5;
    public final static int STATUS_FINISHED = 255;

    private long id = 0;
    private int command_id = 0;
    private int action_code = 0;
    private long wpid = 0;
    private int error_code = 0;

    private int status = 0;
    private int retransmissions = 0;
    private long lifetime = 0;

    /**
     * Action code, error code, retransmissions and lifetime stay 0 in records built this way.
     */
    public TransactionStatus (long id, int command_id, long wpid, int status) {
        super ();
        this.id = id;
        this.command_id = command_id;
        this.wpid = wpid;
        this.status = status;
    }

    public TransactionStatus (byte[] trans_byte) {
        // With any other length, no exception is thrown and every field stays 0.
        if (trans_byte.length != LEN)
            return;

        final InputByteStream stream = new InputByteStream (trans_byte);
        // The read order must match the write order in getBytes, or records will not round-trip.
        this.id = stream.get32bit ();
        this.command_id = stream.get8bit ();
        this.action_code = stream.get8bit ();
        this.wpid = stream.get32bit ();
        
        this.error_code = stream.get8bit ();
        this.status = stream.get8bit ();
        this.retransmissions = stream.get8bit ();
        this.lifetime = stream.get32bit ();
    }

    public byte [] getBytes () {
        final OutputByteStream stream = new OutputByteStream (LEN);
        stream.put32bit (id);
        // The int fields are narrowed to short to fit put8bit's parameter.
        stream.put8bit ((short) command_id);
        stream.put8bit ((short) action_code);
        stream.put32bit (wpid);
        
        stream.put8bit ((short) error_code);
        stream.put8bit ((short) status);
        stream.put8bit ((short) retransmissions);
        stream.put32bit (lifetime);
        
        return stream.getData ();
    }

    public String toStringPretty () {
        String error = "";
        if (this.error_code != 0)
            error = " (" + WizePanelExceptions.getHardwareErrorCodesNameByNum (error_code) + ")";
 
        Map<String, Object> entries = new LinkedHashMap<String, Object>();
        // The mask keeps the low 32 bits, so an id stored as -1 still prints as 0xffffffff.
        entries.put ("Transaction ID",  String.format ("0x%08x", id & 0xFFFFFFFFL));
        entries.put ("WizePanel ID",    wpid);
        entries.put ("Command ID",      command_id + " (" + command_id2string (command_id) + ")");
        entries.put ("Action Code",     action_code);
        entries.put ("ErrorCode",       error_code + error);
        // For example, status 5 shows "No (reply-data-available)" and status 255 shows "Yes
        // (255)".
        entries.put ("Finished",        (this.isFinished () ? "Yes" : "No") + " (" + (status == STATUS_REPLY_RECEIVED ? "reply-data-available" : status) + ")");
        entries.put ("Retransmissions", retransmissions);
        entries.put ("Lifetime (secs)", lifetime);

        return de.tordelia.wizepanel.core.PrettyPrinter.block (entries);
    }

    private String command_id2string (int command_id) {
        // When no registered command matches the id, the text "--unknown" is used instead of a
        // name.
        ACommCommand command = WizePanelTools.getCommandById (command_id);
        if (command != null)
            return command.getName ();
        else
            return "--unknown";
    }

    /**
     * @return the id
     */
    public long getId () {
        return id;
    }

    public long wpid () {
        return wpid;
    }

    public String command () {
        return command_id + " (" + this.command_id2string (command_id) + ")";
    }

    public boolean isFinished () {
        return status == STATUS_FINISHED;
    }

    public long lifetime () {
        return this.lifetime;
    }

    public void setLifetime (long lifetime) {
        this.lifetime = lifetime;
    }

    public int status () {
        return this.status;
    }

    public int retransmissions () {
        return this.retransmissions;
    }

    public int errorCode () {
        return error_code;
    }
    
    public int actionCode () {
        return this.action_code;
    }

    @Override
    public String toString () {
        Map<String, Object> entries = new LinkedHashMap<String, Object>();
        entries.put ("id",        String.format ("0x%08x", id & 0xFFFFFFFFL));
        entries.put ("wpid",      wpid);
        entries.put ("cmd",       command_id + " (" + this.command_id2string (command_id) + ")");
        // Unlike toStringPretty, the raw status number is shown here without the reply-data label.
        entries.put ("status",    (this.isFinished () ? "Yes" : "No") + " (" + status + ")");
        entries.put ("action",    action_code);
        entries.put ("err",       error_code);
        entries.put ("retrans",   retransmissions);
        entries.put ("lifetime",  lifetime + "s");

        return de.tordelia.wizepanel.core.PrettyPrinter.condensed (entries);
    }

    enum Command {
        ;
    }

}
