/*
 * Supplies fixed handle colors: yellow for ordinary handles and red for reference handles.
 */
package de.tordelia.wizepanel.templateeditor;

import java.awt.Color;

public class AppSettings {
	public static Color handleColor() {
		return Color.YELLOW;
	}

	public static Color referenceHandleColor() {
		return Color.RED;
	}
}
