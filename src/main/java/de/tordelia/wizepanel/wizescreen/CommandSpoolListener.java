/*
 * Callbacks that CommandSpool makes for each resolved command, received image payload and built
 * reply.
 */
package de.tordelia.wizepanel.wizescreen;

import de.tordelia.wizepanel.prot.comm.ACommCommand;

public interface CommandSpoolListener
{
	void newCommand( ACommCommand command, String received_from_ip );
	void newImage( int panel_id, byte[] header_and_image );
	void newReply( byte[] reply );
}
