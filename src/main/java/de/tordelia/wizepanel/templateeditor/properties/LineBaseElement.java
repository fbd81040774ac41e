/*
 * Base for line-shaped elements: it holds the line element and contributes a single geometry row
 * built from the line's two endpoints, x1, y1, x2 and y2.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.LineGeometryProperty;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementLine;

import java.util.LinkedHashMap;

public class LineBaseElement
	extends PropertyBase
{
	/**
	 * Protected so that subclasses can read line-specific values such as width and colour.
	 */
	protected TemplateElementLine elem;

	public LineBaseElement( WPTemplates app, TemplateElementLine elem )
	{
		super( app );

		this.elem = elem;
	}
	@Override
	public void getAttributes( LinkedHashMap<String, AbstractAttribute> attr )
	{
		attr.put( ATTR_LINEGEOMETRY, new LineGeometryProperty( ATTR_LINEGEOMETRY, elem.getX1(), elem.getY1(), elem.getX2(), elem.getY2() ) );
	}

	/**
	 * Returns the element given to the constructor; the properties panel writes edited values back
	 * through it.
	 */
	@Override
	public TemplateElement getElement()
	{
		return elem;
	}
}
