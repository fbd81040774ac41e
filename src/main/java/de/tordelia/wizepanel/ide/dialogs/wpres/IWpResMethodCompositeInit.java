package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.jms.session.WpSessionResource;

/**
 * This interface is used to initialize the different composites representing a resource method.
 */
public interface IWpResMethodCompositeInit {

	/**
	 * Initializes the composite for the selected resource.
	 * 
	 * @param resource
	 *            the resource to edit
	 */
	public void init(WpSessionResource resource);

}
