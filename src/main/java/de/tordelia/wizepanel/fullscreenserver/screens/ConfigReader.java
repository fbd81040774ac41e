/*
 * Reads a screen layout XML file into the JAXB Screens tree when constructed and exposes its
 * screen list and background value. Any load failure is printed and leaves screens null;
 * getScreens then returns null, while getBackground throws NullPointerException.
 */
package de.tordelia.wizepanel.fullscreenserver.screens;

import de.tordelia.wizepanel.fullscreenserver.screens.jaxb.Screens;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.xml.sax.SAXException;

public class ConfigReader {
	private final static String JAXB_CONTEXT_PATH = "de.tordelia.wizepanel.fullscreenserver.screens.jaxb";
	private Screens screens = null;

	public ConfigReader(final String file) {
		try {
			this.screens = unmarshal(
					ConfigReader.JAXB_CONTEXT_PATH,
					file, Screens.class);
		} catch (final JAXBException e) {
			e.printStackTrace();
		} catch (final SAXException e) {
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private static <T> T unmarshal(final String contextPath, final String filePath,
			final Class<T> classType)
					throws JAXBException, SAXException {
		 // Set before the JAXBContext is created so the context picks it up.
		 System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
		// The context path is the package holding ObjectFactory, through which JAXB finds the
		// bound classes.
		final JAXBContext jc = JAXBContext.newInstance(contextPath);
		final Unmarshaller u = jc.createUnmarshaller();
		// A root element other than Screens fails the cast.
		return (classType.cast(u.unmarshal(new File(
				filePath))));
	}

	public List<Screens.Screen> getScreens() {
		if (this.screens != null) {
			return this.screens.getScreen();
		}

		return null;
	}

	public int getBackground() {
		return this.screens.getBackground();
	}
}
