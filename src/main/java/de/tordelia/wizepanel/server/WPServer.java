/*
 * Entry point. With exactly the single argument --nogui, it runs the server headless through the
 * Windows-service launcher on a new thread and registers a shutdown hook that sends that launcher
 * "stop". Otherwise it builds the Swing GUI on the event thread and tells it whether
 * ServerConnection found a running server.
 */
package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.server.winservice.ServiceLauncher;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WPServer {
    private static final Logger logger = LogManager.getLogger(WPServer.class);

	public static void main(String[] args) {
		if(args != null){
			if(args.length == 1 && args[0].equals("--nogui")){
				startLocalServer();
				return;
			}
		}
		start_gui();
	}

	private static void start_gui() {
		SwingUtilities.invokeLater(new Runnable() { public void run() {		
		ServerConnection sc = new ServerConnection(logger);
		final boolean server_is_running = sc.isRunning();

		JFrame frame = new JFrame();	
		new GUI(frame, server_is_running);
				
		// The frame is made visible unless the GUI left it iconified.
		if (frame.getState() != JFrame.ICONIFIED) {
			frame.setVisible(true);
		}
	} } );}
	
	public static void startLocalServer(){
		new Thread(new Runnable() { public void run() {
			Runtime.getRuntime().addShutdownHook(new Thread() {public void run() {
				ServiceLauncher.windowsService(new String[]{"stop"});
			}});
			ServiceLauncher.windowsService(new String[]{"start"});
		} }).start();
	}
}
