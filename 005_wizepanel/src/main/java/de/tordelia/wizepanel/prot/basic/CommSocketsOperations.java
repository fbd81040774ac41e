package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to provide methods for transmitting packets over TCP and UDP sockets.
 */
public class CommSocketsOperations
{	
	/**
	 * Used only as the socket send-buffer hint in connectSocket; the maxSendBufferSize field is
	 * not applied there.
	 */
	private static final int COMM_SOCKETS_DEFAULT_MAX_SEND_BUFFER_SIZE = 64;

	/**
	 * Size in bytes of each UDP receive buffer; longer datagrams are cut to this length.
	 */
	private static final int COMM_SOCKETS_DEFAULT_MAX_RECV_BUFFER_SIZE = 64;

	/**
	 * In milliseconds; used both as the connect timeout and as the read timeout in receiveMSG.
	 */
	private static final int COMM_SOCKETS_DEFUALT_SO_TIMEOUT_VALUE = 10000;
	
	private int maxSendBufferSize = COMM_SOCKETS_DEFAULT_MAX_SEND_BUFFER_SIZE;

	private int soTimeoutValue = COMM_SOCKETS_DEFUALT_SO_TIMEOUT_VALUE;
	
	private Socket socket;
	
	public CommSocketsOperations()
	{
		socket = null;
	}
	
	/**
	 * Set socket at construction time.
	 * 
	 * @param socket
	 */
	public CommSocketsOperations(final Socket socket)
	{
		this.socket = socket;
	}
	
