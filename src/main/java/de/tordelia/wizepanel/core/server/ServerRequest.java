/*
 * Holds a command, a numeric hash and a data string, built either from fields or by parsing a text
 * line. toString writes the same space-separated form that the line constructor reads.
 */
package de.tordelia.wizepanel.core.server;

public class ServerRequest {

	private final WPServerConstants cmd;

	private final long hash;

	private final String data;

	public ServerRequest(String line) throws Exception {
		// Limit 3 keeps spaces inside data: "TEMPLATE_GET 7 a b" gives data "a b". "STATUS 7" has
		// only two parts and is rejected, while "STATUS 7 " gives empty data.
		String[] arg = line.split (" ", 3);
		if (arg != null && arg.length == 3) {
			// An unknown command name throws from valueOf, and a non-numeric hash throws from
			// parseLong.
			cmd = WPServerConstants.valueOf (arg[0]);
			hash = Long.parseLong (arg[1]);
			data = arg[2];
		} else {
			throw new Exception ("Wrong number of arguments!");
		}
	}

	public ServerRequest(WPServerConstants request, long hash, String data) {
		cmd = request;
		this.hash = hash;
		this.data = data;
	}

	public WPServerConstants getCommand () {
		return cmd;
	}

	public long getHash () {
		return hash;
	}

	public String getData () {
		return data;
	}

	@Override
	public String toString () {
		return cmd.name () + " " + hash + " " + data;
	}

	public String toLog() {
		return cmd.request_log ? this.toString() : cmd.name () + " " + hash + " +" + data.length() + " data bytes";
	}
}
