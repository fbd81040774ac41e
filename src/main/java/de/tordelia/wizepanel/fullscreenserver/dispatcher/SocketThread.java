package de.tordelia.wizepanel.fullscreenserver.dispatcher;

import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.wizescreen.CommandSpool;

import java.net.Socket;

public class SocketThread extends Thread
{
	private final Socket socket;
	private final CommandSpool cmd_spool;

	public SocketThread(Socket s, CommandSpool cmd_spool)
	{
		socket = s;
		this.cmd_spool = cmd_spool;
	}

	/**
	 * Params: - none Return: - none
	 * 
	 * Receive command packet from socket, pass it to the command spool and send the reply.
	 */
	public void run()
	{
		try
		{
			CommSocketsOperations op = new CommSocketsOperations(socket);
			// Exactly one request and one reply per connection, then the socket is closed.
			CommPacket packet = op.receiveMSG(null);
			// invoke method according to the transmitted data
			CommPacket response = cmd_spool.addPacket(packet, 
					socket.getRemoteSocketAddress().toString());
			op.sendMSG(response);
			socket.close();
		}
		catch (Exception e)
		{
			// A failure ends only this connection's thread.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * interrupt the current thread
	 */
	public void kill()
	{
		interrupt();
	}
}
