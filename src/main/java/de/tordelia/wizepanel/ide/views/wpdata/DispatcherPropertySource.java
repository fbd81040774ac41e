/*
 * Supplies the Properties view with read-only values for one UpiRouterItem. Thirteen fixed
 * descriptors are grouped into a General category of eight and a Misc category of five, and
 * getPropertyValue answers each descriptor id by reading the router or its params. Edits are never
 * applied: reset and set do nothing and no property reports itself as set.
 */
package de.tordelia.wizepanel.ide.views.wpdata;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource2;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DispatcherPropertySource implements IPropertySource2 {

	// TODO internationalize
	private static final PropertyDescriptor PropName 	  = new PropertyDescriptor("name", "Name");
	private static final PropertyDescriptor PropMac  	  = new PropertyDescriptor("mac", "MAC");
	private static final PropertyDescriptor PropId   	  = new PropertyDescriptor("id", "ID");	
	private static final PropertyDescriptor PropIP   	  = new PropertyDescriptor("ip", "IP");
	private static final PropertyDescriptor PropPort 	  = new PropertyDescriptor("port", "Port");
	private static final PropertyDescriptor PropNetmask   = new PropertyDescriptor("subnet", "SubnetMask");
	private static final PropertyDescriptor PropGateway   = new PropertyDescriptor("gateway", "Gateway");
	private static final PropertyDescriptor prop_version  = new PropertyDescriptor("version", "Version");
	private static final PropertyDescriptor maxwp         = new PropertyDescriptor("maxwp", "MaxWP");
	private static final PropertyDescriptor dhcp   		  = new PropertyDescriptor("dhcp", "DHCP");
	private static final PropertyDescriptor status        = new PropertyDescriptor("status", "Status");
	private static final PropertyDescriptor lastseen      = new PropertyDescriptor("lastseen", "LastSeen");
	private static final PropertyDescriptor timezone      = new PropertyDescriptor("timezone", "TimeZone");
	
	private static final String GENERAL_CATEGORY = "General";
	private static final String MISC_CATEGORY = "Misc";	
	
	static{
		// The static block runs after the descriptor fields above are initialised, because Java
		// runs static initialisers in textual order.
		PropName.setCategory(GENERAL_CATEGORY);
		PropMac.setCategory(GENERAL_CATEGORY);
		PropId.setCategory(GENERAL_CATEGORY);
		PropIP.setCategory(GENERAL_CATEGORY);
		PropPort.setCategory(GENERAL_CATEGORY);
		PropNetmask.setCategory(GENERAL_CATEGORY);
		PropGateway.setCategory(GENERAL_CATEGORY);
		prop_version.setCategory(GENERAL_CATEGORY);
		maxwp.setCategory(MISC_CATEGORY);
		dhcp.setCategory(MISC_CATEGORY);
		status.setCategory(MISC_CATEGORY);
		lastseen.setCategory(MISC_CATEGORY);
		timezone.setCategory(MISC_CATEGORY);
	}
	
	/**
	 * Order in this array sets the order in which the properties are offered to the sheet.
	 */
	private static final IPropertyDescriptor[] WP_PROPERTY_DESCRIPTORS = { 
		PropName, PropMac, PropId,
		PropIP, PropPort, PropNetmask, PropGateway, prop_version, 
		maxwp, dhcp, status, lastseen, timezone		
	};
	
	private final UpiRouterItem router;
		
	public DispatcherPropertySource(UpiRouterItem router) {
		super();
		this.router = router;
	}	
	
	@Override
	public boolean isPropertyResettable(Object id) {
		return false;
	}

	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}

	@Override
	public Object getEditableValue() {
		// The source itself stands in as the editable value, since nothing here can be changed.
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return WP_PROPERTY_DESCRIPTORS;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// With no router every id is echoed back as its own value.
		if(router == null)
			return id;
		
		if(PropName.getId().equals(id))
			return router.getParams().getName();
		
		if(PropMac.getId().equals(id))
			return router.getParams().getMac();
		
		if(PropId.getId().equals(id))
			return router.getId();
		
	    if(PropIP.getId().equals(id))
	    	return router.getParams().getIp();
	    
	    if(PropPort.getId().equals(id))
	    	return router.getParams().getPort();
	    
	    if(PropNetmask.getId().equals(id))
	    	return router.getParams().getSubnet();
	       
	    if(PropGateway.getId().equals(id))
	    	return router.getParams().getGateway();
	    
	    if(prop_version.getId().equals(id))
	    	return router.getParams().getVersion();
	    
	    if(maxwp.getId().equals(id))
	    	return router.getParams().getMaxWP();
	    
	    if(dhcp.getId().equals(id))
	    	return router.getParams().isDHCP();
	    
	    if(status.getId().equals(id))
	    	return router.getParams().getStatus();
	    
	    if(lastseen.getId().equals(id))
	    	return WpTimeUtils.secondsPrettyPrinter(router.getParams().getLastSeen());
	    
	    if(timezone.getId().equals(id))
	    	return router.getParams().getTimeZone();
		
		// An unknown id is returned unchanged, the same as the no-router case.
		return id;
	}

	@Override
	public void resetPropertyValue(Object id) {}

	/**
	 * Plain PropertyDescriptors provide no cell editor, so the sheet offers no editing and this
	 * method never changes the router.
	 */
	@Override
	public void setPropertyValue(Object id, Object value) {}	
}
