/*
 * JAXB registry that creates the Screens root and its nested Screen entries during unmarshalling.
 */
package de.tordelia.wizepanel.fullscreenserver.screens.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public Screens createScreens() {
		return new Screens();
	}

	public Screens.Screen createScreensScreen() {
		return new Screens.Screen();
	}
}
