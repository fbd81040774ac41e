/*
 * Drag-source handler for the template viewer. dragStart allows a drag only when the viewer's
 * selection is not empty. dragSetData packs the selected elements into a TemplateInfo array and
 * hands it over only when the drop target asks for the TemplateTransfer type.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.ide.views.dnd.TemplateTransfer;
import de.tordelia.wizepanel.templates.TemplateInfo;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 *
 * Implements the Drag and Drop event handling for the Drag source.
 * 
 */
public class TemplateDragListener extends DragSourceAdapter {

	private final StructuredViewer viewer;

	/**
	 * Constructor
	 * @param viewer
	 */
	public TemplateDragListener(StructuredViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		// Cancels the drag at once when nothing is selected.
		event.doit = !((StructuredSelection) viewer.getSelection()).isEmpty();
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		StructuredSelection select = (StructuredSelection) viewer.getSelection();
		
		// The selection is read again at transfer time, so the data matches what was selected when
		// the drop happened.
		TemplateInfo info [] = (TemplateInfo[]) select.toList().toArray(new TemplateInfo[select.size()]);
		// For any other requested type, event.data is left unset.
		if (TemplateTransfer.getInstance().isSupportedType(event.dataType))
			event.data = info;
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		// Nothing is cleaned up after a drag, whether it succeeded or not.
		if(!event.doit)
			return;
	}

}
