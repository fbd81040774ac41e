/*
 * Shows a CsvFile in an SWT table and, when editing is enabled, lets the user assign column roles
 * (source, date, start, end, alarm and named placeholders) through a header context menu that
 * writes 1-based column numbers into the shared CsvAdapterFormat. A MenuDetect listener finds the
 * column under the click, the menu listener syncs check marks from fmt, and each action writes
 * fmt, relabels the headers and notifies change listeners. setInput must run before any header
 * update, since update_headers reads csv. Rows inside the format's skip-line count are shaded
 * gray.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard.csv;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CsvPreviewTable extends Composite {

	/**
	 * Label of the custom placeholder item when the column has no placeholder; run and
	 * menuAboutToShow compare against it, so a typed "..." counts as unset.
	 */
	private static final String EMPTY = "...";
	private CsvFile csv;
	private final CsvAdapterFormat fmt;
	private final Table table;
	/**
	 * 1-based column under the last right-click, or 0 when the click lies past the last column; 0
	 * is also the value written to fmt to unset a role.
	 */
	private int selected_column = 0;
	private Set<CsvPreviewTableChangeListener> change_listeners = new HashSet<CsvPreviewTableChangeListener>();
	private final boolean edit_support;
	
	public CsvPreviewTable(Composite parent, CsvAdapterFormat fmt, boolean edit_support) {
		super(parent, SWT.NONE);
		
		setLayout(new FillLayout());
		
		this.edit_support = edit_support;
		this.fmt = fmt;
		table = new Table (this, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		if (edit_support) {
			final Menu header_menu = create_header_menu(table);
			table.addListener(SWT.MenuDetect, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					
					// Maps the display-relative event position into table coordinates, then tests
					// whether it falls inside the header band.
					Point pt = getDisplay().map(null, table, new Point(event.x, event.y));
					Rectangle clientArea = table.getClientArea();
					boolean header = clientArea.y <= pt.y && pt.y < (clientArea.y + table.getHeaderHeight());
					// Adding the horizontal scroll offset measures x from the first column's left
					// edge, so cumulative widths can be compared directly: with widths 80 and 120,
					// scrolled by 50, a click at 60 becomes 110, past 80 but within 200, so
					// selected_column is 2.
					pt.x += table.getHorizontalBar().getSelection();
					selected_column = 0;
					int c_width = 0;
					for (int i = 0; i < table.getColumnCount(); i++) {
						c_width += table.getColumn(i).getWidth();
						if (c_width >= pt.x) {
							selected_column = i + 1;
							break;
						}
					}
					
					// The menu is attached only for header clicks on a real column; body clicks
					// and empty header space get no menu.
					table.setMenu(header && selected_column > 0 ? header_menu : null);
				}
			});
		}
	}
	
	public void setInput(CsvFile csv) {
		this.csv = csv;
		
		// Existing columns are reused: a positive diff adds columns and a negative one disposes
		// the surplus, so the column count ends equal to the widest row.
		int diff = csv.getMaxNumOfFields() - table.getColumnCount();
		
		if (diff > 0) {
			for (int i = 0; i < diff; i++) {
				TableColumn tc = new TableColumn(table, SWT.NONE);
				if (edit_support) {
					tc.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
						super.widgetSelected(e);	
						}
					
					});
				}
			}
		} else if (diff < 0) {
			for (int i = 0; i < -diff; i++) {
				// Always disposes the column at index getMaxNumOfFields, because each disposal
				// shifts the next surplus column into that slot; with 5 columns and a maximum of
				// 3, index 3 is removed twice.
				TableColumn tc = table.getColumn(csv.getMaxNumOfFields());
				tc.dispose();
			}
		}
	
		// Items are appended without removing earlier ones; clear() removes them.
		int line = 0;
		for (String[] fields : csv.getLines()) {
			TableItem item = new TableItem(table, SWT.NONE);
			for (int i = 0; i < fields.length ; i++) {
				// Rows shorter than the column count leave their trailing cells blank.
				item.setText(i, fields[i]);
			}
			line++;
			// line is already 1-based here, so with getSkipLines() of 2 exactly the first two rows
			// are grayed.
			if (line <= fmt.getSkipLines()) {
				item.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
			}
		}
		// Loading input relabels headers without notifying listeners; only menu edits pass true.
		update_headers(false);
	}
	
	/**
	 * Relabels and repacks each column from fmt; with notify true every registered change listener
	 * is called afterwards.
	 */
	private void update_headers(boolean notify) {
		for (int i=0;i<csv.getMaxNumOfFields(); i++) {
			TableColumn tc = table.getColumn(i);
			tc.setText(getTableColumnText(i+1));
			tc.pack();
		}
		if (notify) {
			for (CsvPreviewTableChangeListener l : change_listeners) {
				l.changed();
			}
		}
	}
	
	/**
	 * Builds the label for a 1-based column from every role fmt maps to it, in the order Source,
	 * Start, End, Alarm, Date, then placeholder names, joined by WpUtils.implode with "/"; a
	 * column with no role gets "".
	 */
	private String getTableColumnText(int col) {
		List<String> l = new LinkedList<String>();
		if (col == fmt.getTargetCol()) {
			l.add("Source");
		}
		
		if (col == fmt.getStartTimeDateCol()) {
			l.add("Start");
		}
		
		if (col == fmt.getEndTimeDateCol()) {
			l.add("End");
		}
		
		if (col == fmt.getAlarmCol()) {
			l.add("Alarm");
		}
		
		if (col == fmt.getDateCol()) {
			l.add("Date");
		}
		Map<String,Integer> placeholders = fmt.getPlaceholders();
		for (String s : placeholders.keySet()) {
			if (col == placeholders.get(s)) {
				l.add(s);
			}
		}
		
		
		if (l.size() == 0) return "";
		return WpUtils.implode("/",l);
	}
	
	public void clear() {
		table.removeAll();
	}
	
	public void addSelectionListener(SelectionListener listener) {
		table.addSelectionListener(listener);
	}
	
	public int getSelectionIndex() {
		return table.getSelectionIndex();
	}
	/**
	 * Each check action writes selected_column into its fmt field when checked, or 0 when
	 * unchecked, then relabels and notifies. A role holds one column, so checking Date on column 4
	 * while Date is on column 2 moves it and column 2 loses that label.
	 */
	private Menu create_header_menu(Composite parent) {
		final Action target_action = new Action("Source", IAction.AS_CHECK_BOX) {
			@Override 
			public void run() {
				fmt.setTargetCol(isChecked() ? selected_column : 0);
				update_headers(true);
			}
		};
		final Action date_action = new Action("Date", IAction.AS_CHECK_BOX) {
			@Override 
			public void run() {
				fmt.setDateCol(isChecked() ? selected_column : 0 );
				update_headers(true);
			}
		};
		final Action start_action = new Action("Start", IAction.AS_CHECK_BOX) {
			@Override 
			public void run() {
				fmt.setStartTimeDateCol(isChecked() ? selected_column : 0);
				update_headers(true);
			}
		};
		final Action end_action = new Action("End", IAction.AS_CHECK_BOX) {
			@Override 
			public void run() {
				fmt.setEndTimeDateCol(isChecked() ? selected_column : 0);
				update_headers(true);
			}
		};
		final Action alarm_action = new Action("Alarm", IAction.AS_CHECK_BOX) {
			@Override 
			public void run() {
				fmt.setAlarmCol(isChecked() ? selected_column : 0);
				update_headers(true);
			}
		};
				
		final Action custom_placeholder = new Action(EMPTY, IAction.AS_CHECK_BOX) {
			@Override 
			public void run() {
				
				// The item text doubles as the current placeholder name and prefills the dialog;
				// EMPTY becomes "" so the field starts blank, and a header-row cell shown as the
				// text prefills that value.
				String txt = getText();
				if (txt.equals(EMPTY)) txt = "";
				InputDialog id = new InputDialog(getShell(), "Custom Placeholder Column", "Enter Template Placeholder Name (leave empty to unset):", txt, 
						new IInputValidator() {
							public String isValid(String text) {
								return null;
							}
						}
				);
				if (id.open() == Window.OK) {
					Map<String,Integer> placeholders = fmt.getPlaceholders();
					// The old name is removed first so a rename replaces it; an empty entry only
					// removes it, unsetting the column.
					placeholders.remove(txt);
					if (id.getValue() != null && !id.getValue().isEmpty() && !id.getValue().equals(EMPTY)) {
						// A name maps to one column, so reusing an existing name moves it here.
						placeholders.put(id.getValue(), selected_column);
					} 
					// The menu exists only when edit_support is true, so this always notifies
					// listeners.
					update_headers(edit_support);
				}
			}
		};
		
		MenuManager manager = new MenuManager();
		manager.add(target_action);
		manager.add(date_action);
		manager.add(start_action);
		manager.add(end_action);
		manager.add(alarm_action);
		manager.add(new Separator());
		manager.add(custom_placeholder);
		
		manager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// With no column under the cursor the check marks keep their previous state; the
				// menu is not attached in that case anyway.
				if (selected_column == 0) return;
				target_action.setChecked(selected_column == fmt.getTargetCol());
				date_action.setChecked(selected_column == fmt.getDateCol());
				start_action.setChecked(selected_column == fmt.getStartTimeDateCol());
				end_action.setChecked(selected_column ==  fmt.getEndTimeDateCol());
				alarm_action.setChecked(selected_column == fmt.getAlarmCol());
				Map<String,Integer> placeholders = fmt.getPlaceholders();
				// Resets to the unset state before searching, so the label from a previously
				// clicked column does not carry over.
				custom_placeholder.setText(EMPTY);
				custom_placeholder.setChecked(false);
				for (String s : placeholders.keySet()) {
					if (placeholders.get(s).intValue() == selected_column) {
						custom_placeholder.setText(s);
						custom_placeholder.setChecked(true);
						break;
					}
				}
				// updates more specific menu item name based on csv content    
				if (fmt.getSkipLines() != 0 && fmt.getSkipLines() <= csv.getLines().size() && custom_placeholder.getText().equals(EMPTY)) {
					// The last skipped line, at index getSkipLines()-1, serves as a header row:
					// with 1 skip line and column 3 selected, the item shows the first row's third
					// field as a suggested name.
					String[] header_line = csv.getLines().get(fmt.getSkipLines()-1);
					// Guards against a header row shorter than the clicked column number.
					if (selected_column <= header_line.length) {
						custom_placeholder.setText(header_line[selected_column-1]);
					}
				}
			}
		});
		return manager.createContextMenu(parent);
	}

	/**
	 * Being a HashSet, adding the same listener twice registers it once.
	 */
	public void addChangeListener(CsvPreviewTableChangeListener l) {
		change_listeners.add(l);
	}
}
