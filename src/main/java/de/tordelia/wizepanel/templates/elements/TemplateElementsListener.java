package de.tordelia.wizepanel.templates.elements;

import de.tordelia.wizepanel.templateeditor.undo.MoveResizeCommand;
import de.tordelia.wizepanel.templates.MouseHandle;
import de.tordelia.wizepanel.templates.Template;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the changes made to the elements of a template, e.g. to record them for undo.
 */
public interface TemplateElementsListener {
	void elementMovedResized(TemplateElement element, MouseHandle handle, int old_x, int old_y, boolean merge);

	void elementsMoved(MoveResizeCommand parent, boolean merge);

	void elementResized(TemplateElement element, int old_w, int old_h);

	void elementModified(TemplateElement element, String attr_name, String old_value, boolean merge);

	void elementsDeleted(List<TemplateElement> lst);

	void elementAdded(Template template, TemplateElement element);

	void elementsAdded(List<TemplateElement> lst);

	/** @param indices The layers (layer to element) before the change. */
	void elementsLayersChanged(HashMap<Integer, TemplateElement> indices);

	void elementsAligned(MoveResizeCommand parent);
}
