/*
 * Callback that CsvPreviewTable fires after a user changes a column role.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard.csv;

public interface CsvPreviewTableChangeListener {
	public void changed();
}
