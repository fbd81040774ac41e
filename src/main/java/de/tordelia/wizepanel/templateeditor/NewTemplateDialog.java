/*
 * Modal dialog that collects a new template's title, display type, description and
 * transparent-background flag, and also shows an existing template's info. showNewDialog and open
 * first set the result to cancel, then block in setVisible(true) until the dialog hides, and
 * return what actionPerformed recorded. The caller then reads the entered values through the
 * template getters. The display is either an entry of the combo box filled from WpDisplayUtils or,
 * when the custom checkbox is selected, a new Display built from the spinners and the color-depth
 * box; the checkbox listener enables only one of these two inputs at a time.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.WpDisplayUtils;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.templates.Template;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

public class NewTemplateDialog extends MyDialog implements ActionListener,
		ITemplateSettings {

	private static final long serialVersionUID = 0L;

	/**
	 * Holds the result of the last showing; only the OK button sets it to DIALOG_OK.
	 */
	private int return_value;

	private final JTextField m_title;
	private final JComboBox<Display> m_type;
	private final JTextArea m_type_desc;
	private final JTextArea m_desc;
	/**
	 * These fields are not final because create_custom_panel assigns them while the constructor
	 * runs.
	 */
	private JCheckBox custom_panel_checkbox;
	private final JPanel custom_panel;
	private JSpinner custom_width;
	private JSpinner custom_height;
	private JComboBox<String> custom_color_depth;
	private final JCheckBox bg_transparent;
	private final JButton ok;

	public NewTemplateDialog(Frame parent) {
		super(parent);

		setSize(640, 480);
		setMinimumSize(new Dimension(640, 480));
		setLocationRelativeTo(parent);

		JPanel title_panel = new JPanel(new BorderLayout());
		title_panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(WPApp.tr("title")), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		m_title = new JTextField();
		title_panel.add(m_title, BorderLayout.CENTER);

		List<Display> displays = WpDisplayUtils.getDisplays();
		// The combo box keeps the displays in the order that getDisplays returns them.
		m_type = new JComboBox<>(new Vector<Display>(displays));

		m_type.setRenderer(new MyTypeRenderer());
		m_type_desc = new JTextArea();
		// A preferred width of 0 with a height of 50 leaves the width to the layout.
		m_type_desc.setPreferredSize(new Dimension(0, 50));
		m_type_desc.setEditable(false);

		bg_transparent = new JCheckBox(WPApp.tr("transparent"), false);

		JPanel panel_description = new JPanel(new BorderLayout());
		panel_description.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(WPApp.tr("desc")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		m_desc = new JTextArea();
		m_desc.setWrapStyleWord(true);
		m_desc.setLineWrap(true);
		panel_description.add(new JScrollPane(m_desc), BorderLayout.CENTER);

		JPanel type_panel2 = new JPanel(new BorderLayout());
		type_panel2.add(m_type, BorderLayout.NORTH);
		type_panel2.add(new JScrollPane(m_type_desc), BorderLayout.CENTER);

		custom_panel = create_custom_panel();
		// Selecting and then deselecting fires itemStateChanged twice, which leaves the type box
		// enabled and the custom inputs disabled. Setting false alone would fire nothing, because
		// the checkbox starts unselected. This must come after custom_panel is assigned, since the
		// listener reads that field.
		custom_panel_checkbox.setSelected(true);
		custom_panel_checkbox.setSelected(false);
		JPanel type_panel = new JPanel(new GridLayout(1, 2));
		type_panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(WPApp.tr("type")), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));
		type_panel.add(type_panel2);
		type_panel.add(custom_panel);

		// Capping the title and type panels at their preferred height makes the vertical BoxLayout
		// give all extra height to the description area.
		Dimension pref = title_panel.getPreferredSize();
		Dimension max = title_panel.getMaximumSize();
		title_panel.setMaximumSize(new Dimension((int) max.getWidth(),
				(int) pref.getHeight()));
		pref = type_panel.getPreferredSize();
		max = type_panel.getMaximumSize();
		type_panel.setMaximumSize(new Dimension((int) max.getWidth(),
				(int) pref.getHeight()));

		JPanel sub = new JPanel();
		sub.setLayout(new javax.swing.BoxLayout(sub,
				javax.swing.BoxLayout.Y_AXIS));
		sub.add(title_panel);
		sub.add(type_panel);
		sub.add(panel_description);
		sub.add(bg_transparent);
		sub.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

		ok = new JButton(WPApp.tr(BUTTON_OK));
		ok.setActionCommand(BUTTON_OK);
		ok.addActionListener(this);
		JButton cancel = new JButton(WPApp.tr(BUTTON_CANCEL));
		cancel.setActionCommand(BUTTON_CANCEL);
		cancel.addActionListener(this);
		JPanel south = new JPanel();
		south.add(ok);
		south.add(cancel);

		setLayout(new BorderLayout(5, 5));
		add(sub, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/**
	 * Builds a grid of four rows by two columns: the checkbox beside an empty label, then width,
	 * height and color depth, each with a right-aligned label. The listener disables the type box
	 * while custom is selected, and sets every grid component except the checkbox to the checkbox
	 * state.
	 */
	private JPanel create_custom_panel() {

		custom_panel_checkbox = new JCheckBox(WPApp.tr("custom"));
		custom_panel_checkbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				m_type.setEnabled(!custom_panel_checkbox.isSelected());
				for (Component c : custom_panel.getComponents()) {
					if (c != custom_panel_checkbox)
						c.setEnabled(custom_panel_checkbox.isSelected());
				}
			}
		});
		// The defaults are 320 by 240, each settable from 0 to 65535 in steps of 1.
		custom_width = new JSpinner(new SpinnerNumberModel(320, 0, 65535, 1));
		custom_height = new JSpinner(new SpinnerNumberModel(240, 0, 65535, 1));
		// The depths are strings, and templateDisplay parses the selected one back into an int.
		custom_color_depth = new JComboBox<>(new String[] { "1", "4", "8",
				"32" });
		JPanel panel = new JPanel(new GridLayout(4, 2, 5, 5));
		panel.add(custom_panel_checkbox);
		panel.add(new JLabel());
		JLabel label = new JLabel(WPApp.tr("attr.w") + ":");
		label.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(label);
		panel.add(custom_width);
		label = new JLabel(WPApp.tr("attr.h") + ":");
		label.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(label);
		panel.add(custom_height);
		label = new JLabel(WPApp.tr("color_depth") + ":");
		label.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(label);
		panel.add(custom_color_depth);
		return panel;
	}

	public int showNewDialog() {
		// This is reset before showing, so closing by Cancel or Escape returns DIALOG_CANCEL.
		return_value = DIALOG_CANCEL;
		m_title.setText("");
		m_desc.setText("");
		custom_panel_checkbox.setSelected(false);
		m_type.setEnabled(true);
		setTitle(WPApp.tr("new_template"));
		// The dialog is modal, so this call returns only after actionPerformed hides it.
		setVisible(true);

		return return_value;
	}

	public boolean open(Template template) {
		m_title.setText(template.title());

		// Custom mode is chosen first, and the loop switches back to the first combo entry equal
		// to the template's display. If no entry is equal, custom stays selected and the spinners
		// below show the template's own size and depth.
		custom_panel_checkbox.setSelected(true);

		Display display = WpDisplayUtils.getDisplay(template.type());

		for (int i = 0; i < m_type.getItemCount(); i++) {
			Display d = m_type.getItemAt(i);
			if (display.toString().equals(d.toString())) {
				// Writes to standard error whether an entry with the same text as the template's
				// display is also equal to it.
				System.err.println(d.equals(display));
			}
			if (d.equals(display)) {
				m_type.setSelectedIndex(i);
				custom_panel_checkbox.setSelected(false);
				break;
			}
		}

		m_desc.setText(template.description());

		// The background counts as transparent when the template has no background color.
		bg_transparent.setSelected(template.backgroundColor() == null);

		custom_width.setValue(template.getWidth());
		custom_height.setValue(template.getHeight());
		// A non-editable JComboBox ignores setSelectedItem for a value that is not in its list, so
		// a depth other than 1, 4, 8 or 32 leaves the previous selection.
		custom_color_depth.setSelectedItem(String.valueOf(template.getDisplay()
				.getColorDepth()));

		setTitle(WPApp.tr("template_info"));
		return_value = DIALOG_CANCEL;
		setVisible(true);

		// Returns true only when the dialog was closed with OK.
		return return_value == DIALOG_OK;
	}

	public String templateTitle() {
		return m_title.getText();
	}

	public Display templateDisplay() {
		// In custom mode a new Display named "custom" is built from the current inputs; for
		// example, 320, 240 and "8" give Display("custom", 320, 240, 8). Otherwise the selected
		// combo entry is returned.
		if (custom_panel_checkbox.isSelected()) {
			return new Display("custom", Integer.parseInt(custom_width
					.getValue().toString()), Integer.parseInt(custom_height
					.getValue().toString()), Integer
					.parseInt(custom_color_depth.getSelectedItem().toString()));
		}
		return (Display) m_type.getSelectedItem();
	}

	public boolean templateTransparentBackground() {
		return bg_transparent.isSelected();
	}

	public String templateDescription() {
		return m_desc.getText();
	}

	/**
	 * Handles the OK and Cancel buttons and the Escape binding. Only the OK command records
	 * DIALOG_OK; Cancel and Escape, whose command is null, leave the result unchanged. Every path
	 * hides the dialog, which lets the blocked setVisible call in showNewDialog or open return.
	 */
	public void actionPerformed(ActionEvent e) {
		String ac = e.getActionCommand();
		if (ac != null) {
			if (ac.equals(BUTTON_OK)) {
				return_value = DIALOG_OK;
			}
		}

		setVisible(false);
	}

	/**
	 * Draws each display as "[text] title", shows a translated label for the custom type and an
	 * empty text for null, and uses the list's selection colors for the selected row.
	 */
	class MyTypeRenderer extends JLabel implements
			ListCellRenderer<Display> {

		private static final long serialVersionUID = 1L;

		public MyTypeRenderer() {
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}

		@Override
		public Component getListCellRendererComponent(
				JList<? extends Display> list, Display value, int index,
				boolean isSelected, boolean cellHasFocus) {

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			if (value == null) {
				setText("");
			} else if (value.getType() == Display.Type.TYPE_CUSTOM) {
				setText(WPApp.tr("custom+++"));
			} else {
				setText("[" + value.toString() + "] " + value.getTitle());
			}
			return this;
		}
	}

}
