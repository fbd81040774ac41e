/*
 * Accepts TCP connections on a given port and hands each socket to its own SocketThread, all of
 * which share one CommandSpool built in the constructor. That spool covers the targets of the
 * first configured router, and its listener writes incoming image bytes to a temporary PNG and
 * shows it through FullScreenServer.app on the Swing thread. run() accepts connections until
 * kill() clears the flag, then closes the listening socket. kill() may be called from another
 * thread; the handler list is shared between both methods under its own lock.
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

public class TCPThread extends Thread {
    
    private final static Logger logger = LogManager.getLogger(TCPThread.class);

    private final ServerSocket server;
    /**
     * Guarded by its own monitor, which both run() and kill() lock, so kill() never iterates while
     * run() adds or removes.
     */
    private List<SocketThread> running_threads = new LinkedList<SocketThread>();
    
    /**
     * Volatile so that a kill() on another thread is seen by the accept loop.
     */
    private volatile boolean is_running = true;

    private final CommandSpool cmd_spool;
    
    public TCPThread(int port) throws IOException {
        
        // Binding happens here, so a port already in use makes the constructor throw IOException.
        server = new ServerSocket(port);
        
        logger.info(MessageFormat.format("Created dispatcher server on port {0}", port));

        final CommandSpoolListener listener = new CommandSpoolListener() {
            @Override
            public void newImage(final int wpid, byte[] image_data) {                                
                // When a new image is sent on the command spool, 
                // show it immediately 
                try {
                    final File temp_image_file = File.createTempFile("image", ".png");
                    // The file must survive until the queued Swing task reads its path, so it is
                    // only removed when the JVM exits.
                    temp_image_file.deleteOnExit();
                    
                    try (FileOutputStream out = new FileOutputStream(temp_image_file)) {
                        out.write(image_data);
                    }
                    
                    // Display work is queued onto the Swing event thread; wpid and the file are
                    // final so the task can capture them.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("New image for target: " + wpid);
                            FullScreenServer.app.showImage(temp_image_file.getAbsolutePath(), wpid, true);                        
                        }          
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void newCommand(ACommCommand cmd, String to) {
                System.out.println("New command [" + to + "]: " + cmd.getCommandName());
            }

            @Override
            public void newReply(byte[] reply_data) {
                 
            }
        };
        
        // Only the first router is used; with no routers configured, next() throws
        // NoSuchElementException and construction fails.
        String router = FullScreenServer.app.config().routers().iterator().next();
        Set<String> addresses = FullScreenServer.app.config().targets(router);
        
        // Create the command spool
        cmd_spool = new CommandSpool(addresses, listener);
    }
    
    public void run() {
        try { 
            while (is_running) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    // After kill() closes the socket, accept() throws and this continue returns to
                    // the flag check, which is now false and ends the loop.
                    continue;
                }
                SocketThread thread = new SocketThread(socket, cmd_spool);
                synchronized (running_threads) {
                    running_threads.add(thread);
                    thread.start();
                    
                    // Check if some threads just finished
                    // and remove them from the list of running threads
                    Iterator<SocketThread> it = running_threads.iterator();
                    while (it.hasNext()) {
                        SocketThread other = it.next();
                        if (!other.isAlive()) {
                            it.remove();
                        }
                    }
                }
            }
        } finally {
            if (server != null) {
                try {
                    // Runs in finally so the port is released even if the loop exits through an
                    // unchecked exception.
                    server.close();
                } catch (IOException e) {
                    // Nothing to do here
                }
            }
        }
    }
    
    /**
     * The accept loop checks the flag only between connections. The handlers are told to stop
     * first, then the listening socket is closed to end a pending accept and this thread is
     * interrupted.
     */
    public void kill() {
        is_running = false;
        synchronized (running_threads) {
            for (SocketThread thread : running_threads) {
                thread.kill();
            }
        }
        try {
            server.close();
        } catch (IOException e) {
            // Nothing to do here
        }
        interrupt();
    }
}
