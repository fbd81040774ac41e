/*
 * Wraps one TCP socket to a panel, with a separate UDP listener helper. The socket comes from
 * `connectSocket` or the constructor, and must exist before `sendMSG`, `sendUrgentMSG` or
 * `receiveMSG`; otherwise they throw SEND_TO_CLOSED_SOCKET. `receiveMSG` rebuilds packets from
 * streamed bytes and drops those that answer another command. `disconnectSocket` shuts down both
 * directions and forgets the socket. Java exceptions are mapped to `WizePanelExceptions` codes.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.prot.comm.ACommCommand;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommSocketsOperations {

	private static final Logger m_logger = LogManager.getLogger(CommSocketsOperations.class);

	private static final int COMM_SOCKETS_DEFAULT_MAX_SEND_BUFFER_SIZE = 64;
	private static final int COMM_SOCKETS_DEFAULT_MAX_RECV_BUFFER_SIZE = 64;

	/*
	 * object data
	 */
	private int soTimeoutValue = 10000;
	private Socket socket = null;

	public CommSocketsOperations() {
		this.socket = null;
	}

	public CommSocketsOperations(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Creates a new socket on each call and replaces any held one. The method returns true or
	 * throws, so a false result never occurs here.
	 */
	public boolean connectSocket(String strWizePanelIP, int iWizePanelPort) throws WizePanelExceptions {

		boolean reuse = true;
		boolean keepAlive = false;
		boolean noDelay = false;
		boolean timeWaitPeriod = false;

		try {

			socket = new Socket();

			socket.setTcpNoDelay(noDelay);

			socket.setReuseAddress(reuse);
			socket.setKeepAlive(keepAlive);
			// Linger is off, so `close` returns without waiting for unsent data.
			socket.setSoLinger(timeWaitPeriod, 0);
			socket.setSendBufferSize(COMM_SOCKETS_DEFAULT_MAX_SEND_BUFFER_SIZE);

			SocketAddress remoteAddress = new InetSocketAddress(strWizePanelIP, iWizePanelPort);

			// The connect timeout is `soTimeoutValue`: 10 s by default, or the larger value an
			// earlier large `sendMSG` set.
			socket.connect(remoteAddress, soTimeoutValue);
			return true;

		} catch (UnknownHostException e) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_UNKNOWN_HOST_EXCEPTION,
					e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_ILLEGAL_ARGUMENT_EXCEPTION,
					e.getMessage());
		} catch (SocketException e) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_SOCKET_EXCEPTION,
					e.getMessage());
		} catch (IOException e) {
			// Reached only by I/O errors not matched by the more specific catches above.
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
					e.getMessage());
		}
	}

	/**
	 * Returns true without doing anything when there is no socket or it never connected.
	 */
	public boolean disconnectSocket() throws WizePanelExceptions {
		try {
			if (socket == null || !socket.isConnected())
				return true;

			if (!socket.isInputShutdown()) {
				socket.shutdownInput();
			}

			if (!socket.isOutputShutdown()) {
				socket.shutdownOutput();
			}

			if (!socket.isClosed()) {
				socket.close();
			}

			// Dropping the reference makes later sends and receives fail with
			// SEND_TO_CLOSED_SOCKET.
			socket = null;

			return true;

		}
		catch (IOException e) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
					e.getMessage());
		}
	}

	/**
	 * Writes the packet's raw bytes in one call; no reply is read here.
	 */
	public void sendMSG(CommPacket packet) throws WizePanelExceptions {
		if(socket == null)
		{
			throw new WizePanelExceptions(ErrorCodes.WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET);
		}
		// Packets over 1024 bytes raise the timeout to two milliseconds per byte, for example 2000
		// bytes give 4000 ms. The new value stays for later receives without a command and for
		// reconnects on this object.
		if (packet.length() > 1024) {
			soTimeoutValue = packet.length()*2;	
		}
		try {
			socket.getOutputStream().write(packet.raw());
		} catch (IOException e) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
					e.getMessage());
		}
	}

	/**
	 * Sends each byte as TCP urgent data, one call per byte; the first failure stops the rest.
	 */
	public void sendUrgentMSG(byte[] data) throws WizePanelExceptions {
		if(socket == null)
		{
			throw new WizePanelExceptions(ErrorCodes.WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET);
		}
		int pos = 0;
		while (pos < data.length) {
			try {
				socket.sendUrgentData(data[pos]);
				pos++;
			} catch (IOException e) {
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
						e.getMessage());
			}
		}
	}

	/**
	 * Reads chunks of up to 220 bytes into a buffer until a full packet for `cmd` parses, or any
	 * packet when `cmd` is null. Returns null if the peer closes the stream or the buffer fills.
	 */
	public CommPacket receiveMSG(ACommCommand cmd) throws WizePanelExceptions {
		if(socket == null)
		{
			throw new WizePanelExceptions(ErrorCodes.WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET);
		}

		byte[] lineBuffer = new byte[65535];

		byte[] tmp = new byte[220];

		CommPacket packet;
		int received = 0;
		int bufpos = 0;

		int tmpread;

		packet = new CommPacket();

		while (bufpos < lineBuffer.length) {
			try {
				// The per-read timeout is set before every read: the command's own
				// `readTimeout()`, or `soTimeoutValue` when no command is given.
				socket.setSoTimeout(cmd == null ? soTimeoutValue : cmd.readTimeout());
				tmpread = socket.getInputStream().read(tmp);
			} catch (InterruptedIOException e) {
				throw new WizePanelExceptions(
						WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_TIMEOUT_OCCURRED_KILLING_CONNECTION,
						e.getMessage());
			} catch (IOException e) {
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
						e.getMessage());
			}

			// End of stream gives null; `CommProtocol.parseResponse` reports this as NO_RESPONSE.
			if (tmpread == -1) {
				return null;
			}

			// Appends the new chunk after the bytes still waiting to be parsed.
			for (int cnt = 0; cnt < tmpread; cnt++) {

				lineBuffer[bufpos + cnt] = tmp[cnt];
			}
			received += tmpread;
			bufpos += tmpread;

			// while we have received bytes to parse for packet 
			while (received != 0 && packet.parse(lineBuffer, received)) {
				// if the command in parameter is null or command is for current command
				// return for parsing in CommProtocol
				if (cmd == null || packet.commandHeader().getCommandId() == cmd.getId())
					return packet;
				// not expected command - restart search for packet except this packet
				m_logger.debug("UNEXPECTED COMMAND ID (expected: " + cmd.getId() + " received: "
						+ packet.commandHeader().getCommandId() + ")" + packet.toHex());
				// Drops the unwanted packet from the front. For example 30 buffered bytes holding
				// a 12-byte foreign packet leave 18 bytes, which are moved to index 0 and parsed
				// again.
				received -= packet.length();
				bufpos -= packet.length();
				System.arraycopy(lineBuffer, packet.length(), lineBuffer, 0, received);
			}
		}
		// Reached only when the 65535-byte buffer is full without a matching packet.
		return null;
	}
	
	/**
	 * Binds a fresh UDP socket on `port` and collects every datagram that arrives within
	 * `waitTime` ms. A binding failure throws `SocketException`; otherwise a list, possibly empty,
	 * is returned.
	 */
	public List<DatagramPacket> receiveUdpDatagrams(int port, int waitTime) throws SocketException{
		List<DatagramPacket> received = new LinkedList<DatagramPacket>();
		try(DatagramSocket socket = new DatagramSocket(port);){
			long startTime = System.currentTimeMillis();
			// Each receive blocks for up to 1 s, so the call can run about a second longer than
			// `waitTime`.
			while(startTime+waitTime>=System.currentTimeMillis()) {
				
				try {
					// Each datagram gets a 64-byte buffer; bytes beyond that are cut off by
					// `DatagramSocket`.
					byte[] data = new byte[COMM_SOCKETS_DEFAULT_MAX_RECV_BUFFER_SIZE];
					DatagramPacket dp = new DatagramPacket(data, data.length);
					socket.setSoTimeout(1000);
					socket.receive(dp);
					received.add(dp);
				}
				catch(Exception e) {
					// timeouts are expected; keep listening until waitTime is over
				}
			}
		}
		return received;
	}
 
}
