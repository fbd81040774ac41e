/*
 * Supplies the property rows for a QR element: a placeholder choice list built from the default
 * placeholders, a text row, and foreground and background colour rows, followed by the inherited
 * rectangle rows with the background row removed.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.ColorAttribute;
import de.tordelia.misc.treetable.attributes.ListAttribute;
import de.tordelia.misc.treetable.attributes.StringAttribute;
import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementQR;

import java.util.LinkedHashMap;

public class QRElement
	extends RectBaseElement
{
	private TemplateElementQR	elem;

	public QRElement( WPTemplates app, TemplateElementQR elem )
	{
		super( app, elem );
		this.elem = elem;
	}

	@Override
	public void getAttributes( LinkedHashMap<String, AbstractAttribute> attr )
	{
		// Stored under the literal key "placeholder", not ATTR_PLACEHOLDER, so it does not share a
		// key with the placeholder row used by GraphicsElement.
		attr.put( "placeholder", new ListAttribute( "placeholder", WpTemplateUtils.getDefaultPlaceholders(), elem.getPlaceholderName(), false, true ) );
		// The map key is ATTR_TEXT but the row is named attr.text; propertyModified writes back
		// using the row's name, not the map key.
		attr.put( ATTR_TEXT, new StringAttribute( "attr.text", elem.getText() ) );
		attr.put( "attr.fg_color", new ColorAttribute( this.app, "attr.fg_color", elem.getForegroundColor() ) );
		attr.put( "attr.bg_color", new ColorAttribute( this.app, "attr.bg_color", elem.getBackgroundColor() ) );

		// The superclass rows are added after the QR rows, so they appear below them.
		super.getAttributes( attr );

		// QR Rect have no background attribute
		attr.remove( ATTR_BACKGROUND );
	}
}
