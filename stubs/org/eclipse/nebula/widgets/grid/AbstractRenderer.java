/*
 * Stand-in for Nebula's grid renderer base (Nebula is not served by Maven Central): only the
 * members the IDE (003) calls. The stand-in Grid calls paint/notify with a cell's bounds.
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractRenderer {
	private Rectangle bounds = new Rectangle(0, 0, 0, 0);
	private Display display;
	private String hoverDetail = "";
	private boolean hover, expanded, selected, focus;

	public abstract void paint(GC gc, Object value);

	public abstract Point computeSize(GC gc, int wHint, int hHint, Object value);

	public Rectangle getBounds() { return bounds; }
	public void setBounds(int x, int y, int width, int height) { bounds = new Rectangle(x, y, width, height); }
	public void setBounds(Rectangle r) { setBounds(r.x, r.y, r.width, r.height); }
	public void setLocation(int x, int y) { setBounds(x, y, bounds.width, bounds.height); }
	public void setSize(int width, int height) { setBounds(bounds.x, bounds.y, width, height); }
	public Point getSize() { return new Point(bounds.width, bounds.height); }
	public Display getDisplay() { return display; }
	public void setDisplay(Display display) { this.display = display; }
	public String getHoverDetail() { return hoverDetail; }
	public void setHoverDetail(String detail) { hoverDetail = detail; }
	public boolean isHover() { return hover; }
	public void setHover(boolean hover) { this.hover = hover; }
	public boolean isExpanded() { return expanded; }
	public void setExpanded(boolean expanded) { this.expanded = expanded; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public boolean isFocus() { return focus; }
	public void setFocus(boolean focus) { this.focus = focus; }
}
