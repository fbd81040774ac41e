/*
 * JAXB fills the fields directly through field access, from child elements that must come in the
 * order Name, Description, Type; the class offers read access only.
 */
package de.tordelia.wizepanel.core.displays.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One Display entry of displays.xml: its name, description and type "WxHxDEPTHxname".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayType", propOrder = { "name", "description", "type" })
public class DisplayType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	// Optional element: when it is absent, getDescription returns null.
	@XmlElement(name = "Description")
	protected String description;
	@XmlElement(name = "Type", required = true)
	protected String type;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}
}
