/*
 * Presents one TemplateInfo to the Eclipse Properties view as five read-only rows: name, title,
 * display type, size and colour depth. Values are read from the TemplateInfo each time they are
 * requested, and nothing here can be reset or changed.
 */
package de.tordelia.wizepanel.ide.views.templates;

import de.tordelia.wizepanel.templates.TemplateInfo;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource2;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TemplatePropertySource implements IPropertySource2 {
	
	private static final PropertyDescriptor PROP_NAME = new PropertyDescriptor("tpl_info.property.name", "Name");
	private static final PropertyDescriptor PROP_TITLE = new PropertyDescriptor("tpl_info.property.title", "Title");
	private static final PropertyDescriptor PROP_TYPE = new PropertyDescriptor("tpl_info.property.type", "Type");
	private static final PropertyDescriptor PROP_SIZE = new PropertyDescriptor("tpl_info.property.size", "Size");
	private static final PropertyDescriptor PROP_DEPTH = new PropertyDescriptor("tpl_info.property.depth", "Depth");
	
	/**
	 * The order of this array is the order in which the rows are offered to the view.
	 */
	private static final IPropertyDescriptor[] WP_PROPERTY_DESCRIPTORS = new IPropertyDescriptor[] {
		PROP_NAME, PROP_TITLE, PROP_TYPE, PROP_SIZE, PROP_DEPTH
	};
	
	private final TemplateInfo tpl_info;
	
	public TemplatePropertySource(TemplateInfo tpl_info) {
		this.tpl_info = tpl_info;
	}
	
	@Override
	public boolean isPropertyResettable(Object id) {
		return false;
	}

	/**
	 * Returning false for every id means no value is ever shown as changed from a default.
	 */
	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}

	@Override
	public Object getEditableValue() {
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return WP_PROPERTY_DESCRIPTORS;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// Type, size and depth come from the template's display. Size is formatted as width " x "
		// height, so 800 and 480 give "800 x 480". An unknown id yields null.
		if (PROP_NAME.getId().equals(id)) return tpl_info.getName();
		else if (PROP_TITLE.getId().equals(id)) return tpl_info.getTitle();
		else if (PROP_TYPE.getId().equals(id)) return tpl_info.display().getType().description;
		else if (PROP_SIZE.getId().equals(id)) return "" + tpl_info.display().getWidth() + " x " + tpl_info.display().getHeight();
		else if (PROP_DEPTH.getId().equals(id)) return tpl_info.display().getColorDepth();
		return null;
	}

	@Override
	public void resetPropertyValue(Object id) {
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		System.err.println("FIXME: WizePanelPropertySource#setPropertyValue() disabled.");
	}
	
}
