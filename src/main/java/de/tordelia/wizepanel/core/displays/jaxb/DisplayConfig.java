package de.tordelia.wizepanel.core.displays.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "displays" })
@XmlRootElement(name = "DisplayConfig")
public class DisplayConfig {

	// After unmarshalling, this stays null when the Displays element is absent, so callers of
	// getDisplays must expect null.
	@XmlElement(name = "Displays", required = true)
	protected Displays displays;

	/**
	 * 
	 * Holt den Wert der displays-Eigenschaft.
	 * 
	 * @return possible object is {@link Displays }
	 * 
	 */
	public Displays getDisplays() {
		return displays;
	}

	/**
	 * 
	 * Legt den Wert der displays-Eigenschaft fest.
	 * 
	 * @param value
	 *            allowed object is {@link Displays }
	 * 
	 */
	public void setDisplays(Displays value) {
		this.displays = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "display" })
	public static class Displays {

		@XmlElement(name = "Display", required = true)
		protected List<DisplayType> display;

		/**
		 * 
		 * Gets the value of the display property.
		 * 
		 * 
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the display property.
		 * 
		 * 
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getDisplay().add(newItem);
		 * </pre>
		 * 
		 * 
		 * 
		 * Objects of the following type(s) are allowed in the list
		 * {@link DisplayType }
		 * 
		 * 
		 */
		public List<DisplayType> getDisplay() {
			// Created lazily, so callers always get a non-null live list, even for an empty
			// Displays element. Additions go straight into the bound object.
			if (display == null) {
				display = new ArrayList<DisplayType>();
			}
			return this.display;
		}

	}

}
