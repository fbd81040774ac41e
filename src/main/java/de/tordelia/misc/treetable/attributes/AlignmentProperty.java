/*
 * Groups a horizontal and a vertical alignment list under one non-editable row whose value reads
 * [hor; ver].
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.templateeditor.Txt;

public class AlignmentProperty extends AbstractAttribute {
	private AbstractAttribute[] children = null;
	private final ListAttribute hor;
	private final ListAttribute ver;


	public AlignmentProperty(String name, String hor_align, String ver_align) {
		super(name);

		hor = new ListAttribute("attr.hor_align", Txt.getHorAlignList(), hor_align, true, false);
		ver = new ListAttribute("attr.ver_align", Txt.getVerAlignList(), ver_align, true, false);
	}

	public String getValue() {
		return "[" + hor.getValue() + "; " + ver.getValue() + "]";
	}

	public boolean isProperty() { return false; }
	public void setInternalValue(String new_value) {}
	/**
	 * The child array is built on the first call and reused, so node construction and later
	 * lookups see the same two objects, horizontal first.
	 */
	public AbstractAttribute[] getChildren() {
		if   (children == null)
		      children = new AbstractAttribute[] {
		      		hor, ver
		      };
		return children;
	}
}
