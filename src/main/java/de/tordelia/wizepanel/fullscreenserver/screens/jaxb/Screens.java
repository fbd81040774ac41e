/*
 * JAXB binding for the screens XML: a Screens root holding a Background number and then any number
 * of Screen elements, each giving an Id and a rectangle as Left, Top, Width and Height. Field
 * access maps XML elements straight onto the protected fields, and propOrder fixes the element
 * order.
 */
package de.tordelia.wizepanel.fullscreenserver.screens.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "background", "screen" })
@XmlRootElement(name = "Screens")
public class Screens {

	// When the Background element is absent, the int field stays 0.
	@XmlElement(name = "Background", defaultValue = "0")
	protected int background;
	@XmlElement(name = "Screen")
	protected List<Screens.Screen> screen;

	public int getBackground() {
		return this.background;
	}

	public void setBackground(final int value) {
		this.background = value;
	}

	// Creates the list on first use, so it is never null, and returns the live list, so callers
	// add screens directly to it.
	public List<Screens.Screen> getScreen() {
		if (this.screen == null) {
			this.screen = new ArrayList<Screens.Screen>();
		}
		return this.screen;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "id", "left", "top", "width", "height" })
	public static class Screen {

		@XmlElement(name = "Id")
		protected int id;
		// unsignedShort limits the XML values to 0..65535, which an int holds without sign issues.
		@XmlElement(name = "Left")
		@XmlSchemaType(name = "unsignedShort")
		protected int left;
		@XmlElement(name = "Top")
		@XmlSchemaType(name = "unsignedShort")
		protected int top;
		@XmlElement(name = "Width")
		@XmlSchemaType(name = "unsignedShort")
		protected int width;
		@XmlElement(name = "Height")
		@XmlSchemaType(name = "unsignedShort")
		protected int height;

		public int getId() {
			return this.id;
		}

		public void setId(final int value) {
			this.id = value;
		}

		public int getLeft() {
			return this.left;
		}

		public void setLeft(final int value) {
			this.left = value;
		}

		public int getTop() {
			return this.top;
		}

		public void setTop(final int value) {
			this.top = value;
		}

		public int getWidth() {
			return this.width;
		}

		public void setWidth(final int value) {
			this.width = value;
		}

		public int getHeight() {
			return this.height;
		}

		public void setHeight(final int value) {
			this.height = value;
		}

	}

}
