/*
 * Lets the user choose two images, one per side, and push either one to a server as the image of
 * the "background" target through WpUpiClientStdRequest. Each side shows a toggle button whose
 * icon is a preview of at most 200 pixels, built from a PNG copy in a per-side temp file, plus a
 * path label, a button that stores the image as the user default and a browse button. Connection
 * tests and sends run on one worker thread field, which is replaced only once the previous thread
 * has finished; widget updates from that thread are queued with SwingUtilities.invokeLater. The
 * static LEFT_IMAGE, RIGHT_IMAGE and activePic record which file each side shows and which side
 * was last sent successfully, and IP and port persist in user Preferences.
 */
package de.tordelia.wizepanel.upi.apps;

import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;
import de.tordelia.wizepanel.upi.client.WpUpiClientStdRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The window is its own listener for every button; each button carries one of the command strings
 * below, and actionPerformed dispatches on them with equals.
 */
public class OnOff extends JFrame implements ActionListener{

	private static final long serialVersionUID = 1L;
	/**
	 * These command strings must stay distinct, because actionPerformed matches them in a fixed
	 * chain and the first equal string wins.
	 */
	private static final String CONNECT = "connect";
	private static final String LSEARCH = "search left";
	private static final String RSEARCH = "search right";
	private static final String LDEFAULT = "set default left";
	private static final String RDEFAULT = "set default right";
	private static final String LSEND = "send left image";
	private static final String RSEND = "send right image";
	/**
	 * Every send, from either side, uses this one target id.
	 */
	private static final String target = "background";
	
	/**
	 * The default paths are built in the defaultImages folder of the working directory. The temp_* and
	 * user_default_* files below use the same folder.
	 */
	private static final String LEFT_DEFAULT = System.getProperty("user.dir")+"/defaultImages/default_l.png";
	private static final String RIGHT_DEFAULT = System.getProperty("user.dir")+"/defaultImages/default_r.png";
	/**
	 * Each starts at the built-in default, may be replaced by checkUserDefaults in the
	 * constructor, and afterwards changes only when setImage has built a preview. Being static,
	 * they are shared by every instance.
	 */
	private static String LEFT_IMAGE = LEFT_DEFAULT;
	private static String RIGHT_IMAGE = RIGHT_DEFAULT;
	/**
	 * Holds "left", "right" or empty; it is set when a send succeeds, cleared when browsing
	 * replaces the selected side's image, and read by switchImage.
	 */
	private static String activePic = ""; 
	
	private JLabel lblAktivLeft;
	private JLabel lblAktivRight;
	private ImageIcon picLeft;
	private ImageIcon picRight;
	private JLabel lblPathLeft;
	private JLabel lblPathRight;
	private JButton btnDefaultLeft;
	private JButton btnDefaultRight;
	private JPanel panelLeft;
	private JPanel panelRight;
	private JPanel panelTop;
	private JTextField tfIP;
	private JLabel lblIp;
	private JLabel lblPort;
	private JTextField tfPort;
	private JButton btnVerbinden;
	private JTextArea tpStatus;
	private JToggleButton tbtnSendLeft;
	private JToggleButton tbtnSendRight;
	/**
	 * Applied only to the right path label; the left label is given the literal 10.
	 */
	private int fontSize = 10;
	/**
	 * These are startup values, overwritten from preferences in the constructor and used to fill
	 * the text fields; every request reads the text fields, not these fields.
	 */
	private static String ip ="127.0.0.1";
	private static int port = 9000;
	private JPanel panel;
	
	/**
	 * The preference node is named after the class; it holds the keys IP and PORT.
	 */
	private Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
	/**
	 * The constructor, the connect button and sendImage each start a new thread here only when the
	 * current one is not alive, so button clicks never run two tests or sends at once.
	 */
	private Thread worker;
	
	
	
