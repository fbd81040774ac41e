/*
 * Panel with a fixed-width position label on the left and a message label filling the rest, which
 * starts with the translated "Ready". setPosition and setStatusMessage only replace the text of
 * these labels.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.app.WPApp;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel m_status_msg;
	private JLabel m_pos;

	public StatusBar() {
		super();

		m_pos = new JLabel("", JLabel.CENTER);
		// A preferred width of 100 fixes the label's width in the WEST slot, while BorderLayout
		// stretches its height to fit the bar, so a height of 0 does no harm.
		m_pos.setPreferredSize(new Dimension(100, 0));
		m_pos.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(5,
				5, 5, 5)));
		m_status_msg = new JLabel(WPApp.tr("Ready"));
		m_status_msg.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(5,
				5, 5, 5)));

		// Wrapping the message in its own BorderLayout panel lets it fill all the width left of
		// the position label.
		JPanel main = new JPanel(new BorderLayout(5, 5));
		main.add(m_status_msg, BorderLayout.CENTER);

		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		add(m_pos, BorderLayout.WEST);
		add(main, BorderLayout.CENTER);
	}

	public void setPosition(String pos) {
		m_pos.setText(pos);
	}

	public void setStatusMessage(String msg) {
		m_status_msg.setText(msg);
	}
}
