/*
 * Groups a fill flag and a fill color taken from a template element; the group row's own value is
 * empty and ignores writes.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementRectBase;

public class BackgroundOptions extends AbstractAttribute {
	private AbstractAttribute[] children = null;
	private ColorAttribute color;
	private BooleanProperty do_fill;


	public BackgroundOptions
		(WPTemplates tw, String name, TemplateElementRectBase elem)
	{
		super(name);
		this.color   = new ColorAttribute    ( tw, "attr.fill_color", elem.getFillColor()    );
		this.do_fill = new BooleanProperty( "attr.fill_bg", elem.doFillBackground() );

		// The color reports itself disabled whenever the fill flag holds false, that is while the
		// background isn't filled; the flag is listed first among the children.
		color.disableIf(do_fill, false);
	}

	public String getValue() { return ""; }
	public boolean isProperty() { return false; }
	public void setInternalValue(String new_value) {}
	public AbstractAttribute[] getChildren() {
		if   (children == null)
		      children = new AbstractAttribute[] {
		      		do_fill, color
		      };
		return children;
	}
}
