/*
 * Editor input that identifies a template by name alone. The name serves as label and tooltip, and
 * equality and hashing use only that name, so two inputs for the same template compare equal and
 * the workbench can match an already open editor.
 */
package de.tordelia.wizepanel.ide.views.templates;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class TemplateEditorInput implements IEditorInput {
	private final String tpl_name;
	
	public TemplateEditorInput(String tpl_name) {
		this.tpl_name = tpl_name;
	}
	
	@Override
	public Object getAdapter(Class adapter) {	
		return null;
	}

	@Override
	public boolean exists() {
		// Always reports true; the input performs no existence check.
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return tpl_name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return tpl_name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TemplateEditorInput other = (TemplateEditorInput) obj;
		return tpl_name.equals(other.tpl_name);
	}

	@Override
	public int hashCode() {
		return tpl_name == null ? 0 : tpl_name.hashCode();
	}

}
