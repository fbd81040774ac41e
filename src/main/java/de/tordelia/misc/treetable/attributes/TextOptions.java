/*
 * Collects a text element's text, colour, font, character filter, and wrap and trim flags as child
 * attributes, reading each from the element at construction. The font string is parsed by str2font
 * and the flags by str2bool. The parent node has an empty value and ignores writes.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElementText;

public class TextOptions extends AbstractAttribute {
	private final AbstractAttribute[] children;

	private final ColorAttribute color;
	private final StringAttribute filter_chars;
	private final StringAttribute text;
	private final FontProperty font;
	private final BooleanProperty wrap_text;
	private final BooleanProperty trim_text;
	
	public TextOptions(WPTemplates manager, String name, TemplateElementText element) {
		super(name);

		color = new ColorAttribute(manager, "attr.text_color", element.getTextColor());
		
		text = new StringAttribute("attr.text",
				element.getAttribute("attr.text"));
		
		filter_chars = new StringAttribute("attr.filter_chars",
				element.getAttribute("attr.filter_chars"));
		
		font = new FontProperty("attr.font",
				WpTemplateUtils.str2font(element.getAttribute("attr.font")));
		
		// The wrap flag is stored under the attr.break_text key.
		wrap_text = new BooleanProperty("attr.break_text",
				WpUtils.str2bool(element.getAttribute("attr.break_text")));
		
		trim_text = new BooleanProperty("attr.trim_text",
				WpUtils.str2bool(element.getAttribute("attr.trim_text")));

		// Array order, not field order, sets the order in which the children are listed: text
		// first, then colour and font.
		children = new AbstractAttribute[] {  text, color, font, filter_chars, wrap_text, trim_text };
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public void setInternalValue(String value) {
		// Do nothing
	}

	@Override
	public AbstractAttribute[] getChildren() {
		return children;
	}
}