	/**
	 * Open socket and connect to the given port on the given host.
	 * 
	 * @param address - target IP
	 * @param port - target socket port number
	 *
	 * @return true.
	 * @throws WizePanelExceptions 
	 */
	public boolean connectSocket(final String address,
										 final int port) throws WizePanelExceptions
	{	
		try 
		{
			socket = new Socket();

			/* Keep Nagle's algorithm enabled. */
			socket.setTcpNoDelay(false);
			
			socket.setReuseAddress(true);
			socket.setKeepAlive(false);
			
			/* We don't want to wait until any data is send on close. */
			socket.setSoLinger(false, 0);

			/* Small send buffer. */
			socket.setSendBufferSize(CommSocketsOperations.COMM_SOCKETS_DEFAULT_MAX_SEND_BUFFER_SIZE);
			
			// soTimeoutValue bounds the connect wait; the options above are set before connecting
			// so the send buffer applies to this connection.
			socket.connect(new InetSocketAddress(address,
												 port),
												 soTimeoutValue);
		} 
		catch (UnknownHostException e) 
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_UNKNOWN_HOST_EXCEPTION, e.getMessage());
		} 
		catch (IllegalArgumentException e) 
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_ILLEGAL_ARGUMENT_EXCEPTION, e.getMessage());
		} 
		catch (SocketException e) 
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_SOCKET_EXCEPTION, e.getMessage());
		} 
		catch (IOException e) 
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, e.getMessage());
		}
		
		return true;
	}
	
	/**
	 * Unplug and disconnect socket.
	 * Properly clear fields after cleanup.
	 * 
	 * @return true.
	 * @throws WizePanelExceptions
	 */
	public boolean disconnectSocket() throws WizePanelExceptions
	{
		try
		{
			// Only a connected socket is shut down; any socket is closed and cleared.
			if (socket != null)
			{
				if (socket.isConnected() && socket.isInputShutdown() == false)
					socket.shutdownInput();

				if (socket.isConnected() && socket.isOutputShutdown() == false)
					socket.shutdownOutput();

				if (socket.isClosed() == false)
					socket.close();	
				
				// Clearing the field makes later send or receive calls throw instead of using the
				// closed socket.
				socket = null;
			}
		} 
		catch (IOException e) 
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, e.getMessage());
		}

		return true;
	}
	
	/**
	 * Send one single string over the socket. 
	 * 
	 * @param arg
	 * @throws WizePanelExceptions
	 */
	public void sendMSG(final String arg) throws WizePanelExceptions
	{
		if (socket == null)
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET);
		}
		else
		{
			try
			{
				// PrintWriter does not throw on write errors, so only a getOutputStream failure
				// reaches the catch. The text is encoded with the platform charset and no line end
				// is added.
				final PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()),
													   true);
				pw.write(arg);
				pw.flush();
			}
			catch (IOException eIO)
			{
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, eIO.getMessage());
			}
		}
	}
	
	public void sendMSG(final int[] data) throws WizePanelExceptions
	{
		if (socket == null)
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET);
		}
		else
		{
			final byte[] msgByte = new byte[data.length];
			
			/* Convert the integer array (without sign) to a byte array (with sign) */
			for (int i=0; i<data.length; i++)
			{
				// Only the low 8 bits are kept, e.g. 0x1FF is sent as 0xFF.
				msgByte[i] = (byte) (data[i] & 0xFF);
			}
			
			// Messages over 1024 bytes raise the timeout for later reads and connects to twice
			// the length in milliseconds when that is longer, e.g. 6000 bytes give 12000.
			if (data.length > 1024)
			{
				soTimeoutValue = Math.max(soTimeoutValue, data.length * 2);
			}
			
			try
			{
				socket.getOutputStream().write(msgByte);
			} 
			catch (IOException eIO)
			{
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, eIO.getMessage());
			}
		}
	}
	
	public void sendUrgentMSG(final int[] data) throws WizePanelExceptions
	{
		if (socket == null)
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET);
		}
		else
		{
			// Each byte goes out as its own urgent-data send; on a failure, the bytes before it
			// are already sent.
			for (int i=0; i<data.length; i++)
			{
				try
				{
					socket.sendUrgentData((byte) (data[i] & 0xFF));
				} 
				catch (IOException eIO)
				{
					throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, eIO.getMessage());
				}
			}
		}
	}
	
	/**
	 * Grab the input stream of the socket in any case retrieve
	 * the data. Keep reading as long as the same buffer size and 
	 * don't seem running out of space.
	 * 
	 * @return - integer array, may be null.
	 * @throws WizePanelExceptions 
	 */
	public int[] receiveMSG() throws WizePanelExceptions
	{
		/* Don't attempt do read directly from closed socket. */
		if (socket == null)
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_SEND_TO_CLOSED_SOCKET);
		}

		/* Reading any data returned by the remote side store 
		 * it in a temporary buffer since we don't yet know
		 * how large the receipt is.
		 */
		final int[]  tBuf = new int[65535];
		final byte[] b    = new byte[220];
		int readIn        = 220;
		int readTot       = 0;
		
		
		/* We don't want to wait forever. Therefore setting
		 * the timeout. 
		 */
		try 
		{
			socket.setSoTimeout(soTimeoutValue);
		} 
		catch (SocketException eSo) 
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_UNABLE_TO_SET_SO_TIMEOUT, eSo.getMessage());
		}
		
		/* Until no more data is left or the temporary
		 * buffer gets full.
		 */
		while (readIn == 220 && 
			   readTot < 65535)
		{
			try
			{				
				// The length is clamped so the last read cannot pass the 65535-entry buffer.
				readIn = socket.getInputStream().read(b, 0, Math.min(b.length, tBuf.length - readTot));
			} 
			catch (InterruptedIOException e) 
			{
				if (readTot > 0)
				{
					break;
				}
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_TIMEOUT_OCCURRED_KILLING_CONNECTION, e.getMessage());
			} 
			catch (IOException eI) 
			{
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, eI.getMessage());
			}
			
			/* If there is anything read in, store this temporarily. */
			if (readIn >= 0)
			{				
				for (int t=0; t<readIn; t++)
				{				
					// Bytes are copied signed, so values above 127 are stored as negatives.
					tBuf[readTot+t] = b[t]; 
				}
				
				readTot += readIn;
			}
		}
		
		/* If nothing came in return null. */
		if (readTot == 0)
		{
			return null;
		}
		else
		{
			/* Copy the received data into a buffer of exact size. */
			final int[] ret = new int[readTot];
			System.arraycopy(tBuf,
							 0,
							 ret,
							 0,
							 readTot);

			return ret;
		}
	}
	
	public int[] receiveUdpMSG(final int localUdpPort, final int timeOut)
	{
		final  ByteArrayOutputStream baos       = new ByteArrayOutputStream();
		int    readInCount                      = 0;
		int[] readBuffer                        = null;
		DatagramSocket ds                       = null;
		long   startRcvStamp                    = 0;
		
		try
		{			
			ds = new DatagramSocket(localUdpPort);
			startRcvStamp = System.currentTimeMillis();

			// Each receive waits at most for the time left until timeOut ms have passed.
			while (startRcvStamp+timeOut >= System.currentTimeMillis())
			{
				try
				{
					final DatagramPacket in = new DatagramPacket(new byte[COMM_SOCKETS_DEFAULT_MAX_RECV_BUFFER_SIZE],
																 COMM_SOCKETS_DEFAULT_MAX_RECV_BUFFER_SIZE);
					
					ds.setSoTimeout((int) Math.max(1, startRcvStamp + timeOut - System.currentTimeMillis()));
					ds.receive(in);
					
					// Each datagram is appended in arrival order. Lengths beyond the 64-byte
					// buffer are already cut off.
					if (in.getLength() > 0)
					{
					  	baos.write(in.getData(),
					  			   0,
					  			   in.getLength());
					  	readInCount += in.getLength();
					}
				} 
				catch (IOException e) 
				{
					// A failed receive is logged and the loop goes on until the time runs out.
					e.printStackTrace();
				}
			}
		} catch (SocketException e1) 
		{
			e1.printStackTrace();
		}
		finally
		{
			if (null != ds)
			{
				ds.disconnect();
				ds.close();
			}
		}
		
		// The result is never null: it is empty when nothing arrived or the port could not be
		// bound.
		readBuffer = new int[baos.size()];
		final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		
		for (int t=0; t<readBuffer.length; t++)
		{
			// ByteArrayInputStream.read returns 0..255, so values here are unsigned, unlike
			// receiveMSG.
			readBuffer[t] = bais.read();
		}
		
		return readBuffer;
	}
	
	public List<DatagramPacket> receiveUdpDatagrams(final int localUdpPort, final int timeOut)
	{
		DatagramSocket ds       = null;
		long   startRcvStamp    = 0;
		final  List<DatagramPacket> datagramList = new LinkedList<DatagramPacket>();

		try
		{			
			ds = new DatagramSocket(localUdpPort);
			startRcvStamp = System.currentTimeMillis();

			while (startRcvStamp+timeOut >= System.currentTimeMillis())
			{
				try
				{
					// A new buffer per packet keeps the listed packets from sharing data.
					final DatagramPacket in = new DatagramPacket(new byte[COMM_SOCKETS_DEFAULT_MAX_RECV_BUFFER_SIZE],
																 COMM_SOCKETS_DEFAULT_MAX_RECV_BUFFER_SIZE);
					
					ds.receive(in);
					datagramList.add(in);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		} catch (SocketException e1) 
		{
			e1.printStackTrace();
		}
		finally
		{
			if (null != ds)
			{
				ds.disconnect();
				ds.close();
			}
		}
		
		return datagramList;
	}

	/**
	 * @return the maxSendBufferSize
	 */
	public int getMaxSendBufferSize() {
		return maxSendBufferSize;
	}

	/**
	 * @param maxSendBufferSize the maxSendBufferSize to set
	 */
	public void setMaxSendBufferSize(int maxSendBufferSize) {
		this.maxSendBufferSize = maxSendBufferSize;
	}

	/**
	 * @return the socket
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * @param socket the socket to set
	 */
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * @return the soTimeoutValue
	 */
	public int getSoTimeoutValue() {
		return soTimeoutValue;
	}

	/**
	 * @param soTimeoutValue the soTimeoutValue to set
	 */
	public void setSoTimeoutValue(int soTimeoutValue) {
		this.soTimeoutValue = soTimeoutValue;
	}
}
