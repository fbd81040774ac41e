/*
 * Carries the adapter configuration that AdapterEditor displays; the workbench compares inputs to
 * decide whether an editor is already open for it. Equality and hash use only the adapter name, so
 * two configuration objects with the same name count as one input.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Inputs to adapter editors are the explicit configuration for a known adapter.
 * Inputs are not persisted.
 */
public class AdapterEditorInput implements IEditorInput {
	private final AbstractAdapterConfiguration cfg_adapter;

	public AdapterEditorInput(AbstractAdapterConfiguration cfg_adapter) {
		this.cfg_adapter = cfg_adapter;
	}

	public AbstractAdapterConfiguration getAdapterConfiguration() {
		return cfg_adapter;
	}

	@Override
	public Object getAdapter(Class adapter) {
		// No adapters are offered for any type.
		return null;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor() { return null; }

	@Override
	public String getName() { return this.cfg_adapter.getName(); }

	/**
	 * A null persistable means the editor is not restored in a later session.
	 */
	@Override
	public IPersistableElement getPersistable() { return null; }

	@Override
	public String getToolTipText() { return this.cfg_adapter.getName(); }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		AdapterEditorInput other = (AdapterEditorInput) obj;

		// Only names are compared; all other configuration fields are ignored.
		if (!cfg_adapter.getName().equals(other.cfg_adapter.getName())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// This matches equals, which also uses only the name.
		return cfg_adapter.getName().hashCode();
	}
}
