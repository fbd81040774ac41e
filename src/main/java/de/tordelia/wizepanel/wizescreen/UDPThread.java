/*
 * Repeatedly broadcasts a UDP announcement of this dispatcher's address, port, netmask, gateway,
 * MAC, id and firmware version, packed as the first packet of a get-dispatchers command. run loops
 * until kill clears the flag. Each round builds the announcement with create_info_packet and sends
 * it with send_datagram, and any failure only skips that round. The destination is either a host
 * resolved by a fixed name or a broadcast address derived from the bound address.
 */
package de.tordelia.wizepanel.wizescreen;

import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetDispatchers;
import de.tordelia.wizepanel.prot.comm.types.UDPInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class UDPThread extends Thread
{
	private boolean is_running = true;
	private final int port;
	private final String dispatcher_id;
	private InetAddress inet_addr;
	private final boolean sendToName;

	/**
	 * An unresolvable bind address falls back to the first non-loopback, non-link-local address.
	 * The port is both the destination port and the one announced.
	 */
	public UDPThread( String dispatcher_id, String bind_ip_address, final int destination_port, boolean sendToName )
	{
		this.port = destination_port;
		this.dispatcher_id = dispatcher_id;

		try
		{
			inet_addr = InetAddress.getByName( bind_ip_address );
		}
		catch ( UnknownHostException e )
		{
			inet_addr = DispatcherUtils.network_address();
		}

		this.sendToName = sendToName;
	}

	@Override
	public void run()
	{
		// announce this dispatcher every 10 seconds
		while ( is_running )
		{
			// Exceptions are swallowed so one failed round does not end the thread.
			try
			{
				byte[] content = create_info_packet();
				if ( content != null )
					send_datagram( content );
			}
			catch ( Exception e )
			{
			}
			try
			{
				// A failed attempt waits too. The interrupt from kill() ends the wait early so
				// the flag is read again.
				Thread.sleep( 10000 );
			}
			catch ( Exception e )
			{
			}
		}
	}

	public void kill()
	{
		is_running = false;
		this.interrupt();
	}

	/**
	 * Picks the destination in one of three ways: a host looked up by a fixed name, the first
	 * broadcast address of the interface owning the bound address, or the limited broadcast
	 * address when bound to loopback. If no broadcast address is found, the message is dropped
	 * silently.
	 */
	private void send_datagram( byte[] msg ) throws Exception
	{
		InetAddress boadcast_address = null;

		if ( sendToName )
		{
			boadcast_address = InetAddress.getByName( "wizepanelserver" );
		}
		else
		{
			if ( !inet_addr.isLoopbackAddress() )
			{
				NetworkInterface dhcpdev = NetworkInterface.getByInetAddress( inet_addr );
				for ( InterfaceAddress addr : dhcpdev.getInterfaceAddresses() )
				{
					InetAddress broadcast = addr.getBroadcast();
					if ( broadcast == null ) 
						continue;
					boadcast_address = broadcast;
					break;
				}
			}
			else
			{
				boadcast_address = InetAddress.getByName("255.255.255.255");
			}
		}

		if ( boadcast_address == null )
			return;

		DatagramPacket packet = new DatagramPacket( msg, msg.length, boadcast_address, port );
		DatagramSocket socket = null;
		try
		{
			// A fresh unbound socket per send, closed in finally even when send throws.
			socket = new DatagramSocket();
			socket.send( packet );
		}
		finally
		{
			if ( socket != null )
				socket.close();
		}
	}

	private byte[] create_info_packet() throws Exception
	{
		// Defaults used when the interface or its hardware address cannot be found; the gateway is
		// always sent as 0.0.0.0.
		String mac_address = "00:00:00:00:00:00";
		String netmask = "255.255.255.0";
		String gateway = "0.0.0.0";

		if ( inet_addr != null )
		{
			NetworkInterface dhcpdev = NetworkInterface.getByInetAddress( inet_addr );
			if ( dhcpdev != null )
			{
				byte[] mac = dhcpdev.getHardwareAddress();
				// Only 6-byte hardware addresses are formatted, as lowercase hex pairs joined by
				// colons, such as 00:1a:2b:3c:4d:5e.
				if ( mac != null && mac.length == 6 )
				{
					mac_address = "";
					for ( int i=0; i<mac.length; i++ )
					{
						mac_address += String.format("%02x", mac[i]);
						if ( i != mac.length-1 )
							mac_address +=":";
					}
				}

				// The prefix length comes from the bound address, else from the interface's first one.
				short prefix = dhcpdev.getInterfaceAddresses().get(0).getNetworkPrefixLength();
				for ( InterfaceAddress addr : dhcpdev.getInterfaceAddresses() )
					if ( addr.getAddress().equals( inet_addr ) )
						prefix = addr.getNetworkPrefixLength();
				InetAddress netm = DispatcherUtils.getIPv4LocalNetMask( inet_addr, prefix );
				if ( netm != null )
					netmask = netm.getHostAddress();
			}
		}

		final UDPInfo content = new UDPInfo(
				inet_addr.getHostAddress(),
				port,
				netmask,
				gateway,
				mac_address,
				dispatcher_id,
				DispatcherUtils.FIRMWARE_VERSION );

		// Only the first packet built is sent; its raw bytes form the datagram.
		final CommPacket packet = new CommCmSysGetDispatchers( content ).buildPackets( false ).get(0);
		return packet.raw();
	}

	public InetAddress getInet_addr()
	{
		return inet_addr;
	}
}
