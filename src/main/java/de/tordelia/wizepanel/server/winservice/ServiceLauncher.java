/*
 * Runs the server services as a Windows service. One static instance is driven by windowsService:
 * a start command starts the services and then blocks the calling thread, and a stop command stops
 * them and releases that thread through a flag and a notify. Log messages go to standard output.
 */
package de.tordelia.wizepanel.server.winservice;

import de.tordelia.wizepanel.server.ILauncherLog;
import de.tordelia.wizepanel.server.Services;

public class ServiceLauncher implements ILauncherLog {
	public static final String CMD_START = "start";
	public static final String CMD_STOP = "stop";

	private static ServiceLauncher serviceInstance = new ServiceLauncher();

	private final Services launcher;

	private volatile boolean stopped = false;

	private ServiceLauncher() {
		launcher = new Services(this);		
	}

	/**
	 * Entry point when running as windows service; the first argument
	 * selects start or stop.
	 * 
	 * @param args
	 */
	public static void windowsService(String args[]) {
		System.out.println("\n\n++++++++++++++++++++++++++++++++++++++++++++++");
		System.out.println(">>>>");
		if (args != null) {
			for (String arg : args) {
				System.out.println("arg: " + arg);
			}
		}
		System.out.println("<<<<");
		
		// With no arguments the command defaults to start, and any first argument other than
		// "start" is treated as stop.
		String cmd = CMD_START;
		if (args != null && args.length > 0) {
			cmd = args[0];
		}
		if (cmd.equals(CMD_START)) {
			System.out.println("START");
			System.out.flush();
					
			try {
				serviceInstance.start();
			} catch (Exception e) {
				System.out.println("OHOHOH");
				e.printStackTrace();
			}

		} else {
			System.out.println("STOP");
			serviceInstance.stop();
		}
	}

	public void start() {
		// If the services fail to start, start() returns at once and does not block.
		if (!launcher.start()) {
			return;
		}

		synchronized (this) {
			while (!stopped) {
				try {
					// The wait lasts at most one minute, so the loop checks stopped again even
					// without a notify; interrupts do not end the loop.
					wait(1000 * 60);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public void stop() {
		// shut down the services
		launcher.stop(true);

		// wake up the waiting start()
		synchronized (this) {
			// The flag is set inside the same monitor as the wait loop, so start() cannot miss the
			// notifyAll.
			stopped = true;
			notifyAll();
		}
	}

	@Override
	public void log(String msg) {
		System.out.println(msg);
	}
}
