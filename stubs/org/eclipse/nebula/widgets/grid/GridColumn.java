/*
 * Stand-in for Nebula's GridColumn (Nebula is not served by Maven Central): only the members the
 * IDE (003) calls, handed on to an SWT TableColumn. Style SWT.CHECK gives the cells check boxes
 * through the column's cell renderer.
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;

public class GridColumn extends Item {
	private final Grid grid;
	private final TableColumn column;
	GridCellRenderer renderer;
	String footerText;

	public GridColumn(Grid parent, int style) {
		super(parent, style);
		grid = parent;
		column = new TableColumn(parent.table, SWT.LEFT);
		parent.columns.add(this);
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		column.setText(text);
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		column.setImage(image);
	}

	public void setWidth(int width) { column.setWidth(width); }
	public int getWidth() { return column.getWidth(); }
	public boolean getWordWrap() { return false; }
	public GridCellRenderer getCellRenderer() { return renderer; }

	public void setCellRenderer(GridCellRenderer r) {
		renderer = r;
		r.setDisplay(getDisplay());
		r.setCheck((getStyle() & SWT.CHECK) != 0);
	}

	public void setFooterText(String text) {
		footerText = text;
		grid.footerChanged();
	}

	/** Fits the width to the header and the cells (at least the header's). */
	public void pack() {
		column.pack();
		if (renderer != null && grid.getItemCount() > 0) {
			org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(grid.table);
			int w = column.getWidth();
			for (GridItem item : grid.getItems()) {
				w = Math.max(w, renderer.computeSize(gc, SWT.DEFAULT, SWT.DEFAULT, item).x);
			}
			gc.dispose();
			column.setWidth(w);
		}
		grid.footerChanged();
	}

	@Override
	public void dispose() {
		grid.columns.remove(this);
		column.dispose();
		super.dispose();
	}
}
