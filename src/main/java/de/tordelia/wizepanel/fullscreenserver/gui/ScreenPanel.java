package de.tordelia.wizepanel.fullscreenserver.gui;

import javax.swing.JPanel;

/**
 * The Screen panel shows the wizescreen.
 */

public class ScreenPanel extends JPanel {
	
	/**
	 * The class declares no fields of its own, only the inherited panel state.
	 */
	private static final long serialVersionUID = 1L;
	
}
