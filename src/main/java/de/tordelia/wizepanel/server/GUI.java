/*
 * Builds the server launcher window: a status label and a button column above tabs for errors,
 * license and server warnings, plus a system-tray icon where one can be added. The label's icon is
 * the only record of the connection state: setServerIsRunning writes icon_good or icon_bad, and
 * serverIsRunning reads it back. A Timer thread probes the local server through ServerConnection
 * every 10 seconds and hands each result to the event thread with invokeLater. Window geometry and
 * both checkbox choices are read from a Preferences node at start and written back only in
 * file_quit.
 */
package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.app.WP;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.core.warnings.WarningList;
import de.tordelia.wizepanel.core.warnings.WarningListEntry;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The launcher window; actionPerformed handles the quit and tray commands, which come from the
 * quit button, the tray popup items and the tray icon itself.
 */
class GUI extends WPApp implements ActionListener {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(WPApp.class);
    public static final String APP_NAME = "launcher";
    public static final String APP_FULL_NAME = "WizePanel-Server";
    private static final String FILE_QUIT = "file.quit";
    private static final String COMMAND_TRAY = "command.tray";
    private final JButton m_quit;
    /**
     * Stays null when the system tray is unsupported or adding the icon fails; every use checks
     * for null, and then iconifying leaves the frame visible and no tray messages are shown.
     */
    private TrayIcon _tray = null;
    private static final String PREF_APP_X = "app.x"; //$NON-NLS-1$
    private static final String PREF_APP_Y = "app.y"; //$NON-NLS-1$
    private static final String PREF_APP_WIDTH = "app.width"; //$NON-NLS-1$
    private static final String PREF_APP_HEIGHT = "app.height"; //$NON-NLS-1$
    private static final String PREF_STARTICONIFIED = "app.starticonified"; //$NON-NLS-1$
    private static final String PREF_START_LOCAL = "app.start_local"; //$NON-NLS-1$
    private final Preferences m_app_prefs = Preferences.userNodeForPackage(this.getClass());
    private final JCheckBox m_starticonified;
    private final JCheckBox m_start_local;
    private final JLabel server_status;
    /**
     * Set by startLocalServer; once true, file_quit asks for confirmation before exiting.
     */
    private boolean kill_local = false;
    /**
     * One-shot flag: the next setServerIsRunning shows a tray message saying whether the server
     * answers, then clears it.
     */
    private boolean tried_to_start = false;
    private final ImageIcon icon_good;
    private final ImageIcon icon_bad;

