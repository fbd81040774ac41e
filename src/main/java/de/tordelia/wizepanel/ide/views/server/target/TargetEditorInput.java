/*
 * Adapts a Target to the workbench editor-input contract, so an editor can be opened for it. Name,
 * tooltip, equals and hashCode all go through getName, which keeps equality and hash consistent
 * when the workbench looks for an open editor.
 */
package de.tordelia.wizepanel.ide.views.server.target;

import de.tordelia.wizepanel.ide.model.Target;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for one target, named after its parameter name.
 */
public class TargetEditorInput implements IEditorInput {

	private final Target target;

	public TargetEditorInput(Target target) {
		this.target = target;
	}

	public Target getTarget() {
		return target;
	}

	@Override
	public Object getAdapter(Class adapter) {
	    return null;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Target.ICON;
	}

	@Override
	public String getName() {
		// The name is read from the target's parameters on each call rather than stored here, so a
		// null name makes equals and hashCode throw.
		return target.getParams().getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		// Returning null means the editor is not restored on restart.
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TargetEditorInput other = (TargetEditorInput) obj;
		// Equality is by name alone, so two targets with the same name share one editor.
		return getName().equals(other.getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
