/*
 * Labels the adapter target tree without images. A target entry shows its target name, and any
 * other element, such as an adapter-name root, shows its toString. Labels never change, so
 * listeners are ignored and no property affects them.
 */
package de.tordelia.wizepanel.ide.views.server.target;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

class AdapterPartLabelProvider implements ILabelProvider {
	
	public AdapterPartLabelProvider() {
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public String getText(Object element) {
		if(element instanceof AdapterPartEntry) {
			AdapterPartEntry ae = (AdapterPartEntry)element;
			return ae.name;
		}
		return element.toString();
	}

	@Override
	public Image getImage(Object element) {
		return null;
	}
}