    public GUI(JFrame main_frame_arg, boolean server_is_running_now_arg) {
        super(main_frame_arg, APP_NAME, WpSystemLocator.getLocator().getDefaultLanguage(), false);
        // Errors from both locators are summed; a nonzero count keeps the window from starting
        // iconified and makes the warnings tab load at once.
        int error_count = WpSystemLocator.getLocator().getErrors().size() + WpUpiServerStaticFactory.getServerLocator().getErrors().size();
        WP.loadPreferences(this);
        boolean can_start_minimized = true;
        frame().setTitle(APP_FULL_NAME);
        frame().setIconImage(getFactoryImage("wplauncher.png")); //$NON-NLS-1$
        icon_good = getFactoryIcon("small/flag-blue.gif"); //$NON-NLS-1$
        icon_bad = getFactoryIcon("small/flag-red.gif"); //$NON-NLS-1$

        m_quit = new JButton(tr(FILE_QUIT));
        m_quit.setActionCommand(FILE_QUIT);
        m_quit.addActionListener(this);

        // Both checkboxes default to checked when no preference is stored.
        m_starticonified = new JCheckBox(tr(PREF_STARTICONIFIED), m_app_prefs.getBoolean(PREF_STARTICONIFIED, true));
        m_start_local = new JCheckBox(tr(PREF_START_LOCAL), m_app_prefs.getBoolean(PREF_START_LOCAL, true));

        // Runs on every click, checking or unchecking, but acts only while the label shows no
        // connection; the checkbox stays disabled until the probe thread finishes.
        m_start_local.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (!serverIsRunning()) {
                    m_start_local.setEnabled(false);
                    server_status.setText(tr("ask.start_server"));
                    startLocalServer();
                    // Probes off the event thread so that the window stays responsive.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // At most 10 probes one second apart, so about 10 seconds at worst;
                            // the loop stops at the first successful login and logout.
                            for (int i = 0; i < 10; i++) {
                                ServerConnection sc = new ServerConnection(logger);
                                if (sc.isRunning()) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                            // Makes the following status update report success or failure through
                            // the tray.
                            tried_to_start = true;
                            update_connection_status();
                            SwingUtilities.invokeLater(() -> m_start_local.setEnabled(true));
                        }
                    }).start();
                }
            }
        });
        // A server that is down and will not be started automatically counts as one more error, so
        // the window opens normally.
        if (!server_is_running_now_arg && !m_start_local.isSelected()) {
            error_count++;
        }

        final JPanel button_panel = new JPanel(new GridLayout(0, 1, 5, 5));
        // The grid has one column, so rows stack: the contents of VERSION.txt under the
        // WIZEPANEL_HOME directory, quit, then the two checkboxes.
        button_panel.add(new JLabel(WpFileUtils.readTextFile(new WpFile("${env_var:WIZEPANEL_HOME}/VERSION.txt").getJavaFile())), BorderLayout.SOUTH);
        button_panel.add(m_quit);
        button_panel.add(m_starticonified);
        button_panel.add(m_start_local);
        // The label must exist before setServerIsRunning; on this first call its icon is null, so
        // text and icon are always set, and no tray message appears because tried_to_start is
        // still false.
        server_status = new JLabel();
        setServerIsRunning(server_is_running_now_arg);
        final LicenseManager lm = LicenseManager.getManager();
        ImageIcon cstring_image = null;
        String cstring_message = ""; //$NON-NLS-1$
        // The license icon is good only for a valid license; the message reads Valid plus customer
        // | date and optional expiry, or Expired: date, or Invalid. An invalid or missing license
        // keeps the window from starting iconified.
        if (lm.exists()) {
            cstring_image = lm.hasValidLicense() ? icon_good : icon_bad;
            cstring_message += lm.hasValidLicense() ? tr("Valid") :
                (lm.license().isExpired()) ? (tr("Expired") + ": " + lm.license().expires()) :
                    (tr("Invalid."));
            if (lm.hasValidLicense()) {
                cstring_message += "<br/>" + lm.license().customer() + " | " + lm.license().date(); //$NON-NLS-1$
                if (!lm.license().expires().isEmpty()) {
                    cstring_message += " - " + lm.license().expires(); //$NON-NLS-1$
                }
                cstring_message += "<br/>"; //$NON-NLS-1$
            } else {
                can_start_minimized = false;
            }
        } else {
            cstring_message += tr("License file not found."); //$NON-NLS-1$
            cstring_image = icon_bad;
            can_start_minimized = false;
        }
        if (error_count != 0) {
            can_start_minimized = false;
        }
        final JTabbedPane tabs = create_tabs(error_count, cstring_message, cstring_image, lm);
        final Container frame_content_pane = main_frame_arg.getContentPane();
        if (frame_content_pane instanceof JComponent) {
            ((JComponent)frame_content_pane).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
        final JPanel button_help_panel = new JPanel(new BorderLayout(5, 5));
        button_help_panel.add(server_status, BorderLayout.CENTER);
        button_help_panel.add(button_panel, BorderLayout.EAST);
        frame_content_pane.setLayout(new BorderLayout(5, 5));
        frame_content_pane.add(button_help_panel, BorderLayout.NORTH);
        frame_content_pane.add(tabs, BorderLayout.CENTER);

        // TrayIcon
        if (SystemTray.isSupported()) {
            // The popup offers a show/hide toggle and quit, using the same action commands as the
            // button so actionPerformed handles all of them.
            final SystemTray tray = SystemTray.getSystemTray();
            final PopupMenu popup = new PopupMenu();
            final MenuItem show_item = new MenuItem(tr(COMMAND_TRAY));
            show_item.setActionCommand(COMMAND_TRAY);
            show_item.addActionListener(this);
            popup.add(show_item);
            popup.addSeparator();
            final MenuItem quit_item = new MenuItem(tr(FILE_QUIT));
            quit_item.setActionCommand(FILE_QUIT);
            quit_item.addActionListener(this);
            popup.add(quit_item);
            _tray = new TrayIcon(getFactoryIcon("small/wplauncher.png").getImage(), tr(APP_NAME), popup); //$NON-NLS-1$
            _tray.setActionCommand(COMMAND_TRAY);
            _tray.addActionListener(this);
            // If adding fails, _tray is reset to null so the rest of the class treats it as having
            // no tray.
            try {
                tray.add(_tray);
            } catch (AWTException e1) {
                _tray = null;
            }
        }
        final int xDef = 0;
        final int yDef = 0;
        final int mywidth = 480;
        final int myheight = 320;
        // Stored geometry is clamped: position is never negative and size never below 480x320, so
        // a stored width of 300 becomes 480.
        final int xpos = Math.max(xDef, m_app_prefs.getInt(PREF_APP_X, xDef));
        final int ypos = Math.max(yDef, m_app_prefs.getInt(PREF_APP_Y, yDef));
        final int width = Math.max(mywidth, m_app_prefs.getInt(PREF_APP_WIDTH, mywidth));
        final int height = Math.max(myheight, m_app_prefs.getInt(PREF_APP_HEIGHT, myheight));
        main_frame_arg.setLocation(xpos, ypos);
        main_frame_arg.setSize(new Dimension(width, height));
        main_frame_arg.setMinimumSize(new Dimension(mywidth, myheight));
        // The close button only iconifies and shows a tray notice; exiting always goes through
        // file_quit.
        main_frame_arg.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        main_frame_arg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                frame().setState(Frame.ICONIFIED);
                if (_tray != null) {
                    _tray.displayMessage(null, tr("minimized"), MessageType.INFO);
                }
                super.windowClosing(e);
            }

            // Hides the frame only when a tray icon exists, so it can be brought back through the
            // tray command.
            @Override
            public void windowIconified(WindowEvent e) {
                if (_tray != null) {
                    frame().setVisible(false);
                }
                super.windowIconified(e);
            }
        });
        if (m_starticonified.isSelected() && can_start_minimized) {
            frame().setState(Frame.ICONIFIED);
        }
        // When the server is down and autostart is checked, the server is started and the first
        // probe waits 10 s instead of 1 s to give it time; after that the probe repeats every 10
        // s.
        long first_delay = 1000;
        if (!server_is_running_now_arg && m_start_local.isSelected()) {
            startLocalServer();
            first_delay = 10000;
        }
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                update_connection_status();
            }
        }, first_delay, 10000);
    }

    /**
     * The license pane is HTML: the status message, a rule, then lm.toString() split at each space
     * into list items, e.g. "a b" becomes two items.
     */
    private JTabbedPane create_tabs(int error_count, String cstring_message, Icon cstring_image, final LicenseManager lm) {
        final JTextPane lic_text = new JTextPane();
        lic_text.setContentType("text/html");
        lic_text.setEditable(false);
        lic_text.setText("<html>" + cstring_message + "<hr/>" + "<ul><li>" + lm.toString().replace(" ", "</li><li>") + "</li></ul></html>");
        // Warnings are fetched at build time only when errors were counted; otherwise the list
        // waits for the Update button.
        final Component warnings_panel = create_warnings(error_count != 0);
        String eString = "";
        // The error text holds one line per error, system locator errors first, then server
        // locator errors.
        for (Object stringx : WpSystemLocator.getLocator().getErrors()) {
            eString = eString + (String) stringx + "\n";
        }
        for (Object stringx : WpUpiServerStaticFactory.getServerLocator().getErrors()) {
            eString = eString + (String) stringx + "\n";
        }
        final JTextPane error_text = new JTextPane();
        error_text.setEditable(false);
        error_text.setText(eString);

        final JTabbedPane tabs = new JTabbedPane();
        tabs.setTabPlacement(JTabbedPane.LEFT);
        tabs.addTab(tr("Errors"), new JScrollPane(error_text));
        tabs.addTab(tr("License"), cstring_image, new JScrollPane(lic_text));
        tabs.addTab(tr("Server Warnings"), warnings_panel);
        return tabs;
    }

    /**
     * Returns the list with its Update button; read_warnings fills the shared model on each click
     * and, if init_now, right away.
     */
    private Component create_warnings(boolean init_now) {
        final DefaultListModel<String> warnings = new DefaultListModel<String>();
        final JList<String> list = new JList<String>(warnings);
        final JButton fire_button = new JButton(tr("Update"));
        fire_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                read_warnings(warnings);
            }
        });
        if (init_now) {
            read_warnings(warnings);
        }
        final JPanel left_panel = new JPanel(new BorderLayout(5, 5));
        left_panel.add(new JScrollPane(list), BorderLayout.CENTER);
        left_panel.add(fire_button, BorderLayout.SOUTH);
        return left_panel;
    }

    /**
     * If a local server was started from this window, answering No or closing the dialog cancels
     * the quit; otherwise preferences are saved, the tray icon removed and the JVM exits.
     */
    private void file_quit() {
        if (kill_local) {
            if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(GUI.this, tr("ask.close.msg"), tr("ask.close.title"), JOptionPane.YES_NO_OPTION)) {
                return;
            }
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        m_quit.setEnabled(false);
        m_app_prefs.putBoolean(PREF_STARTICONIFIED, m_starticonified.isSelected());
        m_app_prefs.putBoolean(PREF_START_LOCAL, m_start_local.isSelected());
        m_app_prefs.putInt(PREF_APP_X, frame().getX());
        m_app_prefs.putInt(PREF_APP_Y, frame().getY());
        m_app_prefs.putInt(PREF_APP_WIDTH, frame().getWidth());
        m_app_prefs.putInt(PREF_APP_HEIGHT, frame().getHeight());
        if (_tray != null) {
            SystemTray.getSystemTray().remove(_tray);
        }
        WP.savePreferences(this, m_app_prefs);
        System.exit(0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null command is ignored; the tray command toggles between restoring an iconified frame
        // and iconifying it, which hides it when a tray exists.
        final String c = e.getActionCommand();
        if (c == null) {
            return;
        }
        if (c.equals(FILE_QUIT)) {
            file_quit();
        } else if (c.equals(COMMAND_TRAY)) {
            if (frame().getState() == Frame.ICONIFIED) {
                frame().setVisible(true);
                frame().setState(Frame.NORMAL);
            } else {
                frame().setState(Frame.ICONIFIED);
            }
        }
    }

    /**
     * The list is left as it was when the label shows no connection or the fetch returns null;
     * otherwise its contents are replaced.
     */
    private void read_warnings(DefaultListModel<String> warnings) {
        if (!serverIsRunning()) {
            return;
        }
        final ServerConnection sc = new ServerConnection(logger);
        final WarningList wl = sc.getWarnings();
        if (wl == null) {
            return;
        }
        warnings.clear();
        for (WarningListEntry wli : (List<WarningListEntry>) (List) wl.entries()) {
            warnings.addElement(wli.toString());
        }
    }

    /**
     * Must run on the event thread; the constructor calls it directly and update_connection_status
     * calls it through invokeLater.
     */
    private void setServerIsRunning(boolean server_is_running_now_arg) {
        // The tray message comes from a fresh probe, not from the argument.
        if (tried_to_start) {
            if (_tray != null) {
                final ServerConnection sc = new ServerConnection(logger);
                if (sc.isRunning()) {
                    _tray.displayMessage(null, tr("status.running"), MessageType.INFO);
                } else {
                    _tray.displayMessage(null, tr("status.failed"), MessageType.ERROR);
                }
            }
            tried_to_start = false;
        }
        // Skips the update when the icon already matches, e.g. icon_good with true, so polling
        // does not rewrite an unchanged label.
        if (server_status.getIcon() != null && (server_status.getIcon() == icon_good) == server_is_running_now_arg) {
            return;
        }
        server_status.setText((server_is_running_now_arg) ? tr("status.connected") : tr("status.no_connection"));
        server_status.setIcon((server_is_running_now_arg) ? icon_good : icon_bad);
    }

    /**
     * Reads the cached state from the label icon without touching the network; false before the
     * first update.
     */
    private boolean serverIsRunning() {
        if (server_status.getIcon() != null) {
            return server_status.getIcon() == icon_good;
        }
        return false;
    }

    /**
     * The blocking probe runs on the calling thread, the timer or the probe thread; only the label
     * change is posted to the event thread.
     */
    private void update_connection_status() {
        final ServerConnection sc = new ServerConnection(logger);
        final boolean is_running = sc.isRunning();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setServerIsRunning(is_running);
            }
        });
    }

    /**
     * tried_to_start is set only while the checkbox is checked; from the checkbox listener that is
     * its state after the click.
     */
    public void startLocalServer() {
        kill_local = true;
        WPServer.startLocalServer();
        if (m_start_local.isSelected()) {
            tried_to_start = true; // here for the info/warn that we
            // probably start a local server
        }
    }
}