	public OnOff(){
		// Must run before the setImage calls below so that the previews and paths use any saved
		// user defaults.
		checkUserDefaults();
		setTitle("WizeScreenServer Image Switcher");
		setSize(653, 601);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The window listeners run before EXIT_ON_CLOSE ends the program, so the raw field texts
		// are saved and both temp previews are deleted.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent evt) {
				prefs.put("IP", tfIP.getText());
				prefs.put("PORT", tfPort.getText());
				if (new File(System.getProperty("user.dir")+"/defaultImages/temp_l.png").exists()){
					new File(System.getProperty("user.dir")+"/defaultImages/temp_l.png").delete();
				};
				if (new File(System.getProperty("user.dir")+"/defaultImages/temp_r.png").exists()){
					new File(System.getProperty("user.dir")+"/defaultImages/temp_r.png").delete();
				}
			}
		});
		
		// prefs.get returns the given fallback when the key was never stored.
		ip=prefs.get("IP", ip);
		System.out.println(ip);
		// PORT is saved as raw field text, so text that is not a number makes parseInt throw here
		// and port silently stays 9000.
		try{port = Integer.parseInt(prefs.get("PORT",""+port));}
		catch(Exception ex){}
		System.out.println(""+port);
		
		// The outer grid has three columns, of which only the middle one takes extra width; row 1
		// holds the server settings and row 2 holds the image panels, while rows 0 and 3 and
		// columns 0 and 2 act as margins.
		GridBagLayout grid = new GridBagLayout();
		grid.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
		grid.columnWeights = new double[]{0.0, 1.0, 0.0};
		grid.columnWidths = new int[] {20,300,20};
		grid.rowHeights = new int[]{20,149, 330,15};
		getContentPane().setLayout(grid);
		
		panelTop = new JPanel();
		panelTop.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Server Settings", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gridTop = new GridBagConstraints();
		gridTop.insets = new Insets(0, 0, 5, 5);
		gridTop.fill = GridBagConstraints.BOTH;
		gridTop.gridx = 1;
		gridTop.gridy = 1;
		getContentPane().add(panelTop,gridTop);
		
		GridBagLayout gblPanelTop = new GridBagLayout();
		gblPanelTop.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0};
		gblPanelTop.columnWidths = new int[]{60, 180, 0, 199, 100};
		gblPanelTop.rowHeights = new int[]{40, 40, 40};
		panelTop.setLayout(gblPanelTop);
		
		lblIp = new JLabel("IP");
		GridBagConstraints gridIp = new GridBagConstraints();
		gridIp.insets = new Insets(0, 0, 5, 5);
		gridIp.anchor = GridBagConstraints.EAST;
		gridIp.gridx = 0;
		gridIp.gridy = 0;
		panelTop.add(lblIp,gridIp);
		
		tfIP = new JTextField();
		tfIP.setText(ip);
		GridBagConstraints gbctfIP = new GridBagConstraints();
		gbctfIP.insets = new Insets(0, 0, 5, 5);
		gbctfIP.fill = GridBagConstraints.HORIZONTAL;
		gbctfIP.gridx = 1;
		gbctfIP.gridy = 0;
		panelTop.add(tfIP, gbctfIP);
		tfIP.setColumns(10);
		
		lblPort = new JLabel("Port");
		GridBagConstraints gbclblPort = new GridBagConstraints();
		gbclblPort.anchor = GridBagConstraints.EAST;
		gbclblPort.insets = new Insets(0, 0, 5, 5);
		gbclblPort.gridx = 0;
		gbclblPort.gridy = 1;
		panelTop.add(lblPort,gbclblPort);
		
		tfPort = new JTextField();
		tfPort.setText(""+port);
		GridBagConstraints gbctfPort = new GridBagConstraints();
		gbctfPort.insets = new Insets(0, 0, 5, 5);
		gbctfPort.fill = GridBagConstraints.HORIZONTAL;
		gbctfPort.gridx = 1;
		gbctfPort.gridy = 1;
		panelTop.add(tfPort, gbctfPort);
		tfPort.setColumns(10);
		
		btnVerbinden = new JButton("Verbindung testen");
		GridBagConstraints gbcbtnVerbinden = new GridBagConstraints();
		gbcbtnVerbinden.insets = new Insets(0, 0, 0, 5);
		gbcbtnVerbinden.gridx = 1;
		
		// The button sits in row 2, column 1; it is added only after the status area, which does
		// not matter because GridBag positions come from the constraints.
		gbcbtnVerbinden.gridy = 2;
		btnVerbinden.setActionCommand(CONNECT);
		btnVerbinden.addActionListener(this);
		
		tpStatus = new JTextArea();
		tpStatus.setEditable(false);
		tpStatus.setText("");
		tpStatus.setForeground(Color.BLACK);
		tpStatus.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Verbindungsstatus", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		tpStatus.setLineWrap(true);
		GridBagConstraints tpStatusGrid = new GridBagConstraints();
		tpStatusGrid.fill = GridBagConstraints.BOTH;
		// The status area spans all three rows and columns 3 and 4, to the right of the IP and
		// port fields.
		tpStatusGrid.gridheight = 3;
		tpStatusGrid.gridwidth = 2;
		tpStatusGrid.gridx = 3;
		tpStatusGrid.gridy = 0;
		panelTop.add(tpStatus,tpStatusGrid);
		
		panelTop.add(btnVerbinden, gbcbtnVerbinden);
		
		panel = new JPanel();
		panel.setBorder(new LineBorder(new Color(0, 0, 0), 0));
		GridBagConstraints gridPanel = new GridBagConstraints();
		gridPanel.insets = new Insets(0, 0, 5, 5);
		gridPanel.fill = GridBagConstraints.BOTH;
		gridPanel.gridx = 1;
		gridPanel.gridy = 2;
		getContentPane().add(panel, gridPanel);
		// Zero rows with two columns gives the two side panels equal widths in a single row.
		panel.setLayout(new GridLayout(0, 2, 0, 0));
		
		panelLeft = new JPanel();
		panel.add(panelLeft);
		// The left panel has a border on all four edges, and the right one omits its left edge, so
		// the shared edge is drawn once.
		panelLeft.setBorder(new MatteBorder(1, 1, 1, 1, new Color(0, 0, 0)));
		
		GridBagLayout gblPanelLeft = new GridBagLayout();
		gblPanelLeft.columnWeights = new double[]{1.0};
		gblPanelLeft.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		gblPanelLeft.columnWidths = new int[] {300};
		// The rows hold, in order, the status label, the 210-high preview toggle, the path label,
		// the default button and the browse button.
		gblPanelLeft.rowHeights = new int[]{10, 210,10,40,40,0};
		panelLeft.setLayout(gblPanelLeft);
		
		lblAktivLeft = new JLabel("inaktiv");
		GridBagConstraints lblAktivGrid = new GridBagConstraints();
		lblAktivGrid.fill = GridBagConstraints.BOTH;
		lblAktivGrid.gridx = 0;
		lblAktivGrid.gridy = 0;
		panelLeft.add(lblAktivLeft,lblAktivGrid);
		
		lblAktivLeft.setForeground(new Color(0, 0, 0));
		// The green background shows only while the label is opaque; switchImage turns opacity on
		// for the side that is active.
		lblAktivLeft.setBackground(new Color(50, 205, 50));
		lblAktivLeft.setOpaque(false);
		lblAktivLeft.setBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.GRAY, Color.LIGHT_GRAY));
		lblAktivLeft.setHorizontalAlignment(SwingConstants.CENTER);
		lblAktivLeft.setEnabled(false);

		btnDefaultLeft = new JButton("als Standardbild setzen");
		GridBagConstraints gbcbtnDefaultLeft = new GridBagConstraints();
		gbcbtnDefaultLeft.fill = GridBagConstraints.HORIZONTAL;
		gbcbtnDefaultLeft.gridx = 0;
		gbcbtnDefaultLeft.gridy = 3;
		btnDefaultLeft.setActionCommand(LDEFAULT);
		btnDefaultLeft.addActionListener(this);
		
		// The toggle acts as the send button for this side, and its icon is the preview.
		tbtnSendLeft = new JToggleButton("");
		GridBagConstraints gbctbtnSendLeft = new GridBagConstraints();
		gbctbtnSendLeft.fill = GridBagConstraints.BOTH;
		gbctbtnSendLeft.gridx = 0;
		gbctbtnSendLeft.gridy = 1;
		panelLeft.add(tbtnSendLeft,gbctbtnSendLeft);
		
		tbtnSendLeft.setActionCommand(LSEND);
		tbtnSendLeft.addActionListener(this);
		// This needs tbtnSendLeft to exist already, because setImage sets its icon; at startup the
		// label shows only the file name, while after browsing it shows the full path.
		setImage(LEFT_IMAGE,"left");
		lblPathLeft = new JLabel(new File(LEFT_IMAGE).getName());
		lblPathLeft.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblPathLeft.setToolTipText(LEFT_IMAGE);
		GridBagConstraints gbclblPathLeft = new GridBagConstraints();
		gbclblPathLeft.gridx = 0;
		gbclblPathLeft.gridy = 2;
		panelLeft.add(lblPathLeft,gbclblPathLeft);
		panelLeft.add(btnDefaultLeft, gbcbtnDefaultLeft);
		
		JButton btnSearchLeft = new JButton("durchsuchen...");
		GridBagConstraints gbcbtnSearchLeft = new GridBagConstraints();
		gbcbtnSearchLeft.fill = GridBagConstraints.HORIZONTAL;
		gbcbtnSearchLeft.gridx = 0;
		gbcbtnSearchLeft.gridy = 4;
		btnSearchLeft.setActionCommand(LSEARCH);
		btnSearchLeft.addActionListener(this);
		panelLeft.add(btnSearchLeft,gbcbtnSearchLeft);
		
		panelRight = new JPanel();
		panel.add(panelRight);
		panelRight.setBorder(new MatteBorder(1, 0, 1, 1, new Color(0, 0, 0)));
		
		GridBagLayout gblPanelRight = new GridBagLayout();
		gblPanelRight.columnWeights = new double[]{1.0};
		gblPanelRight.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		gblPanelRight.columnWidths = new int[] {300};
		gblPanelRight.rowHeights = new int[]{10, 210,10,40,40,0};
		panelRight.setLayout(gblPanelRight);
		
		lblAktivRight = new JLabel("inaktiv");
		GridBagConstraints lblAktivGridRight = new GridBagConstraints();
		lblAktivGridRight.fill = GridBagConstraints.BOTH;
		lblAktivGridRight.gridx = 0;
		lblAktivGridRight.gridy = 0;
		lblAktivRight.setBackground(new Color(50, 205, 50));
		lblAktivRight.setOpaque(false);
		lblAktivRight.setBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.GRAY, Color.LIGHT_GRAY));
		lblAktivRight.setHorizontalAlignment(SwingConstants.CENTER);
		panelRight.add(lblAktivRight,lblAktivGridRight);
		lblAktivRight.setEnabled(false);
		
		btnDefaultRight = new JButton("als Standardbild setzen");
		GridBagConstraints gbcbtnDefaultRight = new GridBagConstraints();
		gbcbtnDefaultRight.fill = GridBagConstraints.HORIZONTAL;
		gbcbtnDefaultRight.gridx = 0;
		gbcbtnDefaultRight.gridy = 3;
		btnDefaultRight.setActionCommand(RDEFAULT);
		btnDefaultRight.addActionListener(this);
		panelRight.add(btnDefaultRight,gbcbtnDefaultRight);
		
		tbtnSendRight = new JToggleButton("");
		GridBagConstraints gbctbtnSendRight = new GridBagConstraints();
		gbctbtnSendRight.fill = GridBagConstraints.BOTH;
		gbctbtnSendRight.gridx = 0;
		gbctbtnSendRight.gridy = 1;
		panelRight.add(tbtnSendRight,gbctbtnSendRight);
		
		tbtnSendRight.setActionCommand(RSEND);
		tbtnSendRight.addActionListener(this);
		setImage(RIGHT_IMAGE,"right");
		lblPathRight= new JLabel(new File(RIGHT_IMAGE).getName());
		lblPathRight.setFont(new Font("Tahoma", Font.PLAIN, fontSize));
		lblPathRight.setToolTipText(RIGHT_IMAGE);
		GridBagConstraints gbclblPathRight = new GridBagConstraints();
		gbclblPathRight.gridx = 0;
		gbclblPathRight.gridy = 2;
		panelRight.add(lblPathRight,gbclblPathRight);
		
		JButton btnSearchRight = new JButton("durchsuchen...");
		GridBagConstraints gbcbtnSearchRight = new GridBagConstraints();
		gbcbtnSearchRight.fill = GridBagConstraints.HORIZONTAL;
		gbcbtnSearchRight.gridx = 0;
		gbcbtnSearchRight.gridy = 4;
		btnSearchRight.setActionCommand(RSEARCH);
		btnSearchRight.addActionListener(this);
		panelRight.add(btnSearchRight,gbcbtnSearchRight);
		
		tpStatus.setForeground(Color.BLACK);
		// The worker's testConnection sets this same text again and then the result.
		tpStatus.setText("Verbindungsaufbau zum Server. Bitte warten...");
		
		// pack replaces the size set earlier with the layout's preferred size.
		pack();
		// A thread that was never started is never alive, so the check below always starts this
		// startup test.
		worker = new Thread(new Runnable(){
			public void run(){
				testConnection();
			}
		});
		if (!worker.isAlive()){worker.start();}
	}

	/**
	 * Runs on the event thread; commands that are null or unknown do nothing.
	 */
	public void actionPerformed(ActionEvent ae){
		String cmd = ae.getActionCommand();
		if (cmd==null){
			return;
		}
		if (cmd.equals(CONNECT)){
			// A click while a test or send is still running is ignored.
			if (!worker.isAlive()){
				worker = new Thread(new Runnable(){
					public void run(){
						testConnection();
					}
				});
				worker.start();
			}
		}else if (cmd.equals(LSEND)){
			// Clicking an unselected toggle selects it, so being selected here means send;
			// clicking a selected toggle deselects it, and the else branch selects it again, so an
			// active side cannot be switched off by clicking.
			if (tbtnSendLeft.isSelected()){
				System.out.println("left clicked");
				sendImage(target,LEFT_IMAGE);
			}else{
				tbtnSendLeft.setSelected(true);
			}
		}else if (cmd.equals(RSEND)){
			if (tbtnSendRight.isSelected()){
				sendImage(target,RIGHT_IMAGE);
			}else{
				tbtnSendRight.setSelected(true);
			}
		}else if (cmd.equals(LDEFAULT)){
			setAsDefault(LEFT_IMAGE,"left");
		}else if (cmd.equals(RDEFAULT)){
			setAsDefault(RIGHT_IMAGE,"right");
		}else if (cmd.equals(LSEARCH)){
			// searchImage returns an empty string when the chooser is cancelled.
			String path = searchImage();
			if (!path.equals("")){
				// Replacing the image of the selected side clears its active state, because the
				// new file has not been sent.
				if (tbtnSendLeft.isSelected()){
					activePic="";
					tbtnSendLeft.setSelected(false);
					lblAktivLeft.setText("inaktiv");
					lblAktivLeft.setOpaque(false);
					lblAktivLeft.setEnabled(false);
				}
				setImage(path,"left");
				// The label text is read after setImage, so when the preview fails it still shows
				// the previous path.
				lblPathLeft.setText(LEFT_IMAGE);
			}
		}else if (cmd.equals(RSEARCH)){
			String path = searchImage();
			if (!path.equals("")){
				if (tbtnSendRight.isSelected()){
					activePic="";
					tbtnSendRight.setSelected(false);
					lblAktivRight.setText("inaktiv");
					lblAktivRight.setEnabled(false);
					lblAktivRight.setOpaque(false);
					lblPathRight.setText(RIGHT_IMAGE);
				}
				setImage(path,"right");
				lblPathRight.setText(RIGHT_IMAGE);
			}
		}
	}
		
	/**
	 * Turns a reply that is not OK into an exception carrying its status, error and data, so that
	 * callers treat every failure through one catch.
	 */
	private static void check_reply(
			WpUpiClientRequestStatus status)
					throws Exception
	{
		if ((status == null) || (status.isOk() == false))
			throw new Exception(status.getStatus() + ": " + status.getError() +
					" [" + status.getData() + "]");
		
	}
	
	/**
	 * Runs on the event thread after a successful send. "left" marks the left side active; any
	 * other value, empty included, marks the right side, and the opposite toggle is deselected so
	 * that only the sent side stays selected.
	 */
	private void switchImage(){
		if (activePic.equals("left")){
			tbtnSendRight.setSelected(false);
			lblAktivLeft.setText("aktiv");
			lblAktivRight.setText("inaktiv");
			lblAktivLeft.setOpaque(true);
			lblAktivRight.setOpaque(false);
			lblAktivLeft.setEnabled(true);
			lblAktivRight.setEnabled(false);
		}else{
			tbtnSendLeft.setSelected(false);
			lblAktivLeft.setText("inaktiv");
			lblAktivRight.setText("aktiv");
			lblAktivLeft.setOpaque(false);
			lblAktivRight.setOpaque(true);
			lblAktivLeft.setEnabled(false);
			lblAktivRight.setEnabled(true);
		}
	}
	
	/**
	 * Called on the event thread. Unless a worker is alive, a new one tests the connection, which
	 * also updates the status text, and then puts the original file, not its temp PNG copy, to the
	 * target. The outcome is applied on the event thread.
	 */
	private void sendImage(String target_id, String image){
		if (!worker.isAlive()){
			worker = new Thread(new Runnable(){
	
				public void run(){
					boolean success;
					success = testConnection();
					if (success){
						// Host and port are read from the text fields at send time, not taken from
						// the ip and port fields.
						WpUpiClientStdRequest client = new WpUpiClientStdRequest(tfIP.getText(), Integer.parseInt(tfPort.getText()));
						try
						{
							// A failed put is printed and the toggle of the side being sent is cleared.
							check_reply(client.requestPutTargetImage(target_id,image,true).exec());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							success = false;
						}
					}
					if (success){
						// The side is recovered by comparing the sent path with LEFT_IMAGE when
						// this queued code runs; when both sides hold the same path, the left side
						// is marked.
						SwingUtilities.invokeLater(() -> {
							if (image.equals(LEFT_IMAGE)){
								activePic = "left";
							}
							else{
								activePic = "right";
							}
							switchImage();
						});
					}
					else{
						// On failure only the toggle of the matching side is cleared, so it can be
						// clicked again, and activePic keeps its previous value.
						SwingUtilities.invokeLater(() -> {
							if(image.equals(LEFT_IMAGE)){
								tbtnSendLeft.setSelected(false);
							}
							else{
								tbtnSendRight.setSelected(false);
							}
						});
					}
						
				}
			});
			worker.start();
		}
	}
	
	/**
	 * This returns true only when the server answers the system version request with an OK status.
	 * The "please wait" message is queued on the event thread first, the result after it.
	 */
	private boolean testConnection(){
		// The connect button stays disabled until one of the result updates below is queued.
		SwingUtilities.invokeLater(new Runnable() {
			 public void run() {
					tpStatus.setForeground(Color.BLACK);
					tpStatus.setText("Verbindungsaufbau zum Server. Bitte warten...");
					btnVerbinden.setEnabled(false);
			 }
		});
		
		try
		{
			// The system version request only serves as a probe. Port text that is not a number
			// makes parseInt throw, which the catch below reports as a connection error.
			check_reply(
					new WpUpiClientStdRequest(tfIP.getText(),
							Integer.parseInt(tfPort.getText())).
							requestGetSystemVersion().exec());
			System.out.println("Verbindung erfolgreich");
			SwingUtilities.invokeLater(() -> {
				tpStatus.setForeground(Color.GREEN);
				tpStatus.setText("Verbindung erfolgreich hergestellt.");
				btnVerbinden.setEnabled(true);
			});
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Verbindung gescheitert");
			SwingUtilities.invokeLater(() -> {
				tpStatus.setForeground(Color.RED);
				tpStatus.setText("Verbindungsfehler: Es konnte keine Verbindung zum Server hergestellt werden.\n\nStarten Sie den Server oder überprüfen Sie die Verbindungsparameter.");
				btnVerbinden.setEnabled(true);
			});
			return false;
		}
	}
	
	/**
	 * Prefers the PNG copies written by setAsDefault; only their existence is checked, and a file
	 * that cannot be read then fails later in setImage.
	 */
	private void checkUserDefaults(){
		if (new File(System.getProperty("user.dir")+"/defaultImages/user_default_l.png").exists()){
			LEFT_IMAGE=System.getProperty("user.dir")+"/defaultImages/user_default_l.png";
		}
		if (new File(System.getProperty("user.dir")+"/defaultImages/user_default_r.png").exists()){
			RIGHT_IMAGE=System.getProperty("user.dir")+"/defaultImages/user_default_r.png";
		}
	}
	
	/**
	 * When the path is missing, an empty file is created at it and a dialog is shown, and the
	 * preview attempt still follows. ImageIO.read returns null for a file it cannot decode, so
	 * getHeight below throws NullPointerException; the catch then leaves the button icon and the
	 * side's path unchanged.
	 */
	public void setImage(String path, String side){
		
		try{
			// The throw only routes to the dialog below, and the empty file stays in place.
			if (!new File(path).exists()){
				new File(path).createNewFile();
				throw new IOException(path+" wurde nicht gefunden!");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			JOptionPane.showMessageDialog(OnOff.this, path+" wurde nicht gefunden! Es wurde eine Dummydatei erzeugt.", "Dateifehler", JOptionPane.ERROR_MESSAGE);
		}
		
		try{
			if (side.equals("left")){
				// The preview is loaded from the temp PNG copy, while the target size comes from
				// reading the original file, which is read twice.
				picLeft = new ImageIcon(convertToPng(path,side));
				// scaleImage takes the height before the width.
				picLeft.setImage(scaleImage(picLeft.getImage(), ImageIO.read(new File(path)).getHeight(), ImageIO.read(new File(path)).getWidth()));
				tbtnSendLeft.setIcon(picLeft);
				// The side's path is updated only after the icon was built, so on a read failure
				// the previous path stays.
				LEFT_IMAGE=path;
			}
			else{
				picRight = new ImageIcon(convertToPng(path,side));
				picRight.setImage(scaleImage(picRight.getImage(), ImageIO.read(new File(path)).getHeight(), ImageIO.read(new File(path)).getWidth()));
				tbtnSendRight.setIcon(picRight);
				RIGHT_IMAGE=path;
			}
			
		}
		catch (IOException | NullPointerException e)
		{
			System.out.println("scaling error");
			e.printStackTrace();
		}
	}
	
	/**
	 * Note the order of the arguments: height comes before width. The longer side becomes 200 and
	 * the aspect ratio is kept. For example, width 800 and height 600 give 200 × 150, width 300
	 * and height 600 give 100 × 200, and a square gives 200 × 200.
	 */
	private Image scaleImage(Image image, double height, double width){
		// The results are truncated to int, so width 800 and height 601 give h = 601 * 200 / 800 =
		// 150.25, drawn as 200 × 150.
		int sz = 200;
		double h;
		double w;
		if (width>=height){
			h = height*sz/width;
			w=sz;
		}
		else {
			h=sz;
			w = width*sz/height;
		}
		// getScaledInstance is given the width first, then the height.
		return image.getScaledInstance((int)w, (int)h, Image.SCALE_DEFAULT);
	}
	
	/**
	 * Reopens a fresh chooser until the user cancels, which returns an empty string, or picks a
	 * file with one of the four accepted extensions.
	 */
	private String searchImage(){
		System.out.println("search called");
		String path="";
		int result;
		JFileChooser fc;
		while (true){
			fc = new JFileChooser();
			fc.setDialogTitle("Bilddatei wählen...");
			fc.setFileFilter(new FileNameExtensionFilter("Imagefilter: png, gif, bmp, jpg" ,"png", "gif", "bmp","jpg"));
			result = fc.showOpenDialog(getParent());
			if(result == JFileChooser.CANCEL_OPTION){
				System.out.println("result "+result);
				return path;
			}
			String selected = fc.getSelectedFile().getAbsolutePath();
			// a file name without a dot has no extension
			int dot = selected.lastIndexOf(".");
			// The check ignores case, so "photo.JPG" gives ".jpg" and is accepted, while
			// "photo.jpeg" gives ".jpeg" and is rejected.
			String ext = dot >= 0 ? selected.substring(dot).toLowerCase() : "";
			if (ext.equals(".png")||ext.equals(".gif")||ext.equals(".bmp")||ext.equals(".jpg")){
				break;
			}
			// After this message the loop opens a new chooser.
			JOptionPane.showMessageDialog(OnOff.this, "Bitte wählen Sie eine Datei mit unterstütztem Dateiformat (bmp, gif, jpg, png)", "Formatfehler", JOptionPane.INFORMATION_MESSAGE);
		}
		
		System.out.println("extension ok");
		// Reads the file selected in the chooser of the last pass, the one that passed the
		// extension check.
		path=fc.getSelectedFile().getAbsolutePath();
		
		return path;
	}

	/**
	 * Re-encodes the image as PNG into the temp file of its side and returns that path even when
	 * writing failed. Any old temp file is deleted first, so a failed write leaves no stale
	 * preview behind; the window listener deletes both files on close.
	 */
	private String convertToPng(String path, String side){
		File temp;
		
		if (side.equals("left")){
			temp = new File(System.getProperty("user.dir")+"/defaultImages/"+"temp_l.png");
		}else{
			temp = new File(System.getProperty("user.dir")+"/defaultImages/"+"temp_r.png");
		}
		
		if (temp.exists()){
			temp.delete();
		}
		try{
			// ImageIO.read gives null for an undecodable file, and ImageIO.write then throws
			// IllegalArgumentException, which is caught here together with I/O errors.
			ImageIO.write(ImageIO.read(new File(path)), "png", temp);
		}
		catch(IOException | IllegalArgumentException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(OnOff.this, "Die Datei "+path+" konnte nicht als temporäre png-Datei geschrieben werden.", "Lese- oder Schreibfehler", JOptionPane.ERROR_MESSAGE);
		}
		
		return temp.getAbsolutePath();
	}
	
	/**
	 * Stores a PNG copy as the user default of one side, which checkUserDefaults picks up at the
	 * next start; the current LEFT_IMAGE or RIGHT_IMAGE is not changed.
	 */
	private void setAsDefault(String path,String side){
		File def_path;
		
		if (side.equals("left")){
			def_path = new File(System.getProperty("user.dir")+"/defaultImages/"+"user_default_l.png");
		}
		else{
			def_path = new File(System.getProperty("user.dir")+"/defaultImages/"+"user_default_r.png");
		}
		
		// The old default is deleted before writing, so a failed write leaves no user default, and
		// the next start falls back to the built-in image.
		if (def_path.exists()){
			def_path.delete();
		}
		try{
			ImageIO.write(ImageIO.read(new File(path)), "png", def_path);
		}catch(IOException | IllegalArgumentException ex){
			ex.printStackTrace();
			JOptionPane.showMessageDialog(OnOff.this, "Die Datei "+path+" konnte nicht als default nach "+System.getProperty("user.dir")+"/defaultImages/ kopiert werden.", "Lese- oder Schreibfehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void main(String[] args)
	{
		 // The window is built and shown on the event thread, as Swing requires.
		 SwingUtilities.invokeLater(new Runnable() {
			 public void run() {
			 		OnOff onoff = new OnOff();
			 		onoff.setVisible(true);
			 }
		});
	}
	
}
