/*
 * Holds the two endpoints of a line as four unbounded integer children, each parented to this
 * non-property node. The node's own string is only a summary, and writes to it are ignored.
 */
package de.tordelia.misc.treetable.attributes;

public class LineGeometryProperty extends AbstractAttribute {
	private AbstractAttribute[] children = null;
	private IntegerProperty x1;
	private IntegerProperty y1;
	private IntegerProperty x2;
	private IntegerProperty y2;

	public LineGeometryProperty(String name, int x1, int y1, int x2, int y2) {
		super(name);

		this.x1 = new IntegerProperty(this, "attr.x1", x1);
		this.y1 = new IntegerProperty(this, "attr.y1", y1);
		this.x2 = new IntegerProperty(this, "attr.x2", x2);
		this.y2 = new IntegerProperty(this, "attr.y2", y2);
	}

	@Override
	public String getValue() {
		// With points (10,20) and (30,40) this gives "[(10,20) 30x40]".
		return "[(" + x1.getValue() + "," + y1.getValue() + ") " + x2.getValue() + "x" + y2.getValue()
				+ "]";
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
			children = new AbstractAttribute[] { x1, y1, x2, y2 };
		}

		return children;
	}
}
