/*
 * Modal preview window showing an image in a scrollable TemplatePreview, with a chessboard picture
 * for the transparent background. The save and print buttons do no work here; they pass their
 * action commands, "file.saveas_image" and "file.print", to the listener given to the constructor.
 * Close and Escape both reach actionPerformed, which hides the dialog. setImage replaces the image
 * shown in the preview.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.gui.TemplatePreview;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TemplatePreviewDialog extends MyDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final TemplatePreview m_img;

	public TemplatePreviewDialog(Frame parent, ActionListener listener) {

		super(parent);
		setMinimumSize(new Dimension(320, 240));
		setTitle(WPApp.tr("view.preview"));

		m_img = new TemplatePreview();
		m_img.setTransparentBackgroundImage(WPApp.getFactoryImage("chessboard.png"));
		JScrollPane scroll = new JScrollPane(m_img);
		// Close sets no action command; this dialog is its only listener.
		JButton close = new JButton(WPApp.tr(BUTTON_CLOSE));
		close.addActionListener(this);
		JButton save = new JButton(WPApp.tr("file.saveas_image"));
		save.setActionCommand("file.saveas_image");
		save.addActionListener(listener);
		JButton print = new JButton(WPApp.tr("file.print"));
		print.setActionCommand("file.print");
		print.addActionListener(listener);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		panel.add(save);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(print);
		// The glue pushes Close to the right edge, while Save and Print stay on the left, 5 pixels
		// apart.
		panel.add(Box.createHorizontalGlue());
		panel.add(close);

		JPanel main = new JPanel();
		main.setLayout(new BorderLayout(5, 5));
		main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		main.add(scroll, BorderLayout.CENTER);
		main.add(panel, BorderLayout.SOUTH);

		getContentPane().add(main);
	}

	public void setImage(BufferedImage img) {
		m_img.setImage(img);
	}

	/**
	 * Reached only by Close and Escape, because this dialog is not a listener on the Save and
	 * Print buttons.
	 */
	public void actionPerformed(ActionEvent evt) {
		setVisible(false);
	}

}
