/*
 * Callback for an edited attribute row; PropertiesPanel implements it.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;

public interface PropertyListener
{

	public void propertyModified( AbstractAttribute what, boolean resync );

}
