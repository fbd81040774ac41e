/*
 * Accepts TCP connections and serves each one on its own SocketThread. All threads share one
 * CommandSpool that knows the display ids of the first configured router. Received images are
 * written to temporary files and shown on the Swing event thread. kill() stops the accept loop by
 * closing the server socket, then interrupts all tracked connection threads.
 */
package de.tordelia.wizepanel.fullscreenserver.dispatcher;

import de.tordelia.wizepanel.fullscreenserver.gui.FullScreenServer;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.wizescreen.CommandSpool;
import de.tordelia.wizepanel.wizescreen.CommandSpoolListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TCPThread extends Thread
{
	private final static Logger logger = LogManager.getLogger(TCPThread.class);
	private final ServerSocket server;
	/**
	 * Shared by the accept loop and kill(), so every access synchronises on this list.
	 */
	private List<SocketThread> running_threads = new LinkedList<SocketThread>();
	/**
	 * Volatile so the accept loop sees the value written by kill() on another thread.
	 */
	private volatile boolean is_running = true;
	private final CommandSpool cmd_spool;

	/**
	 * Params: - <int> port: port to listen at
	 * 
	 * Creates server and binds at the given port
	 **/
	public TCPThread(int port) throws IOException
	{
		// Binding fails with an IOException, for example when the port is already in use, and that
		// exception propagates out of the constructor.
		server = new ServerSocket(port);
		logger.info(MessageFormat.format("Created dispatcher server on port {0}", port));
		
		// listener for the command spool: shows received images
		CommandSpoolListener cmd_listener = new CommandSpoolListener() {

			@Override
			public void newImage(final int wpId, byte[] imdata) {
				try {
					// Each image gets its own temp file, deleted at JVM exit, so a later image
					// cannot overwrite one not yet displayed.
					File path = File.createTempFile("image", ".png");
					path.deleteOnExit();
					
					try (FileOutputStream fout = new FileOutputStream(path)) {
						fout.write(imdata);
						fout.close();
					}

					// The file is fully written before the display task is queued, and the UI
					// update runs on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							System.out.println("New image for target: " + wpId);
							FullScreenServer.app.showImage(path.getAbsolutePath(), wpId, true);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}

			@Override
			public void newCommand(final ACommCommand command, String ip) {
				System.out.println("New command [" + ip + "]: " + command.getCommandName());
			}

			@Override
			public void newReply(byte[] resp) {

			}
		};
		// Takes the first router; Config always registers exactly one screen, so this is its
		// version. The display set is a copy taken now, so targets added later are not passed to
		// the spool.
		final String defaultRouterSource = FullScreenServer.app.config().routers().iterator().next();
		Set<Integer> displays = FullScreenServer.app.config().targets(defaultRouterSource);
		this.cmd_spool = new CommandSpool(displays, cmd_listener);
	}

	/**
	 * Params: - none Return: - none
	 * 
	 * Running the server and accepting new connections.
	 */
	public void run()
	{
		Socket newSocket = null;
		try
		{
			while (is_running)
			{
				try
				{
					// accept blocks. Once kill() closes the socket, accept throws, the error is
					// logged, and the loop exits because is_running is already false.
					newSocket = server.accept();
				}
				catch (IOException e)
				{
					logger.error(e.getMessage());
					continue;

				}
				SocketThread newSocketThread = new SocketThread(newSocket, cmd_spool);
				synchronized (running_threads) {
				running_threads.add(newSocketThread);
				newSocketThread.start();
				
				// remove terminated threads
				for (Iterator<SocketThread> iterator = running_threads.iterator(); iterator.hasNext();) {
					SocketThread sockThread = iterator.next();
					if (!sockThread.isAlive()) {
						iterator.remove();
					}
				}
				}
			}
		}
		finally
		{
			if (server != null)
			{
				try
				{
					server.close();
				}
				catch (IOException e)
				{
					;
				}
			}
		}
	}

	/**
	 * stop the TCP thread and all running substhreads
	 */
	public void kill()
	{
		// The flag is cleared before the socket is closed, so the resulting accept failure ends
		// the loop instead of retrying.
		is_running = false;
		try
		{
			server.close();
		}
		catch (IOException e)
		{
			logger.error(e.getMessage());
		}
		synchronized (running_threads) {
		for (SocketThread thread : running_threads) {
			// Interrupts every connection thread still tracked.
			thread.kill();
		}
		}
		interrupt();
	}
}
