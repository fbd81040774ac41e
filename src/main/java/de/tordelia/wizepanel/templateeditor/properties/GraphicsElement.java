/*
 * Supplies the property rows for a graphics element: a placeholder row and an image row (image
 * name, fit-to-rectangle and keep-ratio flags), then the inherited rectangle rows, with the
 * background row removed at the end.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.ImageAttributes;
import de.tordelia.misc.treetable.attributes.PlaceholderOptions;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementGraphics;

import java.util.LinkedHashMap;

public class GraphicsElement
	extends RectBaseElement
{
	private TemplateElementGraphics	elem;

	public GraphicsElement( WPTemplates app, TemplateElementGraphics elem )
	{
		super( app, elem );
		this.elem = elem;
	}

	public void getAttributes( LinkedHashMap<String, AbstractAttribute> attr )
	{
		// These two rows are put before the superclass call so they come first in the map's
		// insertion order, which set_properties in the panel follows when adding rows.
		attr.put( PropertyBase.ATTR_PLACEHOLDER, new PlaceholderOptions( PropertyBase.ATTR_PLACEHOLDER, elem ) );
		attr.put( PropertyBase.ATTR_IMAGE, new ImageAttributes( PropertyBase.ATTR_IMAGE, elem.getImageName(), elem.getFitToRect(), elem.getKeepRatio() ) );
		super.getAttributes( attr );

		// Graphics have no background attribute
		attr.remove( PropertyBase.ATTR_BACKGROUND );
	}
}
