/*
 * Reads a template element's placeholder settings once, at construction, into four child
 * attributes: a name list and a format list seeded with the default placeholders and date formats,
 * plus two flags. The node itself is not a property, reports an empty value and ignores writes.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

public class PlaceholderOptions extends AbstractAttribute {
	private final AbstractAttribute[] children;

	private final ListAttribute ph_name;
	private final ListAttribute ph_format;

	private final BooleanProperty ph_ignore_if_empty;
	private final BooleanProperty ph_hide_if_empty;

	public PlaceholderOptions(String name, TemplateElement element) {
		super(name);
		
		// Both lists are editable and untranslated, so a user may enter a name or format that is
		// not among the defaults.
		ph_name = new ListAttribute("placeholder",
				WpTemplateUtils.getDefaultPlaceholders(),
				element.getPlaceholderName(),
				false, true);

		ph_format = new ListAttribute("placeholder_format",
				WpTemplateUtils.getDefaultDateFormats(),
				element.getAttribute("placeholder_format"),
				false, true);

		ph_ignore_if_empty = new BooleanProperty("placeholder_ignore_if_empty",
				WpUtils.str2bool(element.getAttribute("placeholder_ignore_if_empty")));

		ph_hide_if_empty = new BooleanProperty("placeholder_hide_if_empty",
				WpUtils.str2bool(element.getAttribute("placeholder_hide_if_empty")));

		// The children are fixed here, so getChildren returns this same array every time.
		children = new AbstractAttribute[] { ph_name, ph_format, ph_ignore_if_empty, ph_hide_if_empty };
	}

	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	protected void setInternalValue(String value) {
		// Do nothing
	}

	@Override
	public AbstractAttribute[] getChildren() {
		return children;
	}
}
