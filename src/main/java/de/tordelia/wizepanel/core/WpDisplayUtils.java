/*
 * Builds Display objects from type strings made of three numbers joined by "x" with an optional
 * name, and keeps a shared list of them. The list comes from the displays XML file or from XML
 * text. getDisplays loads the file lazily and read_config_file_stream replaces the list, both
 * synchronized on the class. isValidType searches the list by each Display's toString.
 */
package de.tordelia.wizepanel.core;

import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.core.displays.jaxb.DisplayConfig;
import de.tordelia.wizepanel.core.displays.jaxb.DisplayType;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.io.File;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class WpDisplayUtils {

	private static List<Display> m_displays = null;

	public static Display getDisplay(String type) {
		if (type == null)
			return null;

		// The limit of 4 keeps any further "x" inside the name. For example, "128x64x1xMy xPanel"
		// gives the name "My xPanel". The split is case-sensitive, so "X" does not separate parts.
		String[] param = type.split("x", 4);

		// Fewer than three parts, for example "128x64", give null. Exactly three parts get the
		// default name below.
		if (param.length < 3) {
			return null;
		}
		
		String name = null;
		if (param.length == 4)
		{
			name = param[3];
		}
		else
		{
			name = "WizePanel";
		}

		// A part that is not a number, for example "128xabcx1", gives null instead of an
		// exception.
		try {
			return new Display(name, Integer.parseInt(param[0]), Integer
					.parseInt(param[1]), Integer.parseInt(param[2]));
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	public static synchronized List<Display> getDisplays() {
		// The list is stored only once the file was parsed. After a JAXB failure this call returns
		// null, and later calls try to read the file again.
		if (m_displays == null) {
			List<Display> displays = new LinkedList<Display>();

			// obtain displays xml file
			File file = new File(WpSystemLocator.getLocator()
					.getDisplaysFile());

			JAXBContext jc;
			try {
				jc = JAXBContext
						.newInstance("de.tordelia.wizepanel.core.displays.jaxb");

				DisplayConfig config = (DisplayConfig) jc
						.createUnmarshaller().unmarshal(file);

				if (config.getDisplays() != null) {
					for (DisplayType dispType : config
							.getDisplays().getDisplay()) {
						Display disp = WpDisplayUtils.getDisplay(dispType
								.getType());
						// Entries whose type cannot be parsed are skipped, and the remaining ones
						// still load.
						if (disp == null)
							continue;
						disp.setTitle(dispType.getName());
						disp.setDescription(dispType.getDescription());
						displays.add(disp);
					}
				}
				m_displays = displays;

			} catch (JAXBException e) {
				System.err.println("Could not open displays type file: "
						+ file.getAbsolutePath());
				return null;
			}

		}
		return m_displays;
	}

	/**
	 * Replaces the list of displays with the ones of a displays.xml given as text (e.g. sent by the
	 * server). Invalid text leaves the list as it was.
	 */
	public static synchronized void read_config_file_stream(String xml) {
		try {
			DisplayConfig config = (DisplayConfig) JAXBContext.newInstance("de.tordelia.wizepanel.core.displays.jaxb")
					.createUnmarshaller().unmarshal(new StringReader(xml));
			List<Display> displays = new LinkedList<Display>();
			if (config.getDisplays() != null) {
				for (DisplayType dispType : config.getDisplays().getDisplay()) {
					Display disp = WpDisplayUtils.getDisplay(dispType.getType());
					// Unlike getDisplays, one type that cannot be parsed ends the whole read and
					// keeps the previous list.
					if (disp == null)
						return;
					disp.setTitle(dispType.getName());
					disp.setDescription(dispType.getDescription());
					displays.add(disp);
				}
			}
			// XML without a displays element gives an empty list rather than null.
			m_displays = displays;
		} catch (JAXBException e) {
			System.err.println("Could not read displays: " + e.getMessage());
		}
	}

	public static boolean isValidType(String type) {
		// Matches type against the cached list only, so it relies on a list already read by
		// getDisplays or read_config_file_stream.
		for (Display d : m_displays)
			if (d.toString().equals(type))
				return true;

		return false;
	}

}
