/*
 * Builds one row of the session log from a WpSession. It copies out the ID, time, originator,
 * command action, target station name, error and transaction ID at construction, and keeps the
 * session only to look up the command's image parameter later. The status starts OPEN and changes
 * through setTransactionStatus, which records the transaction's progress and calls
 * updateClosedStatus; that method first lets updateStatus mark an entry that has an error as
 * CLOSED_ERROR. None of these update methods clears CLOSED_ERROR; only setStatus can overwrite it.
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionCommand;

import java.util.Calendar;
import java.util.Date;

public class LogEntry {
    /**
     * Status codes: only OPEN counts as open in isOpen and getPrintableStatus, and CLOSED and
     * CLOSED_ERROR both print as closed.
     */
    public final static int OPEN = 0;
    public final static int CLOSED = 1;
    public final static int CLOSED_ERROR = 2;
    
    private String     id = "";
    private long       timestamp = 0;
    private int        status = OPEN;
    private String     transaction_id = "";
    private String     transaction_status = "";
    private String     originator  = "";
    private String     command    = "";
    private String     target_name     = "";
    private String     error      = "";
    private String     error_details      = "";
    private String     data        = "";
    public  final static String BAD_TRANSACTION = "Unknown Job";
    
    private final WpSession     session;
    
    /**
     * Without a response, the timestamp is the construction time, and the error fields and
     * transaction ID stay empty. The status is left OPEN even when the response carries an error,
     * until one of the update methods runs.
     */
    public LogEntry(WpSession session) {
        
        this.session = session;
        status = OPEN;
        
        id = session.getAttributes().getID();
        transaction_id = "";
        transaction_status = "";
        Calendar logTime = Calendar.getInstance();
        if ( session.getResponse() != null ) {
            logTime.setTime(new Date(session.getResponse().getTimestamp()));
        }
        timestamp = logTime.getTimeInMillis();
        if (session.getResponse() == null) {
            setError("");
            setErrorDetails("");
        } else {
            setError(session.getResponse().getErrorName());
            setErrorDetails(session.getResponse().getErrorParams());
            transaction_id      = session.getResponse().getResponseData();
        }
        String stationName = "";
        if (    session.getEvent() != null &&
                session.getEvent().getTargetStationName() != null
           ) {
            stationName = session.getEvent().getTargetStationName();
        }
        String commandName = "";
        // A missing command or action yields an empty command name; otherwise the action is stored
        // upper-cased.
        WpSessionCommand sessionCommand = session.getCommand();
        if (sessionCommand != null) {
            if (sessionCommand.getAction() != null) {
                commandName += sessionCommand.getAction().toUpperCase();
            }
        }
        setOriginator(session.getAttributes().getOriginator().toString());
        setCommand(commandName);
        setTarget(stationName);
        data = session.toString(4);
    }

    public void updateStatus() {        
        if (error != null && !error.isEmpty()) {
            status = CLOSED_ERROR;
        }
    }
    
    /**
     * Worked cases without an error: transaction ID "42" with status ON_SERVER, ON_ROUTER or empty
     * stays OPEN. The same ID with any other status, such as DONE, becomes CLOSED. An empty or
     * null ID becomes CLOSED whatever the status.
     */
    public void updateClosedStatus() {
        updateStatus();
        if (status != CLOSED_ERROR) {
            if (    transaction_id == null || 
                    transaction_id.isEmpty() || 
                    (   !transaction_status.isEmpty() && 
                        !transaction_status.equals("ON_SERVER") &&
                        !transaction_status.equals("ON_ROUTER")
                    )
               ) {
                /*
                 * Transaction over
                 */
                status = CLOSED;            
            } else {
                /*
                 * No Error
                 * Transaction ID given
                 * Transaction_status incomplete (ON_SERVER, ON_ROUTER or nothing)
                 */
                status = OPEN;
            }
        }
    }
    
    public String getId() {
        return id;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public int getStatus() {
        return status;
    }
    
    public boolean isOpen() {
        if (status == OPEN) {
            return true;
        }
        return false;
    }
    
    public void setData(String data) {
        this.data = data;
    }
    public String getData() {
        return data;
    }
    
    public void setOriginator(String originator) {
        this.originator = originator;
    }
    public String getOriginator() {
        return originator;
    }
    
    /**
     * Null is stored as an empty string, so updateStatus treats a missing error as no error.
     */
    public void setError(String error) {
        this.error = error != null ? error : "";
    }
    
    public String getError() {
        return error;
    }
    
    public void setCommand(String command) {
        this.command = command;
    }
    
    public void setTarget(String target) {
        this.target_name = target;
    }
    
    public String getTarget() {
        return target_name;
    }
    
    public String getCommand() {
        return command;
    }
    
    public void setErrorDetails(String error_details) {
        this.error_details = error_details;
    }
    
    public String getErrorDetails() {
        return error_details;
    }
    
    public String getTransactionID() {
        return transaction_id;
    }
    
    /**
     * A null status means the server no longer knows the job. The entry then shows "Unknown Job",
     * loses its transaction ID so the view no longer offers to cancel it, and becomes
     * CLOSED_ERROR, which updateClosedStatus leaves in place.
     */
    public void setTransactionStatus(String newStatus) {
        transaction_status = newStatus;
        if (transaction_status == null) {
            /*
             * Unknown job: drop the transaction and mark the entry as failed
             */
            transaction_status = BAD_TRANSACTION;
            transaction_id = "";
            status = CLOSED_ERROR;
        }
        updateClosedStatus();
    }
    
    public String getTransactionStatus() {
        return transaction_status;
    }
    
    @Override
    public String toString() {
        return "{id:"+id+", transaction="+transaction_id+"}";
    }    
    
    /**
     * For example, an open entry with status ON_SERVER prints "open (ON_SERVER)", and an entry
     * with no transaction status prints just "open" or "closed".
     */
    public String getPrintableStatus() {
        String printable = status == OPEN ? "open" : "closed";
        if (    transaction_status != null &&
                !transaction_status.isEmpty()
           ) {
            printable += " ("+transaction_status+")";
        }
        return printable;
    }
    
    /**
     * Returns the command's "image" parameter, or null when the session has no command; the viewer
     * dialog resolves this value to a file through WPServer.
     */
    public String getResourceImage() {
        WpSessionCommand sessionCommand = session.getCommand();
        if (sessionCommand == null) {
            return null;
        }
        return sessionCommand.getParams().get("image");
    }
    
}
