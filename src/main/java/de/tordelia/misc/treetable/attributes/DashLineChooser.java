/*
 * Dialog for picking a line dash pattern from presets or typed text, with a live preview. Presets
 * and typing both pass through setPattern, which parses the text into float dashes for the
 * preview; only preset choices and setDashLine rewrite the text field. Callers set the start
 * pattern and width with setDashLine, call exec for the result, then read dashLineString.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templateeditor.MyDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Hilfsdialog für die Auswahl eines Linien-Musters.
  */
public class DashLineChooser 
	extends MyDialog
	implements ActionListener {

	private static final long serialVersionUID = 0L;

	/** 0 = OK, 1 = abgebrochen. */
	private int return_value;

	private final JComboBox<String> m_list_of_dashes;
	private final JTextField m_pattern;
	private final DashPreview m_preview;


	public DashLineChooser(Frame owner) {
		super(owner);
		this.setTitle( WPApp.tr("dashline_chooser") );
		this.setSize(640, 380);
		this.setMinimumSize( new Dimension(640, 380) );
		this.setLocationRelativeTo(owner);

		/* Vorgabe für häufig verwendete Linien.
		  */
		String[] preset = { "", "10 10", "5 5", "20 5 1 5" };
		m_list_of_dashes = new JComboBox<String>(preset);
		// A preset choice updates both the preview and the text field.
		m_list_of_dashes.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				setPattern(m_list_of_dashes.getSelectedItem().toString(), true);
			}
		});
	

		/* Vorschau und Eingabefeld für ein Muster.
		  */
		m_preview = new DashPreview();
		m_preview.setBorder( BorderFactory.createTitledBorder(WPApp.tr("view.preview")) );
		m_pattern = new JTextField();
		// Uses keyReleased so the field already holds the new character; display is off so the
		// text isn't rewritten under the cursor while typing.
		m_pattern.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				setPattern(m_pattern.getText(), false);
			}
		});
		
		JPanel panel_input = new JPanel(new BorderLayout(5, 5));
		panel_input.add(new JLabel(WPApp.tr("pattern")), BorderLayout.WEST);
		panel_input.add(m_pattern, BorderLayout.CENTER);
		
		/* Freie Eingabe mit Vorschau.
		  */
		JPanel panel_free = new JPanel(new BorderLayout(5,5));
		panel_free.add(m_list_of_dashes, BorderLayout.NORTH);
		panel_free.add(m_preview, BorderLayout.CENTER);
		panel_free.add(panel_input, BorderLayout.SOUTH);



		/* Bedienelemente für die Interaktion des Dialogs.
		  */
		JButton btn_ok = new JButton(WPApp.tr("button.ok"));
		btn_ok.setActionCommand("button.ok");
		btn_ok.addActionListener(this);
		JButton btn_cancel = new JButton(WPApp.tr("button.cancel"));
		btn_cancel.setActionCommand("button.cancel");
		btn_cancel.addActionListener(this);

		JPanel panel_buttons = new JPanel();
		panel_buttons.add(btn_ok);
		panel_buttons.add(btn_cancel);
		


		/* Content Pane weitergestalten
		  */
		JPanel panel_content = new JPanel(new BorderLayout(5, 5));
		panel_content.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5) );

		panel_content.add(panel_free, BorderLayout.CENTER);
		panel_content.add(panel_buttons, BorderLayout.SOUTH);
		this.setContentPane(panel_content);
		
		// Focus goes to the pattern field once the window opens, so typing works at once.
		this.addWindowListener( new WindowAdapter(){
			public void windowOpened(WindowEvent e){
				m_pattern.requestFocus();
			}
		});
	}
	

	public void setDashLine(String pattern, int line_width) {
		m_preview.setLineWidth(line_width);
		setPattern(pattern, true);
	}

	/**
	 * Round-trips the typed text through str2linedashes and linedashes2str, so the result is in
	 * the form linedashes2str produces, not the raw input.
	 */
	public String dashLineString(){
		return WpTemplateUtils.linedashes2str(
		           WpTemplateUtils.str2linedashes( m_pattern.getText() )
		       );
	}

	/**
	 * The result is preset to DIALOG_CANCEL before showing, so only the OK button yields
	 * DIALOG_OK; it is read once setVisible returns.
	 */
	public int exec(){
		this.return_value = DIALOG_CANCEL;
		this.setVisible(true);
		return return_value;
	}
	

	public void actionPerformed(ActionEvent ae){
		// Any command other than button.ok, including a null one, counts as cancel; either way the
		// dialog hides.
		if (ae.getActionCommand() != null && ae.getActionCommand().equals("button.ok")){
			return_value = DIALOG_OK;
		} else {
			return_value = DIALOG_CANCEL;
		}
		this.setVisible(false);
	}


	private void setPattern(String p, boolean display) {
		float[] dashes = WpTemplateUtils.str2linedashes( p );
		m_preview.setDashLine(dashes);

		// When display is set, the field is rewritten from the parsed values, each cast to int and
		// joined by single spaces, so fractions are cut; e.g. dashes 20, 5, 1, 5 become "20 5 1
		// 5", and null dashes clear the field.
		if   (display) {
			if   (dashes == null) {
			      m_pattern.setText("");
			} else {
				String[] s_dashes = new String[dashes.length];
				for (int i = 0; i < dashes.length; ++i)
					 s_dashes[i] = String.valueOf( (int)dashes[i] );
				m_pattern.setText( WpUtils.implode(" ", s_dashes) );
			}
		}
    }
    

	class DashPreview extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Starts at x=25 and y=25; its end point is moved on every paint.
		 */
		private final Line2D.Double m_line = new Line2D.Double(25.0, 25.0, 100.0, 25.0);
		private int   m_line_width = 1;
		private int   m_line_close = BasicStroke.CAP_BUTT;
		private float[] m_line_dashes = null;


		public void setDashLine(float[] dashes) {
			m_line_dashes = dashes;
			repaint();
		}

		public void setLineWidth(int width) {
			m_line_width = width;
			repaint();
		}
		
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D)g;
			// Leaves a 50 pixel margin at the right, e.g. a 600 pixel wide panel draws from x=25
			// to x=550.
			m_line.x2 = getWidth() - 50;
			// Null dashes draw a solid line; otherwise the pattern starts at phase 0 with miter
			// limit 1.
			if (m_line_dashes != null) {
				g2.setStroke(new BasicStroke(
				                 m_line_width,
				                 m_line_close, BasicStroke.JOIN_MITER,
				                 1.0f,
				                 m_line_dashes, 0.0f
				             ));
			} else {
				g2.setStroke(new BasicStroke(
				                 m_line_width,
				                 m_line_close, BasicStroke.JOIN_MITER
				             ));
			}
			g2.draw(m_line);
		}
	}

}
