/*
 * Wraps one selected string and a single combo box built from the given items. The combo box is
 * reused as the editor and is set back to the stored item each time it is fetched. When translate
 * is set, item text passes through WPApp.tr for display in the list and in getFormattedValue,
 * while getValue and writes keep the raw item.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.app.WPApp;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ListAttribute extends AbstractAttribute {
	private String cur_item = "";

	private final JComboBox<String> editor;
	private final boolean translate;

	public ListAttribute(String name, String[] items, String selected_item, boolean translate,
			boolean isEditable) {
		super(name);

		this.translate = translate;
		this.cur_item = selected_item;
		editor = new JComboBox<String>(items);
		editor.setEditable(isEditable);

		if (translate) {
			ComboBoxRenderer renderer = new ComboBoxRenderer();
			editor.setRenderer(renderer);
		}
	}

	@Override
	public JComboBox<String> getStringComboBox() {
		// Resetting the selection is needed because the same combo box instance is handed out on
		// every call and may still show an earlier choice.
		editor.setSelectedItem(cur_item);

		return editor;
	}

	@Override
	public String getFormattedValue() {
		if (translate) {
			return WPApp.tr(cur_item);
		}

		return cur_item;
	}

	@Override
	public String getValue() {
		return cur_item;
	}

	@Override
	public boolean isProperty() {
		return true;
	}

	@Override
	public void setInternalValue(String value) {
		cur_item = value;
	}

	@Override
	public EditorType getEditorType() {
		return EditorType.LIST;
	}

	private class ComboBoxRenderer extends JLabel implements ListCellRenderer<String> {
		private static final long serialVersionUID = 1L;

		public ComboBoxRenderer() {
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends String> list, String value,
				int index, boolean isSelected, boolean cellHasFocus) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Only the displayed text is translated; the list item itself stays untranslated.
			setText(WPApp.tr(value));

			return this;
		}
	}
}
