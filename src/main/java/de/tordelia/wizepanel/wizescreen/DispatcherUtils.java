/*
 * Helpers that identify this dispatcher and its network. They keep a random id in a file in the
 * config folder and derive a numeric id from it. They also find the first usable local address and
 * build a netmask from a prefix length. The firmware constants go out in replies and
 * announcements.
 */
package de.tordelia.wizepanel.wizescreen;

import de.tordelia.wizepanel.core.WpFileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

public class DispatcherUtils
{
	public static final String FIRMWARE_VERSION = "V2.13";
	public static final String FIRMWARE_VERSION_LONG = FIRMWARE_VERSION + "_EMJ0_AMB0000";
	private static final String DISPATCHER_ID_FILENAME = "gen-id.txt";

	/**
	 * Synchronized so two callers cannot both generate and write different ids. A stored id is
	 * reused only if it has exactly 12 colon-separated parts, and the method returns null if a new
	 * id cannot be written.
	 */
	public static synchronized String dispatcher_id( final File configFolder )
	{
		File id_file = new File(configFolder, DISPATCHER_ID_FILENAME);

		String id = WpFileUtils.readTextFile( id_file );
		if (id != null && id.split(":").length != 12)
			id = null;

		// generate a new id of 12 colon separated hex bytes
		if ( id == null )
		{
			UUID jid = UUID.randomUUID();
			// With the hyphens removed, the random UUID string has 32 hex digits; the loop below
			// uses the first 24 of them.
			String idhex = jid.toString().replaceAll( "[^0-9a-z]", "" );
			id = "";
			for (int i=0; i<12; i++)
				id += idhex.substring(2*i, 2*i+2) + ":";
			// Drops the trailing colon.
			id = id.substring( 0, id.length()-1 );
			if (!WpFileUtils.writeTextToFile( id_file, id ))
				id = null;
		}

		return id;
	}

	/**
	 * Returns -1 when no id is available, else the absolute hash of the id string, so the same
	 * stored id always gives the same number.
	 */
	public static int wizepanel_id( final File configFolder )
	{
		String id = dispatcher_id( configFolder );
		if ( id == null )
			return -1;
		return Math.abs(id.hashCode());
	}

	/**
	 * Returns the first address, in interface order, that is neither loopback nor link-local, or
	 * null if there is none or the lookup fails.
	 */
	public static InetAddress network_address()
	{
		try
		{
			for ( NetworkInterface netint : Collections.list(NetworkInterface.getNetworkInterfaces()) )
			{
				if ( netint.getInterfaceAddresses().size() == 0 )
					continue;

				for (InetAddress adr : Collections.list(netint.getInetAddresses()))
				{
					if ( !adr.isLoopbackAddress() && !adr.isLinkLocalAddress() )
					{
						return adr;
					}
				}
			}
		}
		catch ( Exception e )
		{
		}

		return null;
	}

	public static InetAddress getIPv4LocalNetMask( InetAddress inet, int cidr ) {

		try
		{
			// arithmetic shift fills the prefix bits with ones
			int shift = 0x80000000;
			// For cidr 24 the loop shifts 23 times, giving 0xFFFFFF00, which is 255.255.255.0.
			for (int i=cidr-1; i>0; i--)
				shift >>= 1;
			return InetAddress.getByName(
					Integer.toString((shift >> 24) & 0xFF) + "." +
					Integer.toString((shift >> 16) & 0xFF) + "." +
					Integer.toString((shift >> 8) & 0xFF) + "." +
	                Integer.toString(shift & 0xFF) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return null;
	}
}
