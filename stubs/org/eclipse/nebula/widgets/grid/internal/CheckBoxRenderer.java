/*
 * Stand-in for Nebula's check box renderer (Nebula is not served by Maven Central): a 13x13 box,
 * ticked when checked, filled gray when grayed.
 */
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.AbstractRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class CheckBoxRenderer extends AbstractRenderer {
	private boolean checked, grayed;

	public CheckBoxRenderer() {
		setSize(13, 13);
	}

	public void setChecked(boolean checked) { this.checked = checked; }
	public void setGrayed(boolean grayed) { this.grayed = grayed; }

	/**
	 * Draws the box with lines and fills in this stub, whereas Nebula's check box renderer paints
	 * ready-made check images.
	 */
	public void paint(GC gc, Object value) {
		Rectangle b = getBounds();
		gc.setBackground(getDisplay().getSystemColor(grayed ? SWT.COLOR_WIDGET_LIGHT_SHADOW : SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(b.x, b.y, b.width - 1, b.height - 1);
		gc.setForeground(getDisplay().getSystemColor(isHover() ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_DARK_SHADOW));
		gc.drawRectangle(b.x, b.y, b.width - 1, b.height - 1);
		if (checked) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			gc.setLineWidth(2);
			gc.drawPolyline(new int[] { b.x + 3, b.y + 6, b.x + 5, b.y + 9, b.x + 10, b.y + 3 });
			gc.setLineWidth(1);
		}
	}

	public Point computeSize(GC gc, int wHint, int hHint, Object value) {
		return new Point(13, 13);
	}
}
