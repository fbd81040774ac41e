/*
 * Stores a reply as one text message whose prefix marks its kind: "OK ", "ERR " or "NOTCHANGED ".
 * The setters overwrite the whole message, the predicates test the prefix, and getContent strips
 * it.
 */
package de.tordelia.wizepanel.core.server;

public class ServerReply extends ServerMessage {

	private static final String REPLY_OK = "OK ";
	private static final String REPLY_NOTCHANGED = "NOTCHANGED ";
	private static final String REPLY_ERR = "ERR ";
	
	public ServerReply (String message) {
		super (message);
	}
	
	public ServerReply () {
		super ("");
	}
	
	public void setError (String error_message) {
		setMessage (REPLY_ERR + error_message);
	}
	
	public void setOK (String data) {
		setMessage (REPLY_OK + data);
	}
	
	public void setNotChanged () {
		setMessage (REPLY_NOTCHANGED);
	}
	
	public boolean isError () {
		return getMessage ().startsWith (REPLY_ERR);
	}
	
	public boolean notChanged () {
		return getMessage ().startsWith (REPLY_NOTCHANGED);
	}
	
	/**
	 * Returns the error message, OK content or NOTCHANGED content depending
	 * on the type of the reply.
	 * @return the content of the reply pack
	 */
	public String getContent () {
		// A message that starts with neither ERR nor NOTCHANGED is treated as OK and loses its
		// first three characters. The empty reply from the no-argument constructor therefore
		// throws here.
		if (isError()) {
			return getMessage().substring(REPLY_ERR.length()) ;
		} else if (notChanged()) {
			return getMessage().substring(REPLY_NOTCHANGED.length()) ;
		} else {
			return getMessage().substring(REPLY_OK.length()) ;
		}
	}
	
	public String toLog (WPServerConstants command) {
		// With reply_log off, only the size is logged, e.g. "TEMPLATE_GET +1200 data bytes".
		return command.reply_log ? this.toString() : command.name() + " +" + getMessage ().length() + " data bytes";
	}

}
