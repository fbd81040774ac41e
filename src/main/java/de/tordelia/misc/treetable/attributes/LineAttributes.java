/*
 * Builds the editable line style of an element from a width, a dash array, a colour and an
 * optional corner radius, and exposes them as children of a non-property node. Width accepts 0 and
 * up on writes, and dashes, colour and corner radius are each linked to width through disableIf
 * with 0.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.templateeditor.WPTemplates;

import java.awt.Color;

public class LineAttributes extends AbstractAttribute {
	private AbstractAttribute[] children = null;

	private final IntegerProperty width;
	private final DashProperty dashes;
	private final ColorAttribute color;
	private final IntegerProperty corner_radius;

	public LineAttributes(WPTemplates manager, String name, int width, float[] dashes, Color color,
			int corner_radius) {
		super(name);

		this.width = new IntegerProperty(this, "attr.line_width", width, 0, Integer.MAX_VALUE);
		this.dashes = new DashProperty(this, "attr.line_dash", WpTemplateUtils.linedashes2str(dashes));
		this.color = new ColorAttribute(manager, "attr.line_color", color);

		// A corner radius of -1 means none: the field stays null and the node has three children
		// instead of four.
		if (corner_radius == -1) {
			this.corner_radius = null;
		} else {
			this.corner_radius = new IntegerProperty("attr.corner_radius", corner_radius, 0,
					Integer.MAX_VALUE);
		}

		this.dashes.disableIf(this.width, 0);
		this.color.disableIf(this.width, 0);
		// The same -1 test keeps the disableIf call off the null field.
		if (corner_radius != -1) {
			this.corner_radius.disableIf(this.width, 0);
		}
	}

	@Override
	public String getValue() {
		// The summary joins only width, dash text and colour text, as in "[2, d, c]" for width 2.
		return "[" + width.getValue() + ", " + dashes.getValue() + ", " + color.getValue() + "]";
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
		if (children == null) {
			if (corner_radius == null) {
				children = new AbstractAttribute[] { width, dashes, color };
			} else {
				children = new AbstractAttribute[] { width, dashes, color, corner_radius };
			}
		}

		return children;
	}
}
