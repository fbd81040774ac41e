/*
 * Stand-in for Nebula's tree toggle renderer (Nebula is not served by Maven Central): a 9x9 box
 * with + or -.
 */
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.AbstractRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class ToggleRenderer extends AbstractRenderer {
	public ToggleRenderer() {
		setSize(9, 9);
	}

	public void paint(GC gc, Object value) {
		Rectangle b = getBounds();
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		gc.drawRectangle(b.x, b.y, b.width - 1, b.height - 1);
		gc.drawLine(b.x + 2, b.y + 4, b.x + 6, b.y + 4);
		if (!isExpanded()) {
			gc.drawLine(b.x + 4, b.y + 2, b.x + 4, b.y + 6);
		}
	}

	public Point computeSize(GC gc, int wHint, int hHint, Object value) {
		return new Point(9, 9);
	}
}
