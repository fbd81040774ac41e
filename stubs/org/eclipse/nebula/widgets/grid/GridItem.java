/*
 * Stand-in for Nebula's GridItem (Nebula is not served by Maven Central): only the members the IDE
 * (003) calls, handed on to an SWT TableItem (flat rows: no child items). Per-cell check, grayed and
 * checkable flags are kept here and drawn by the column's cell renderer.
 */
package org.eclipse.nebula.widgets.grid;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableItem;

public class GridItem extends Item {
	private final Grid grid;
	final TableItem row;
	private final Set<Integer> checked = new HashSet<Integer>(), grayed = new HashSet<Integer>(),
			notCheckable = new HashSet<Integer>();
	private String headerText = "";
	private Image headerImage;
	private boolean expanded;

	public GridItem(Grid parent, int style) {
		super(parent, style);
		grid = parent;
		row = new TableItem(parent.table, SWT.NONE);
		row.setData(this);
	}

	@Override
	protected void checkSubclass() {
	}

	public Grid getParent() { return grid; }

	private int col(int column) { return column + grid.offset(); }

	public void setText(int column, String text) { row.setText(col(column), text); }
	public String getText(int column) { return row.getText(col(column)); }
	public void setImage(int column, Image image) { row.setImage(col(column), image); }
	public Image getImage(int column) { return row.getImage(col(column)); }
	public Font getFont(int column) { return row.getFont(col(column)); }
	/**
	 * Always null in this stub, unlike Nebula, which returns the cell's background colour.
	 */
	public Color getBackground(int column) { return null; }
	public Color getForeground(int column) { return row.getForeground(col(column)); }

	private static void put(Set<Integer> s, int column, boolean on) {
		if (on) {
			s.add(column);
		} else {
			s.remove(column);
		}
	}

	public void setChecked(int column, boolean on) { put(checked, column, on); row.getParent().redraw(); }
	public boolean getChecked(int column) { return checked.contains(column); }
	public void setGrayed(int column, boolean on) { put(grayed, column, on); }
	public boolean getGrayed(int column) { return grayed.contains(column); }
	public void setCheckable(int column, boolean on) { put(notCheckable, column, !on); }
	public boolean getCheckable(int column) { return !notCheckable.contains(column); }

	public void setHeaderText(String text) {
		headerText = text;
		if (grid.rowHeader != null) {
			row.setText(0, text);
			grid.rowHeader.pack();
		}
	}

	public String getHeaderText() { return headerText; }

	public void setHeaderImage(Image image) {
		headerImage = image;
		if (grid.rowHeader != null) {
			row.setImage(0, image);
		}
	}

	public Image getHeaderImage() { return headerImage; }

	/**
	 * Rows are flat in this stub, so there is level 0, no parent and no children, unlike Nebula's
	 * tree items.
	 */
	public int getLevel() { return 0; }
	public GridItem getParentItem() { return null; }
	public boolean hasChildren() { return false; }
	public int getItemCount() { return 0; }
	public int indexOf(GridItem item) { return -1; }
	public boolean isExpanded() { return expanded; }
	public void setExpanded(boolean expanded) { this.expanded = expanded; }
	public int getHeight() { return row.getBounds().height; }
	/**
	 * Ignored in this stub, unlike Nebula, where it sets the row's height.
	 */
	public void setHeight(int height) { }

	/** Tells the grid's selection listeners that the check box of column changed. */
	public void fireCheckEvent(int column) {
		Event e = new Event();
		e.item = this;
		e.detail = SWT.CHECK;
		e.index = column;
		grid.notifyListeners(SWT.Selection, e);
	}

	public void fireEvent(int type) {
		Event e = new Event();
		e.item = this;
		grid.notifyListeners(type, e);
	}

	@Override
	public void dispose() {
		row.dispose();
		super.dispose();
	}
}
