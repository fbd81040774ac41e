/*
 * Adapts IDE model objects to other types for the Eclipse adapter mechanism, mostly to property
 * sources for the Properties view. getAdapter first checks the requested type and then the runtime
 * class of the object. getAdapterList reports the types the factory is registered for. Any request
 * it cannot serve yields null.
 */
package de.tordelia.wizepanel.ide.support;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.test.TargetStats;
import de.tordelia.wizepanel.ide.views.adapters.AdapterPropertySource;
import de.tordelia.wizepanel.ide.views.templates.TemplatePropertySource;
import de.tordelia.wizepanel.ide.views.wpdata.DispatcherPropertySource;
import de.tordelia.wizepanel.ide.views.wpdata.WizePanelPropertySource;
import de.tordelia.wizepanel.jms.session.WpSessionEvent;
import de.tordelia.wizepanel.jms.session.WpSessionResource;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.upi.routing.AWpUpiRoutingItem;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.views.properties.IPropertySource;

public class WpAdapterFactory implements IAdapterFactory {
	
	/**
	 * getAdapterList hands out this same array on every call, so any change to its contents
	 * changes what the factory reports.
	 */
	private static Class<?>[] SUPPORTED_TYPES = new Class<?>[]
			{
				WpSessionResource.class,
				IPropertySource.class,
				AWpUpiRoutingItem.class,
				AbstractAdapterConfiguration.class,
				TemplateInfo.class,
				TargetStats.class,
			};
	
    public Object getAdapter( Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType ) 
    {    
    	
    	// The object is cast without a check, so it must be a WpSessionResource. The result is a
    	// new WpSessionEvent named after the resource with .xml appended; for example, a resource
    	// named panel1 yields panel1.xml.
    	if(WpSessionResource.class.equals(adapterType)) {
    		final WpSessionResource res = (WpSessionResource)adaptableObject;
	    	final WpSessionEvent ev = new WpSessionEvent();
	    	ev.setResourceName(res.getName()+"."+"xml");
    		return ev;
    	}
    	
    	// The instanceof tests run in the order written and the first match decides. A routing
    	// item that is neither a Target nor a UpiRouterItem falls through to null.
    	if(IPropertySource.class.equals(adapterType)) {
    		if(adaptableObject instanceof AWpUpiRoutingItem) {
    			if(adaptableObject instanceof Target) {
    				return new WizePanelPropertySource((Target)adaptableObject);
    			} else
    			if(adaptableObject instanceof UpiRouterItem) {
    				return new DispatcherPropertySource((UpiRouterItem)adaptableObject);
    			}
    		} else
    		if(adaptableObject instanceof AbstractAdapterConfiguration) {
    			return new AdapterPropertySource((AbstractAdapterConfiguration) adaptableObject);
    		} else
    		if(adaptableObject instanceof TemplateInfo) {
    			return new TemplatePropertySource((TemplateInfo) adaptableObject);
    		} else
    		if(adaptableObject instanceof TargetStats) {
    			// A statistics row is shown with the same kind of property source as its
    			// underlying Target.
    			final TargetStats t = (TargetStats) adaptableObject;

    			return new WizePanelPropertySource(t.target);
    		}
    	}
    	
        return null;
    }
    
	public Class<?>[] getAdapterList() {
        return SUPPORTED_TYPES;
    }
}
