/*
 * Groups x, y, width and height as integer children under one non-editable row.
 */
package de.tordelia.misc.treetable.attributes;

public class GeometryAttribute extends AbstractAttribute {
	private AbstractAttribute[] children = null;
	private IntegerProperty x, y, w, h;


	public GeometryAttribute(String name, int x, int y, int w, int h ) {
		super(name);
		// Children get this as parent, so editing one also notifies the panel for the geometry
		// row; width and height carry bounds 0 and Integer.MAX_VALUE.
		this.x = new IntegerProperty(this, "attr.x", x);
		this.y = new IntegerProperty(this, "attr.y", y);
		this.w = new IntegerProperty(this, "attr.w", w, 0, Integer.MAX_VALUE);
		this.h = new IntegerProperty(this, "attr.h", h, 0, Integer.MAX_VALUE);
	}

	/**
	 * If the children read 10, 20, 100 and 50, the value is [(10,20) 100x50].
	 */
	public String getValue() {
		return "[(" + x.getValue() + "," + y.getValue() + ") " +
			w.getValue() + "x" + h.getValue() + "]";
	}
	public boolean isProperty() { return false; }
	public void setInternalValue(String new_value) {}
	public AbstractAttribute[] getChildren() {
		if   (children == null)
		      children = new AbstractAttribute[] {
		      		x, y, w, h
		      };
		return children;
	}
}
