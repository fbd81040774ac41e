/*
 * Supplies the property rows for an ellipse: the rows inherited from the rectangle base, followed
 * by a line row built from the ellipse's line width, dash pattern and border colour.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.LineAttributes;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementEllipse;

import java.util.LinkedHashMap;

public class EllipseElement
	extends RectBaseElement
{
	/**
	 * Kept with its concrete type so ellipse-specific getters are reachable; the superclass
	 * receives the same object.
	 */
	private TemplateElementEllipse	elem;

	public EllipseElement( WPTemplates app, TemplateElementEllipse elem )
	{
		super( app, elem );
		this.elem = elem;
	}

	@Override
	public void getAttributes( LinkedHashMap<String, AbstractAttribute> attr )
	{
		super.getAttributes( attr );

		attr.put( ATTR_LINE, new LineAttributes( this.app, ATTR_LINE, elem.getLineWidth(), elem.getLineDashes(), elem.getBorderColor(), -1 ) );
	}
}
