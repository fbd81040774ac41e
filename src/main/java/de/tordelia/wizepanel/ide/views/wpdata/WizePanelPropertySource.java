/*
 * Supplies the Properties view with values for one Target. Eight descriptors sit in an Identity
 * category of three and a Properties category of five. getPropertyValue matches the requested id
 * against each descriptor and formats the matching value as text. The wake-up time uses a
 * TextPropertyDescriptor and so gets a text cell editor, but setPropertyValue only writes a notice
 * to standard error and leaves the target unchanged.
 */
package de.tordelia.wizepanel.ide.views.wpdata;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.ide.model.Target;

import java.text.MessageFormat;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource2;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class WizePanelPropertySource implements IPropertySource2 {

	private final Target target;

	/* property category names */
	private static final String CAT_IDENTITY = "Identity";
	private static final String CAT_PROPERTIES = "Properties";

	private static final PropertyDescriptor PROP_SERIALNO_DESCRIPTOR = new PropertyDescriptor("wizepanel.property.serialno","SerialNo");
	private static final PropertyDescriptor PROP_NAME_DESCRIPTOR = new PropertyDescriptor("wizepanel.property.name","Name");
	private static final PropertyDescriptor PROP_DISPATCHERNAME_DESCRIPTOR = new PropertyDescriptor("wizepanel.property.dispatchername","Dispatcher");
	private static final PropertyDescriptor PROP_FIELDSTRENGTH_DESCRIPTOR = new PropertyDescriptor("wizepanel.property.fieldstrength","FieldStrength");
	private static final PropertyDescriptor PROP_LASTSEEN_DESCRIPTOR = new PropertyDescriptor("wizepanel.property.lastseen","LastSeen");
	private static final PropertyDescriptor PROP_BATTERY_LEVEL = new PropertyDescriptor("wizepanel.property.battery","Battery");
	private static final PropertyDescriptor PROP_BATTERY_VOLTAGE = new PropertyDescriptor("wizepanel.property.battery_passive","Battery (mV)");
	/**
	 * Being a TextPropertyDescriptor, this is the only descriptor that gives the sheet a cell
	 * editor.
	 */
	private static final TextPropertyDescriptor PROP_WAKEUPTIME_DESCRIPTOR = new TextPropertyDescriptor("wizepanel.property.wakeuptime","WakeUpTime");

	static {
		PROP_SERIALNO_DESCRIPTOR.setCategory(CAT_IDENTITY);
		PROP_NAME_DESCRIPTOR.setCategory(CAT_IDENTITY);
		PROP_DISPATCHERNAME_DESCRIPTOR.setCategory(CAT_IDENTITY);

		PROP_FIELDSTRENGTH_DESCRIPTOR.setCategory(CAT_PROPERTIES);
		PROP_LASTSEEN_DESCRIPTOR.setCategory(CAT_PROPERTIES);
		PROP_BATTERY_LEVEL.setCategory(CAT_PROPERTIES);
		PROP_BATTERY_VOLTAGE.setCategory(CAT_PROPERTIES);
		PROP_WAKEUPTIME_DESCRIPTOR.setCategory(CAT_PROPERTIES);
	}

	/**
	 * Order in this array sets the order in which the properties are offered to the sheet.
	 */
	private static final IPropertyDescriptor[] WP_PROPERTY_DESCRIPTORS = { 
		PROP_SERIALNO_DESCRIPTOR,
		PROP_NAME_DESCRIPTOR, 
		PROP_DISPATCHERNAME_DESCRIPTOR,
		PROP_FIELDSTRENGTH_DESCRIPTOR,
		PROP_LASTSEEN_DESCRIPTOR,
		PROP_BATTERY_LEVEL,
		PROP_BATTERY_VOLTAGE,
		PROP_WAKEUPTIME_DESCRIPTOR
	};

	public WizePanelPropertySource(Target target) {
		super();
		this.target = target;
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
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return WP_PROPERTY_DESCRIPTORS;
	}

	@Override
	public Object getPropertyValue(Object id) {
        if( PROP_SERIALNO_DESCRIPTOR.getId().equals(id) )
            return target.getId();
        
        if( PROP_NAME_DESCRIPTOR.getId().equals(id) )
            return target.getParams().getName();
        
        if( PROP_DISPATCHERNAME_DESCRIPTOR.getId().equals(id) )
            return target.getRouter().getFormattedId();
        
        if( PROP_FIELDSTRENGTH_DESCRIPTOR.getId().equals(id) )
            return MessageFormat.format( "{0}%", target.getFieldStrength() );
        
        if( PROP_LASTSEEN_DESCRIPTOR.getId().equals(id) ) {
            return WpTimeUtils.secondsPrettyPrinter( target.getLastSeen() );
        }        
        
        if( PROP_BATTERY_LEVEL.getId().equals(id) ){
        	return target.getBatteryLevelAsString();
        }
        
        if( PROP_BATTERY_VOLTAGE.getId().equals(id) ){
            // A passive reading of 0 is shown as "-" and the active reading is then ignored.
            if(target.getParams().getBatteryPassive() == 0)
            	return "-";
            
            String res;
			
            res = String.valueOf(target.getParams().getBatteryPassive()); 
            // A non-zero active reading is appended in brackets, e.g. passive 3000 and active 2900
            // give "3000 (2900)".
            if(target.getParams().getBatteryActive() != 0){
            	res += " (" + target.getParams().getBatteryActive() + ")";
            }
      	  
            return res;
        }
        
        if( PROP_WAKEUPTIME_DESCRIPTOR.getId().equals(id) ){
            // getWakeUpTimeMins is multiplied by 60 because secondsPrettyPrinter takes seconds,
            // e.g. 5 minutes becomes 300.
            int wakeups = target.getWakeUpTimeMins() * 60;
            String waketime = WpTimeUtils.secondsPrettyPrinter( wakeups );
            // The required wake-up value is added only when it differs from the current one, and
            // it goes to the printer without conversion.
            if(target.getParams().getWakeup() != target.getParams().getRequiredWakeup()){
            	waketime += " (wanted:" + WpTimeUtils.secondsPrettyPrinter(target.getParams().getRequiredWakeup()) + ")";
            }
            return waketime;
          }        

		// An unknown id yields null, unlike DispatcherPropertySource, which echoes the id back.
		return null;
		}

	@Override
	public void resetPropertyValue(Object id) {}

	
	@Override
	public void setPropertyValue(Object id, Object value) {
		System.err.println("FIXME: WizePanelPropertySource#setPropertyValue() disabled.");
	}	
}
