/*
 * Starts and stops the IDE bundle. The constructor finds the configuration directory and stores
 * its path in a static field for getWpConfigDir. start publishes the shared instance and registers
 * the adapter factory for each type the factory lists; stop undoes both in reverse order.
 */
package de.tordelia.wizepanel.ide.base;

import de.tordelia.wizepanel.ide.support.WpAdapterFactory;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator class.
 */
public class WpIdeActivator extends AbstractUIPlugin
{

    // Plugin id.
    public static final String PLUGIN_ID = "de.tordelia.wizepanel.ide";

    // The shared instance.
    public static WpIdeActivator plugin;

    private static String WpConfigDir = null;

    private WpAdapterFactory wpAdapterFactory;

    public WpIdeActivator()
    {
        // Computed while the object is built, before start runs, and stored statically so callers
        // need no plugin instance.
        WpIdeActivator.WpConfigDir = this.getConfigDir().getPath();
    }

    @Override
    public void start(final BundleContext context) throws Exception
    {
        super.start(context);
        // The shared instance is published only after the superclass has started the bundle.
        plugin = this;

        registerAdapterFactories();
    }

    @Override
    public void stop(final BundleContext context) throws Exception
    {
        // Factories are removed and the instance cleared before the superclass stops, the reverse
        // of start.
        unregisterAdapterFactories();
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * 
     * @return the shared plugin instance.
     */
    public static WpIdeActivator getDefault()
    {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path.
     * 
     * @param path
     *            the path
     * @return the image.
     */
    public static ImageDescriptor getImageDescriptor(final String path)
    {
        // The path is resolved inside this bundle, identified by PLUGIN_ID.
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    private File getConfigDir()
    {
        final Location loc = Platform.getConfigurationLocation();
        if (loc != null)
        {
            final URL configURL = loc.getURL();
            // Only a file-based configuration location yields a usable directory; it gets a
            // subdirectory named after the plugin id, so a location of
            // file:/opt/app/configuration/ gives /opt/app/configuration/de.tordelia.wizepanel.ide.
            if (configURL != null && configURL.getProtocol().startsWith("file"))
            {
                return new File(configURL.getFile(), PLUGIN_ID);
            }
        }

        // Without a file-based configuration location, the bundle's state location is used
        // instead.
        return this.getStateLocation().toFile();
    }

    public static String getWpConfigDir()
    {
        return WpIdeActivator.WpConfigDir;
    }

    private void registerAdapterFactories()
    {
        this.wpAdapterFactory = new WpAdapterFactory();

        final IAdapterManager adapter_manager = Platform.getAdapterManager();
        // One factory instance is registered once for each adaptable type it reports.
        for (final Class c : this.wpAdapterFactory.getAdapterList())
        {
            adapter_manager.registerAdapters(this.wpAdapterFactory, c);
        }
    }

    /**
     * Unregister the adapter factory.
     */
    private void unregisterAdapterFactories()
    {
        // Remove the adapter factory from the framework.
        final IAdapterManager adapter_manager = Platform.getAdapterManager();
        // A single call removes this factory from every type it was registered for.
        adapter_manager.unregisterAdapters(this.wpAdapterFactory);
        this.wpAdapterFactory = null;
    }
}
