/*
 * Adds a line row built from the line's width, dash pattern and colour after the endpoint geometry
 * row inherited from LineBaseElement.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.LineAttributes;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementLine;

import java.util.LinkedHashMap;

public class LineElement
	extends LineBaseElement
{
	public LineElement( WPTemplates app, TemplateElementLine elem )
	{
		super( app, elem );
	}

	@Override
	public void getAttributes( LinkedHashMap<String, AbstractAttribute> attr )
	{
		// Calling the superclass first puts the geometry row ahead of the line row.
		super.getAttributes( attr );
		attr.put( ATTR_LINE, new LineAttributes( this.app, ATTR_LINE, elem.getLineWidth(), elem.getLineDashes(), elem.getLineColor(), -1 ) );
	}

}
