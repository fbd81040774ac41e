/*
 * Pairs a horizontal and a vertical alignment choice as two translated, non-editable list children
 * of a non-property node. Its value is the raw pair, as in "[h; v]", and writes to it are ignored.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.templateeditor.Txt;

public class TimetableEventAlignmentProperty extends AbstractAttribute {
	private AbstractAttribute[] children = null;

	private final ListAttribute hor;
	private final ListAttribute ver;

	public TimetableEventAlignmentProperty(String name, String hor, String ver) {
		super(name);

		this.hor = new ListAttribute("attr.event.hor_align", Txt.getHorAlignList(), hor, true, false);
		this.ver = new ListAttribute("attr.event.ver_align", Txt.getVerAlignList(), ver, true, false);
	}

	@Override
	public String getValue() {
		return "[" + hor.getValue() + "; " + ver.getValue() + "]";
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
			// Created on the first request, with horizontal before vertical.
			children = new AbstractAttribute[] { hor, ver };
		}

		return children;
	}
}
