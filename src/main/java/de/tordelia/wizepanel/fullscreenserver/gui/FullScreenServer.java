/*
 * Runs a licensed full-screen display. main checks for a license, parses the command line into a
 * screen configuration, starts a web server thread, builds the window, starts a dispatcher thread
 * and opens the window. The window shows the configured screen panel above a help label. It first
 * re-shows images cached under cache/ from earlier runs, then reacts to keys for full screen,
 * window mode, zoom, debug and quit. showImage is the entry for new images: it hands the file to
 * the screen, can play a sound on its own thread, and can move the file into the cache. The static
 * app field lets other code, such as the image endpoint, reach the window. The full-screen flag
 * lives in user Preferences: the constructor writes it and open() reads it.
 */
package de.tordelia.wizepanel.fullscreenserver.gui;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.fullscreenserver.config.Config;
import de.tordelia.wizepanel.fullscreenserver.config.FreeScreen;
import de.tordelia.wizepanel.fullscreenserver.config.ScreenConfig;
import de.tordelia.wizepanel.fullscreenserver.dispatcher.DispatcherServer;
import de.tordelia.wizepanel.fullscreenserver.rest.MyServer;
import de.tordelia.wizepanel.wizescreen.DispatcherUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FullScreenServer extends JFrame {

	private static final long serialVersionUID = 1L;
	
	private static final String APP_TITLE = "WizeScreen";
	private static final String PREFS_FULLSCREEN = "prefs.fullscreen";
	private static final String OPT_FULLSCREEN = "full";
	private static final String OPT_BACKGROUND = "background";
	private static final String OPT_WPID = "wpid";
	private static final String OPT_CONFIG = "config";
	private static final String OPT_PORT= "port";
	private static final String OPT_DEBUG = "debug";
	private static final String OPT_ZOOM = "zoom";
	private static final String OPT_SOUND = "sound";
	private static final String OPT_UNICAST = "udpuni";
	private static final String OPT_IPADDR = "ipaddr";
	
	/**
	 * Set by the constructor to the most recently built window; it stays null until a window is
	 * constructed, so static users must run after main has built it.
	 */
	public static FullScreenServer app = null;

    /**
     * Per-user preference node for this package; only the full-screen flag under PREFS_FULLSCREEN
     * is stored here.
     */
    private final Preferences m_prefs = 
		Preferences.userNodeForPackage(FullScreenServer.class);
	
	private final GraphicsDevice screen;
	
	private final JLabel m_help;
	
	private final Config m_config;
	
	private final String sound_filename;
	
    public FullScreenServer(GraphicsDevice screen, int port, boolean fullScreen, String sound_filename,
 ScreenConfig config) {
        
    	// Builds the frame on the given device's default configuration so it appears on that
    	// screen.
    	super(screen.getDefaultConfiguration());
    	
    	this.screen = screen;
    	
    	app = this;
    	
        m_config = new Config(config);
        
        this.sound_filename = sound_filename;
		
        setTitle(APP_TITLE);
        
		// Closing the window exits the application
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		setMinimumSize(new Dimension(320, 240));
		
		// The command-line flag overwrites the stored preference on every start, so open() uses
		// this value and not the one quit() saved in the previous run.
		if (fullScreen) {
			m_prefs.putBoolean(PREFS_FULLSCREEN, true);
		} else {
			m_prefs.putBoolean(PREFS_FULLSCREEN, false);
		}
		
		// ACT ON KEYSTROKES
		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only Escape, Q, F, Z and D are acted on; any other key goes straight to the
				// adapter's empty handler.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					FullScreenServer.this.leaveFullScreen();
				} else 
				if (e.getKeyCode() == KeyEvent.VK_Q) {
					FullScreenServer.this.quit();
				} else 
				if (e.getKeyCode() == KeyEvent.VK_F) {
					FullScreenServer.this.goFullScreen(true);
				} else
				if (e.getKeyCode() == KeyEvent.VK_Z) {
					FullScreenServer.this.toggleAutoScale();
				} else 
				if (e.getKeyCode() == KeyEvent.VK_D) {
					FullScreenServer.this.toggleDebug();
				}
				super.keyPressed(e);
			}
		});
		
        // HANDLE CLOSING
		addWindowListener(new WindowAdapter() { 
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing routes through quit() so the full-screen state is stored before the JVM
				// exits.
				FullScreenServer.this.quit();
				super.windowClosed(e);
			}
		});
        
		// INITIALIZE HELP
		m_help = new JLabel("f:fullscreen esc:window z:zoom q:quit");		
		
		// ADD COMPONENTS
		setLayout(new BorderLayout());
		// The screen panel fills the center and the help label sits below it, where goFullScreen
		// hides or shows it.
		add(m_config.getScreen().getPanel(), BorderLayout.CENTER);
		add(m_help, BorderLayout.SOUTH);
		
		// restore images from previous runs
		for (String router : m_config.routers()) {
			// For every target id of every router, a cache/<id>.png left by an earlier run is
			// shown again. cache is false here because copying the file onto itself and then
			// deleting it would destroy the cached image.
			for (Integer id : m_config.targets(router)) {
				
				// A relative path, so the cache directory resolves against the working directory.
				File file = new File("cache/"+id+".png");
				
				if (file.exists()) {
					showImage(file.getAbsolutePath(), id, false);
				}
			}
		}

	}
	
	/**
	 * Shows the file under the given id, plays the configured sound if one was given, and with
	 * cache set copies the file into the cache and deletes the original. For example,
	 * showImage("/tmp/x.png", 7, true) leaves the image only at cache/7.png. If the copy or delete
	 * fails, the IOException is printed and the original may remain.
	 */
	public void showImage(String fileName, int wpid, boolean cache) {
		m_config.getScreen().showImage(fileName, wpid);
		
		if (sound_filename != null) {
			playSound(sound_filename);
		}
		
		if (cache) {
			try {
				WpFileUtils.copyFile(new File(fileName), new File("cache/"+wpid+".png"));
				WpFileUtils.deleteFile(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns silently when the file does not exist; otherwise plays on a new thread so the caller
	 * is not blocked for the length of the sound.
	 */
	public void playSound(String fileName) {
		final File wave = new File(fileName);
		
		if (!wave.exists()) { return; }

    	Thread sound_thread = new Thread(new Runnable() {
    		@Override
    		public void run() {
		        try
		        {
		            final Clip clip = AudioSystem.getClip();
		            
		            // Closes the clip once playback stops, so each call releases its audio line
		            // when it finishes.
		            clip.addLineListener(new LineListener() {
		            	@Override
		            	public void update(LineEvent event) {
		            		if (event.getType() == LineEvent.Type.STOP) {
		            			clip.close();
		            		}
		            	}
		            });
		            // The stream can be closed right after open because a Clip loads the audio
		            // data into memory before it plays.
		            try (AudioInputStream stream = AudioSystem.getAudioInputStream(wave)) {
		            	clip.open(stream);
		            }
		            clip.start();
		        }
		        catch (Exception exc)
		        {
		            // Any failure, such as an unsupported format or no available line, prints only
		            // the exception's class name.
		            System.err.println(exc.getClass().toString());
		        }
    		}
	    });

    	sound_thread.start();
    }

	
	public Config config() {
		return m_config;
	}
	
	public void goFullScreen(boolean mode) {
		
		// A request for full screen falls back to windowed mode when the device reports no
		// full-screen support, so goFullScreen(true) then acts like leaveFullScreen().
		mode = mode && screen.isFullScreenSupported();
		// Decoration can only be changed while the frame is not displayable
		if (!isDisplayable()) {
			// Only the first call from open(), made before the frame is first shown, can set the
			// decoration. Later toggles through F or Escape keep whatever decoration was chosen
			// then.
			setUndecorated(mode);
			setResizable(!mode);
		}
		// Hide help when in full screen
		if (!mode) {
			m_help.setVisible(true);
		} else {
			m_help.setVisible(false);
		}
		// Stay on top while in full screen
		setAlwaysOnTop(mode);
		
		// Full screen sets the bounds to the toolkit's screen size at the origin; windowed mode
		// packs to the preferred size, which stays at least 320x240 because of the minimum size.
		if (mode) {
			// Goto full screen
			setBounds(new Rectangle(
				Toolkit.getDefaultToolkit().getScreenSize()));
		} else {
			// Leave full screen
			pack();
		}
		setVisible(true);
	}
	
	public void leaveFullScreen() {
		goFullScreen(false);
	}
	
	public void toggleAutoScale() {
		m_config.getScreen().toggleAutoScale();
	}
	
	public void toggleDebug() {
		m_config.getScreen().toggleDebug();
	}
	
	/**
	 * Stores whether the device currently holds a full-screen window, then disposes the frame and
	 * exits with status 0.
	 */
	private void quit() {
		
		System.out.println("Saving settings...");
		
		// Save settings (basic)
		
		System.err.println("FullScreenServer#quit() saving ZOOM disabled.");
		
		m_prefs.putBoolean(PREFS_FULLSCREEN, screen.getFullScreenWindow() != null);
		
		// Cleanup
		dispose();
		// Exit 
		System.exit(0);
	}

	public void open() {
    	// Defaults to true when no value is stored, but the constructor always writes one first.
    	boolean fullscreen = 
    		m_prefs.getBoolean(PREFS_FULLSCREEN, true);

    	goFullScreen(fullscreen);
    }
    
    public static void main(String[] argv) throws Exception {
    	
    	// Without a valid license, main exits with status 1 before any server thread or window
    	// starts.
    	LicenseManager lm = getLicense();
    	
    	if (lm != null) {
    		// test passed
    	} else {
    		System.err.println("No valid license file found.");
    		System.exit(1);
    	}
    	
    	JSAPResult args = parse_args(argv);
    	
    	ScreenConfig config = new FreeScreen(
    			args.getString(OPT_BACKGROUND), 
    			args.getInt(OPT_WPID, DispatcherUtils.wizepanel_id(new File("."))), 
    			args.getString(OPT_CONFIG),
    			args.getBoolean(OPT_DEBUG),
    			args.getBoolean(OPT_ZOOM));
    	
        // Copied into final locals so the dispatcher runnable can capture them.
        final boolean sendToName = args.getBoolean(OPT_UNICAST);
        final String ip = args.getString(OPT_IPADDR);
    	
	    // Create the web server thread
	    Thread webServerThread = new Thread (new Runnable() {
			public void run ()
			{
				// The server is built on its own thread with --port (default 9000). A shutdown
				// hook stops it on JVM exit, and failing to start exits with status 9.
				final MyServer server = new MyServer(args.getInt(OPT_PORT));
				
				Runtime.getRuntime().addShutdownHook (new Thread () {
					@Override
					public void run () {
						System.err.println("Shutting down...");
						server.stop ();
					}
				});
				
				try {
					server.start ();
				} catch (Exception e) {
	    			System.err.println ("Could not start: "+e.getMessage());
	    			System.exit (9);
				}
			}
		});
	    
	    webServerThread.start();
    	
	    // Create the dispatcher server thread
	    Thread dispatcherServerThread = new Thread (new Runnable() {
			public void run ()
			{
				DispatcherServer dispatcher = null;
				
				try
				{
					dispatcher = new DispatcherServer (8000, 8000, ip, sendToName);
				}
				catch (Exception e) {
					e.printStackTrace();
	    			System.err.println ("Could not start: "+e.getMessage());
	    			System.exit (9);
	    			return;
				}
				
				final DispatcherServer final_dispatcher = dispatcher;
				
				if (final_dispatcher != null) {
					// Registers a hook that stops the dispatcher when the JVM shuts down.
					Runtime.getRuntime().addShutdownHook (new Thread () {
						@Override
						public void run () {
							final_dispatcher.stop ();
						}
					});
				}
			}
		});
		
	    GraphicsDevice screen = GraphicsEnvironment
			.getLocalGraphicsEnvironment()
			.getDefaultScreenDevice();
	    
    	// The window is built only after the web server thread has started, so a request can
    	// arrive before app is set.
    	FullScreenServer app = new FullScreenServer(
    			screen, 
    			args.getInt(OPT_PORT),
    			args.getBoolean(OPT_FULLSCREEN),
    			args.getString(OPT_SOUND),
    			config);
    	
    	// The dispatcher reads the window's config, so it starts once the window exists.
    	dispatcherServerThread.start();
    	    	
    	// Open window!
    	app.open();    	
    }

	/**
	 * Every option takes only its long flag form, such as --full or --port. On invalid input it
	 * prints usage and help and exits with status 1, so the caller never gets a failed result.
	 */
	private static JSAPResult parse_args(String[] argv) throws Exception {
		JSAP jsap = new JSAP();
		
		// Define commandline arguments.
		Switch sw1 = new Switch(OPT_FULLSCREEN)
				   .setLongFlag(OPT_FULLSCREEN);
		sw1.setHelp("Start the server in full-screen mode.");
		jsap.registerParameter(sw1);

		FlaggedOption sound_op = new FlaggedOption(OPT_SOUND)
	   						.setLongFlag(OPT_SOUND)
				   			.setStringParser(JSAP.STRING_PARSER);
		sound_op.setHelp("Play soundfile after image has been set.");
		jsap.registerParameter(sound_op);
		
		FlaggedOption background_op = new FlaggedOption(OPT_BACKGROUND)
			.setLongFlag(OPT_BACKGROUND)
			.setStringParser(JSAP.STRING_PARSER);
		background_op.setHelp("Sets the image of the background screen.");
		jsap.registerParameter(background_op);

		FlaggedOption config_op = new FlaggedOption(OPT_CONFIG)
		.setLongFlag(OPT_CONFIG)
		.setStringParser(JSAP.STRING_PARSER);
		config_op.setHelp("Screen configuration file.");
		jsap.registerParameter(config_op);

		FlaggedOption wpid_op = new FlaggedOption(OPT_WPID)
			.setLongFlag(OPT_WPID)
			.setStringParser(JSAP.INTEGER_PARSER);
		wpid_op.setHelp("Sets the background WPID if no configuration file is specified.");
		jsap.registerParameter(wpid_op);
		
		FlaggedOption port_op = new FlaggedOption(OPT_PORT)
			.setLongFlag(OPT_PORT)
			.setStringParser(JSAP.INTEGER_PARSER)
			.setDefault ("9000");
		port_op.setHelp("HTML Server port");
		jsap.registerParameter(port_op);
		
		Switch sw2 = new Switch(OPT_DEBUG)
		   .setLongFlag(OPT_DEBUG);
		sw2.setHelp("Start the server in debug mode.");
		jsap.registerParameter(sw2);

		Switch sw3 = new Switch(OPT_ZOOM)
		   .setLongFlag(OPT_ZOOM);
		sw3.setHelp("Zoom all images to fit the screens completely.");
		jsap.registerParameter(sw3);
		
		Switch sw4 = new Switch(OPT_UNICAST)
			.setLongFlag(OPT_UNICAST);
		sw4.setHelp("Start the server in UDP Unicast mode. (Sends udp packets to hostname \"WizePanelServer\")");
		jsap.registerParameter(sw4);
		
		FlaggedOption ip_op = new FlaggedOption(OPT_IPADDR)
			.setLongFlag(OPT_IPADDR)
			.setStringParser(JSAP.STRING_PARSER)
			.setDefault ("127.0.0.1");
		ip_op.setHelp("Define the network interface to use for UDP packets (default: 127.0.0.1)");
		jsap.registerParameter(ip_op);
		
		JSAPResult result = jsap.parse (argv);

		// Check whether the command line was valid, and if it wasn't, display usage information
		// and exit.
		if (!result.success()) {
		    System.err.println();
		    System.err.println ("USAGE\n" + jsap.getUsage());
		    System.err.println();
		    System.err.println (jsap.getHelp());
		    System.exit(1);
		}
		
		return result;
	}
	
	/**
	 * Paints the screen panel into an RGB image of its current size. Before layout the panel can
	 * measure 0x0, and BufferedImage throws IllegalArgumentException for a zero width or height.
	 */
	public BufferedImage getRenderedImage() {
		JPanel pane = m_config.getScreen().getPanel();
		
		BufferedImage bi = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
		
		pane.paint(bi.getGraphics());
		
		return bi;
	}
    
    /**
     * Searches for a license file. First it uses the working directory
     * Second it user env. $WIZEPANEL_HOME
     * 
     * @return single valid LicenseManager or null 
     */
    private static LicenseManager getLicense(){
    	
    	// The candidates are tried in order: the working directory first, then the path built from
    	// the WIZEPANEL_HOME environment variable that WpFile resolves.
    	String[] search_path = new String[] {
    		new File("license.txt").getAbsolutePath(),
    		"${env_var:WIZEPANEL_HOME}/license.txt",
    	};
    	
    	// Each candidate must exist, hold a valid license and include the WZP_HARD_WIZESCREEN
    	// package. The first that passes is returned; each failure prints a reason and the next
    	// candidate is tried.
    	for (String license_file_name : search_path) {
    		WpFile license_file = new WpFile(license_file_name);
    		System.out.println("License file: "+license_file.getResolvedFileName());
    		LicenseManager lm = new LicenseManager(license_file.getJavaFile(), false);
    		
    		if (!lm.exists()) {
    			System.out.println("=> Could not read license file");
    		}
    		else
    		if (!lm.hasValidLicense()) {
    			System.out.println("=> Invalid license file");
    		}
    		else
    		if (!lm.hasLicense(LicenseManager.LicensePackages.WZP_HARD_WIZESCREEN)) {
    			System.out.println("=> Required license not found: "+LicenseManager.LicensePackages.WZP_HARD_WIZESCREEN.name());
    		}
    		else {
    			
    			// test passed
    			return lm;
    		}
    	}
    	
    	// Reached only when no candidate passed every check.
    	return null;
    }
}
