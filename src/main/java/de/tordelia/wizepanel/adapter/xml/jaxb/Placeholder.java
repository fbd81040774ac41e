/*
 * JAXB-bound name/value pair read from Name and Value XML elements.
 */
package de.tordelia.wizepanel.adapter.xml.jaxb;

import javax.xml.bind.annotation.XmlElement;

public class Placeholder {
	
	@XmlElement(name = "Name")
	public String Name;
	
	@XmlElement(name = "Value")
	public String Value;

}
