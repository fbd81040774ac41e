package de.tordelia.wizepanel.ide.dialogs.wpres;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

class DialogComposite extends org.eclipse.swt.widgets.Composite {

	public DialogComposite(Composite parent) {
		super(parent, SWT.NONE);
	}

	/**
	 * If item is not already part of the combo's items, it is added. In any case, the item is selected.
	 * 
	 * @param combo
	 *            The combo to add and select the item
	 * @param item
	 *            The object to add and select
	 */
	public void add_to_combo_and_select(Combo combo, String item) {
		if (combo.indexOf(item) == -1) {
			combo.add(item);
		}
		// The index is looked up again after a possible add, so the item is selected whether it
		// was already listed or just appended.
		combo.select(combo.indexOf(item));
	}

	/**
	 * Removes an item from the combo's items list.
	 * 
	 * @param combo
	 *            The combo to remove the item from
	 * @param item
	 *            The object to remove
	 */
	public void remove_from_combo(Combo combo, String item) {
		combo.remove(item);
	}

}
