/*
 * Makes the value column of the placeholder table editable as free text. Every row can be edited,
 * and the cell shows the PlaceholderDetails value. A committed edit writes the string back into
 * that object, redraws the table and asks the owning SendTemplate to redraw its preview.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres.placeholders;

import de.tordelia.wizepanel.ide.dialogs.wpres.SendTemplate;
import de.tordelia.wizepanel.templates.PlaceholderDetails;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class ColumnEditor extends EditingSupport {
    private final TableViewer viewer;
    private final SendTemplate send_tpl;
    private CellEditor editor;

    public ColumnEditor(final TableViewer viewer, final SendTemplate send_tpl) {
	super(viewer);
	this.viewer = viewer;
	this.send_tpl = send_tpl;
    }

    @Override
    protected CellEditor getCellEditor(final Object element) {
	// One text editor is created on first use and reused for every row.
	if (editor == null) {
	    editor = new TextCellEditor(viewer.getTable());
	}
	return editor;
    }

    @Override
    protected boolean canEdit(final Object element) {
	return true;
    }

    @Override
    protected Object getValue(final Object element) {
	return ((PlaceholderDetails) element).value;
    }

    @Override
    protected void setValue(final Object element, final Object value) {
	((PlaceholderDetails) element).value = (String) value;
	viewer.refresh();
	send_tpl.updatePreview();
    }
}
