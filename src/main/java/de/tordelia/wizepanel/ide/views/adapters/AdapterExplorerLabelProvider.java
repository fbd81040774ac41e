/*
 * Gives each adapter configuration a label and an icon. It caches one normal and one greyed image
 * per adapter type and falls back to the generic adapter icon when a type has no image. The
 * provider owns every image it creates and releases them in dispose.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.ide.base.Utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class AdapterExplorerLabelProvider implements ILabelProvider {
    private final Image adapter_icon;
    private final Image disabled_adapter_icon;
    private final Map<String, Image> images_enabled = new HashMap<String, Image>();
    private final Map<String, Image> images_disabled = new HashMap<String, Image>();

    /**
     * When true, rows show the description without the disabled marker; AdapterExplorer passes
     * false.
     */
    private final boolean show_description;

    public AdapterExplorerLabelProvider(boolean show_description) {
        this.show_description = show_description;
        adapter_icon = AdapterExplorer.ADAPTER_ICON.createImage();
        // SWT.IMAGE_DISABLE derives the greyed copy used for disabled adapters.
        disabled_adapter_icon = new Image(adapter_icon.getDevice(), adapter_icon, SWT.IMAGE_DISABLE);
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void dispose() {
        adapter_icon.dispose();
        disabled_adapter_icon.dispose();
        for (Image i : images_enabled.values()) {
            // Null entries are cached for types whose image could not be created.
            if (i != null) {
                i.dispose();
            }
        }
        for (Image i : images_disabled.values()) {
            if (i != null) {
                i.dispose();
            }
        }
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // No property change requires a label update.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof AbstractAdapterConfiguration) {
            AbstractAdapterConfiguration adapter_config = (AbstractAdapterConfiguration) element;
            return get_image(adapter_config.getType(), adapter_config.isEnabled());
        }
        return null;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof AbstractAdapterConfiguration) {
            AbstractAdapterConfiguration adapter_config = (AbstractAdapterConfiguration) element;
            String text = show_description ?
                    adapter_config.getDescription() :
                    adapter_config.getName();
            // For example, a disabled adapter named meter shows as "meter [disabled]" when
            // show_description is false.
            if(!show_description && !adapter_config.isEnabled())
                text += " [disabled]";
            return text;
        } else {
            return null;
        }
    }

    /**
     * file is the adapter type, loaded from small/<type>.png on first use. Both variants are
     * cached under that type even when null, so a type without an image is looked up only once.
     */
    public Image get_image(String file, boolean is_enabled) {
        if (!images_enabled.containsKey(file)) {
            Image image = Utils.getFactoryImage("small/" + file + ".png").createImage(false);
            Image image_disabled = null;
            if (image != null)
                image_disabled = new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);
            images_enabled.put(file, image);
            images_disabled.put(file, image_disabled);
        }

        Image img = null;
        if (is_enabled) img = images_enabled.get(file);
        else img = images_disabled.get(file);

        // Null means the type has no image, so the shared generic icon for the matching state is
        // returned; callers must not dispose it.
        if (img == null) {
            return is_enabled ? adapter_icon : disabled_adapter_icon;
        } else return img;
    }
}
