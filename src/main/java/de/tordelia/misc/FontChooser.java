/*
 * Dialog for picking a font as a string of the form name-style-size, from three lists with text
 * fields above them and a preview field below. setFontString splits an incoming string and selects
 * the matching list entries. Each finished selection change goes through valueChanged, which
 * rebuilds the string and sets the preview font. When an attribute was given through setProperty,
 * valueChanged also writes the string to it at once. exec shows the dialog and returns the code
 * stored by actionPerformed, and fontString reads the result back from the preview field's font.
 */
package de.tordelia.misc;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templateeditor.MyDialog;
import de.tordelia.wizepanel.templateeditor.Txt;
import de.tordelia.wizepanel.templateeditor.WPTemplates;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FontChooser extends MyDialog implements ActionListener, ListSelectionListener
{

	private static final long serialVersionUID = 0L;
	/**
	 * Set to DIALOG_CANCEL by exec and replaced by actionPerformed when a button is pressed; exec
	 * reads it after setVisible(true) returns.
	 */
	private int return_value;
	private final JTextField	m_font_name;
	private final JTextField	m_font_style;
	private final JTextField	m_font_size;
	private final JList<String>	m_font_names;
	private final JList<String>	m_font_styles;
	private final JList<String>	m_font_sizes;
	private final JTextField	m_preview;
	/**
	 * Attribute that receives each new font string from valueChanged; while it is null no
	 * attribute is updated.
	 */
	private AbstractAttribute	prop;

	public FontChooser(WPTemplates templates)
	{
		super(templates.frame());
		setTitle(WPApp.tr("font_chooser"));
		setSize(640, 380);
		setMinimumSize(new Dimension(640, 380));
		setLocationRelativeTo(templates.frame());

		m_font_name = new JTextField();
		m_font_names = new JList<>(templates.fonts());
		m_font_names.addListSelectionListener(this);
		JScrollPane font_names_sp = new JScrollPane(m_font_names);
		font_names_sp.setPreferredSize(new Dimension(250, 200));

		m_font_size = new JTextField();
		m_font_size.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent event)
			{
				// Typing a size selects that entry in the size list, which fires valueChanged and
				// so updates the preview; text that is not a whole number is ignored.
				if (m_font_size.getText() == null || m_font_size.getText().isEmpty())
					return;
				try
				{
					Integer fs = Integer.parseInt(m_font_size.getText());
					// Parsing and formatting again drops leading zeros, so "012" selects the list
					// entry "12".
					m_font_sizes.setSelectedValue(String.valueOf(fs), true);
				}
				catch (NumberFormatException ex)
				{
				}
			}
		});
		// Sizes 3 to 402 as strings, 400 entries; setFontString reads the last one as the largest
		// size.
		String[] fs = new String[400];
		for (int i = 0; i < fs.length; i++)
			fs[i] = String.valueOf(3 + i);
		m_font_sizes = new JList<>(fs);
		m_font_sizes.addListSelectionListener(this);
		JScrollPane font_sizes_sp = new JScrollPane(m_font_sizes);
		font_sizes_sp.setPreferredSize(new Dimension(150, 200));

		m_font_style = new JTextField();
		String[] f = new String[] { WPApp.tr("font.plain"), WPApp.tr("font.italic"), WPApp.tr("font.bold"),
				WPApp.tr("font.bolditalic") };
		m_font_styles = new JList<>(f);
		m_font_styles.addListSelectionListener(this);
		JScrollPane font_styles_sp = new JScrollPane(m_font_styles);
		font_styles_sp.setPreferredSize(new Dimension(150, 200));

		// build list
		JPanel font_names_p = new JPanel(new BorderLayout());
		font_names_p.add(m_font_name, BorderLayout.NORTH);
		font_names_p.add(new JScrollPane(m_font_names), BorderLayout.CENTER);

		JPanel font_style_p = new JPanel(new BorderLayout());
		font_style_p.add(m_font_style, BorderLayout.NORTH);
		font_style_p.add(font_styles_sp, BorderLayout.CENTER);

		JPanel font_size_p = new JPanel(new BorderLayout());
		font_size_p.add(m_font_size, BorderLayout.NORTH);
		font_size_p.add(font_sizes_sp, BorderLayout.CENTER);

		JPanel font_list = new JPanel(new GridLayout(1, 3, 5, 5));
		font_list.add(font_names_p);
		font_list.add(font_style_p);
		font_list.add(font_size_p);

		JButton ok = new JButton(WPApp.tr("button.ok"));
		ok.setActionCommand("button.ok");
		ok.addActionListener(this);

		JButton cancel = new JButton(WPApp.tr("button.cancel"));
		cancel.setActionCommand("button.cancel");
		cancel.addActionListener(this);

		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);

		// build preview and buttons
		JPanel preview_buttons = new JPanel(new BorderLayout());
		m_preview = new JTextField(WPApp.tr("font.preview_text"));
		m_preview.setPreferredSize(new Dimension(0, 100));
		m_preview.setBorder(BorderFactory.createLoweredBevelBorder());
		m_preview.setHorizontalAlignment(SwingConstants.CENTER);
		preview_buttons.add(m_preview, BorderLayout.CENTER);
		preview_buttons.add(buttons, BorderLayout.SOUTH);

		// build mainpanel
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.add(font_list, BorderLayout.CENTER);
		mainPanel.add(preview_buttons, BorderLayout.SOUTH);
		setContentPane(mainPanel);
	}

	public void setProperty(AbstractAttribute a)
	{
		prop = a;
	}

	public void setFontString(String fontname)
	{
		// Only the first part and the last two have fixed roles, so hyphens inside the name
		// survive: "Noto-Sans-X-12" gives name Noto-Sans, style X, size 12. Fewer than three parts
		// changes nothing.
		String fontnames[] = fontname.split("-");
		if (fontnames.length < 3)
			return;
		String size = fontnames[fontnames.length - 1];
		String style = fontnames[fontnames.length - 2];
		String name = fontnames[0];
		if (fontnames.length != 3)
		{
			for (int i = 1; i < fontnames.length - 2; i++)
				name += "-" + fontnames[i];
		}
		m_font_name.setText(name);
		// Each selection here fires valueChanged, which returns early until all three lists have a
		// selection, and writes to the attribute if one is already set.
		m_font_names.setSelectedValue(name, true);

		m_font_style.setText(style);
		m_font_styles.setSelectedIndex(Txt.style2number(style));

		m_font_size.setText(size);
		m_font_sizes.setSelectedValue(size, true);
		// if font size is not available, select the next larger size in the list
		if (m_font_sizes.getSelectedIndex() == -1)
		{
			try
			{
				int lastsize = Integer.parseInt(m_font_sizes.getModel().getElementAt(m_font_sizes.getModel().getSize() - 1));
				int current = Integer.parseInt(size) + 1;
				if (current > lastsize)
					current = lastsize;
				while (m_font_sizes.getSelectedIndex() == -1 && current <= lastsize)
				{
					m_font_sizes.setSelectedValue(String.valueOf(current), true);
					current++;
				}
			}
			catch (NumberFormatException ex)
			{
			}
		}
		// The preview font comes from the given string itself, after the list selections, so
		// fontString returns it until the next selection change.
		m_preview.setFont(WpTemplateUtils.str2font(fontname));
	}

	public void setSampleText(String text)
	{
		m_preview.setText(text);
	}

	public String fontString()
	{
		return WpTemplateUtils.font2str(m_preview.getFont());
	}

	public int exec()
	{
		// Presetting cancel means that closing the window without pressing a button reports
		// DIALOG_CANCEL.
		return_value = DIALOG_CANCEL;
		setVisible(true);
		return return_value;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Only the ok button's action command yields DIALOG_OK; any other command, including null,
		// counts as cancel.
		if (e.getActionCommand() != null && e.getActionCommand().equals("button.ok"))
			return_value = DIALOG_OK;
		else
			return_value = DIALOG_CANCEL;
		setVisible(false);
	}

	public void valueChanged(ListSelectionEvent e)
	{
		// Skips intermediate events while a selection is still changing, and stops here until a
		// name, a style and a size are all selected.
		if (e != null && e.getValueIsAdjusting())
			return;
		if (m_font_names.getSelectedValue() == null || m_font_styles.getSelectedIndex() == -1
				|| m_font_sizes.getSelectedValue() == null)
			return;

		// The style part comes from Txt.number2style for the selected index, not from the
		// translated text shown in the list, which goes only into the style field below.
		String fs = String.format("%s-%s-%s", m_font_names.getSelectedValue(), Txt.number2style(m_font_styles.getSelectedIndex()),
				m_font_sizes.getSelectedValue());

		m_font_name.setText(m_font_names.getSelectedValue());
		m_font_style.setText(m_font_styles.getSelectedValue());
		m_font_size.setText(m_font_sizes.getSelectedValue());

		m_preview.setFont(WpTemplateUtils.str2font(fs));

		// The attribute is written on every change, before OK or Cancel is pressed.
		if (prop != null)
			prop.setValue(fontString());
	}
}
