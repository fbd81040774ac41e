/*
 * Stand-in for Nebula's grid cell renderer (Nebula is not served by Maven Central): only the
 * members the IDE (003) calls.
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

public abstract class GridCellRenderer extends AbstractRenderer {
	private int column, alignment = SWT.LEFT;
	private boolean tree, check, wordWrap, cellSelected, cellFocus;

	/** Handles a mouse event on the cell; true when it was consumed. */
	public boolean notify(int event, Point point, Object value) { return false; }

	public int getColumn() { return column; }
	public void setColumn(int column) { this.column = column; }
	public int getAlignment() { return alignment; }
	public void setAlignment(int alignment) { this.alignment = alignment; }
	public boolean isTree() { return tree; }
	public void setTree(boolean tree) { this.tree = tree; }
	public boolean isCheck() { return check; }
	public void setCheck(boolean check) { this.check = check; }
	public boolean isWordWrap() { return wordWrap; }
	public void setWordWrap(boolean wordWrap) { this.wordWrap = wordWrap; }
	public boolean isCellSelected() { return cellSelected; }
	public void setCellSelected(boolean cellSelected) { this.cellSelected = cellSelected; }
	public boolean isCellFocus() { return cellFocus; }
	public void setCellFocus(boolean cellFocus) { this.cellFocus = cellFocus; }
}
