/*
 * Stand-in for Nebula's Grid (Nebula is not served by Maven Central): only the members the IDE (003)
 * calls, handed on to an SWT Table. The row header is the Table's first column; cells of a column
 * with a cell renderer are painted and clicked through that renderer (owner draw); the footer is a
 * line drawn below the Table.
 */
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class Grid extends Composite {
	final Table table;
	final List<GridColumn> columns = new ArrayList<GridColumn>();
	TableColumn rowHeader;
	private Canvas footer;
	private AbstractRenderer bottomLeft;
	private Color lineColor;

	public Grid(Composite parent, int style) {
		super(parent, SWT.NONE);
		GridLayout l = new GridLayout(1, false);
		l.marginWidth = l.marginHeight = l.verticalSpacing = 0;
		setLayout(l);
		table = new Table(this, style | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.addListener(SWT.Selection, e -> {
			Event n = new Event();
			n.item = e.item == null ? null : (GridItem) e.item.getData();
			notifyListeners(SWT.Selection, n);
		});
		table.addListener(SWT.EraseItem, e -> {
			if (rendererAt(e.index) != null) {
				e.detail &= ~SWT.FOREGROUND;
			}
		});
		table.addListener(SWT.PaintItem, e -> {
			GridCellRenderer r = prepare((TableItem) e.item, e.index);
			if (r != null) {
				r.paint(e.gc, e.item.getData());
			}
		});
		table.addListener(SWT.MouseDown, e -> {
			Point p = new Point(e.x, e.y);
			TableItem ti = table.getItem(p);
			for (int i = 0; ti != null && i < table.getColumnCount(); i++) {
				GridCellRenderer r = ti.getBounds(i).contains(p) ? prepare(ti, i) : null;
				if (r != null) {
					r.notify(SWT.MouseDown, p, ti.getData());
				}
			}
		});
	}

	private GridCellRenderer rendererAt(int tableIndex) {
		int c = tableIndex - offset();
		return c >= 0 && c < columns.size() ? columns.get(c).renderer : null;
	}

	private GridCellRenderer prepare(TableItem ti, int tableIndex) {
		GridCellRenderer r = rendererAt(tableIndex);
		if (r != null) {
			r.setBounds(ti.getBounds(tableIndex));
			r.setColumn(tableIndex - offset());
			r.setSelected(table.isSelected(table.indexOf(ti)));
		}
		return r;
	}

	int offset() {
		return rowHeader == null ? 0 : 1;
	}

	public void setHeaderVisible(boolean v) { table.setHeaderVisible(v); }
	public void setLinesVisible(boolean v) { table.setLinesVisible(v); }
	public boolean getLinesVisible() { return table.getLinesVisible(); }
	/**
	 * Always false in this stub, which draws no tree lines, unlike Nebula's Grid, which returns a
	 * settable flag.
	 */
	public boolean getTreeLinesVisible() { return false; }
	/**
	 * The flag is ignored in this stub, unlike Nebula, where it lets users drag row heights.
	 */
	public void setRowsResizeable(boolean v) { }
	public boolean isAutoHeight() { return false; }
	public boolean isWordWrapHeader() { return false; }
	/**
	 * Null in this stub, unlike Nebula's Grid, which has a default row header renderer.
	 */
	public AbstractRenderer getRowHeaderRenderer() { return null; }
	public void setLineColor(Color c) { lineColor = c; }
	public Color getLineColor() { return lineColor; }

	/**
	 * Only turns the header on in this stub; false is ignored, unlike Nebula, which hides it.
	 */
	public void setRowHeaderVisible(boolean v) {
		if (v && rowHeader == null) {
			rowHeader = new TableColumn(table, SWT.LEFT, 0);
		}
	}

	/**
	 * As with the row header, false is ignored in this stub, unlike Nebula, which hides the
	 * footer.
	 */
	public void setFooterVisible(boolean v) {
		if (v && footer == null) {
			footer = new Canvas(this, SWT.NONE);
			GC gc = new GC(footer);
			footer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
			((GridData) footer.getLayoutData()).heightHint = gc.getFontMetrics().getHeight() + 6;
			gc.dispose();
			footer.addListener(SWT.Paint, e -> paintFooter(e.gc));
			table.addListener(SWT.Resize, e -> footer.redraw());
		}
	}

	private void paintFooter(GC gc) {
		Rectangle a = footer.getClientArea();
		int x = rowHeader == null ? 0 : rowHeader.getWidth();
		if (bottomLeft != null) {
			bottomLeft.setDisplay(getDisplay());
			bottomLeft.setBounds(0, 0, x, a.height);
			bottomLeft.paint(gc, null);
		}
		for (GridColumn c : columns) {
			if (c.footerText != null) {
				gc.drawString(c.footerText, x + 4, (a.height - gc.stringExtent(c.footerText).y) / 2, true);
			}
			x += c.getWidth();
		}
	}

	void footerChanged() {
		if (footer != null) {
			footer.redraw();
		}
	}

	public void setBottomLeftRenderer(AbstractRenderer r) { bottomLeft = r; }

	public int getColumnCount() { return columns.size(); }
	public GridColumn getColumn(int i) { return columns.get(i); }
	public GridColumn[] getColumns() { return columns.toArray(new GridColumn[0]); }

	public int getItemCount() { return table.getItemCount(); }
	public GridItem getItem(int i) { return (GridItem) table.getItem(i).getData(); }

	public GridItem[] getItems() {
		GridItem[] r = new GridItem[getItemCount()];
		for (int i = 0; i < r.length; i++) {
			r[i] = getItem(i);
		}
		return r;
	}

	public GridItem[] getRootItems() { return getItems(); }
	public GridItem getRootItem(int i) { return getItem(i); }
	public int getRootItemCount() { return getItemCount(); }

	public int getSelectionIndex() { return table.getSelectionIndex(); }
	public void setSelection(int[] indices) { table.setSelection(indices); }
	public void setTopIndex(int i) { table.setTopIndex(i); }
	/**
	 * Only scrolls the row into view in this stub, unlike Nebula, which makes the item the focus
	 * item.
	 */
	public void setFocusItem(GridItem item) { table.showItem(item.row); }

	/** Removes the rows start..end (inclusive). */
	public void remove(int start, int end) {
		for (int i = end; i >= start; i--) {
			getItem(i).dispose();
		}
	}

	@Override
	public void redraw() {
		super.redraw();
		table.redraw();
	}
}
