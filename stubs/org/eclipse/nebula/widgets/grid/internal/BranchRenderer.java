/*
 * Stand-in for Nebula's tree branch renderer (Nebula is not served by Maven Central): keeps the
 * members the IDE (003) sets; tree lines are not drawn by this stand-in.
 */
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.AbstractRenderer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class BranchRenderer extends AbstractRenderer {
	private int[] branches;
	private int indent;
	private Rectangle toggleBounds;

	public void setBranches(int[] branches) { this.branches = branches; }
	public void setIndent(int indent) { this.indent = indent; }
	public void setToggleBounds(Rectangle toggleBounds) { this.toggleBounds = toggleBounds; }

	public void paint(GC gc, Object value) {
	}

	public Point computeSize(GC gc, int wHint, int hHint, Object value) {
		return new Point(indent, getBounds().height);
	}
}
