/*
 * Serves one adapter configuration to the Eclipse properties view through three fixed descriptors,
 * reading each value from the adapter on every request so the sheet shows its current state.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource2;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Read-only property sheet entry for one adapter: name, type and enabled status.
 */
public class AdapterPropertySource implements IPropertySource2 {

    private static final PropertyDescriptor PROP_NAME = new PropertyDescriptor("adapter.prop.name", "Name");
    private static final PropertyDescriptor PROP_TYPE = new PropertyDescriptor("adapter.prop.type", "Type");
    private static final PropertyDescriptor PROP_STATUS = new PropertyDescriptor("adapter.prop.status", "Status");

    /**
     * One shared static array is returned to every caller and every instance, and its order is the
     * order in which the descriptors are handed out.
     */
    private static final IPropertyDescriptor[] WP_PROPERTY_DESCRIPTORS = {
        PROP_NAME, PROP_TYPE, PROP_STATUS
    };

    /**
     * Held by reference, so a null argument makes getPropertyValue fail for any of the three known
     * ids.
     */
    private final AbstractAdapterConfiguration adapter;

    public AdapterPropertySource(AbstractAdapterConfiguration ac) {
        this.adapter = ac;
    }

    @Override
    public boolean isPropertyResettable(Object id) {
        return false;
    }

    @Override
    public boolean isPropertySet(Object id) {
        // No property counts as set, so there is never a value to reset.
        return false;
    }

    @Override
    public Object getEditableValue() {
        // There is no separate value object, so the source itself is returned as the editable
        // value.
        return this;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return WP_PROPERTY_DESCRIPTORS;
    }

    @Override
    public Object getPropertyValue(Object id) {
        // Values are matched by descriptor id. An unknown id gives null.
        if (PROP_NAME.getId().equals(id)) {
            return adapter.getName();
        }
        if (PROP_TYPE.getId().equals(id)) {
            return adapter.getType();
        }
        if (PROP_STATUS.getId().equals(id)) {
            // The boolean flag is shown as text, so true gives "Enabled" and false gives
            // "Disabled".
            return adapter.isEnabled() ? "Enabled" : "Disabled";
        }
        return null;
    }

    @Override
    public void resetPropertyValue(Object id) {
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
        // all properties are read-only
        System.err.println("FIXME: WizePanelPropertySource#setPropertyValue() disabled.");
    }

}
