/*
 * Labels the explorer rows. Every row gets the same template icon, which is created once per
 * provider and released in dispose. The text is the name for a TemplateInfo, the value itself for
 * a String, and null for anything else.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.templates.TemplateInfo;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * Labels for the view
 */
class LabelProvider implements ILabelProvider {
	private final Image tpl_icon = TemplateExplorer.ICON_TEMPLATE.createImage();

	public LabelProvider() {}

	public void addListener(ILabelProviderListener listener) {
		// Do nothing.
	}

	public void dispose() {
		// The icon belongs to this provider and is shared by all rows, so it is released only
		// here.
		tpl_icon.dispose();
	}

	public boolean isLabelProperty(Object element, String property) {
		// Returning false means no property change ever forces a row to be relabelled.
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
		// Do nothing.
	}

	public Image getImage(Object element) {
		return tpl_icon;
	}

	public String getText(Object element) {
		if(element instanceof TemplateInfo)
			return ((TemplateInfo) element).getName();
		else if(element instanceof String)
			return (String) element;
		else
			return null;
	}
	
}
