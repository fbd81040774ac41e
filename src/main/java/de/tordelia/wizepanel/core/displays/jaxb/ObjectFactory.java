package de.tordelia.wizepanel.core.displays.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry that JAXB uses to create the bound classes. Each method returns a new, empty instance.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create an instance of {@link DisplayConfig }
	 * 
	 */
	public DisplayConfig createDisplayConfig() {
		return new DisplayConfig();
	}

	/**
	 * Create an instance of {@link DisplayConfig.Displays }
	 * 
	 */
	public DisplayConfig.Displays createDisplayConfigDisplays() {
		return new DisplayConfig.Displays();
	}

	/**
	 * Create an instance of {@link DisplayType }
	 * 
	 */
	public DisplayType createDisplayType() {
		return new DisplayType();
	}

}
