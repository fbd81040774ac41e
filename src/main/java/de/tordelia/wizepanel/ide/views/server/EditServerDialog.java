package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.core.WpIpUtils;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.RoutingTable;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.nebula.widgets.grid.AbstractRenderer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.BranchRenderer;
import org.eclipse.nebula.widgets.grid.internal.CheckBoxRenderer;
import org.eclipse.nebula.widgets.grid.internal.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.internal.TextUtils;
import org.eclipse.nebula.widgets.grid.internal.ToggleRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public class EditServerDialog extends TitleAreaDialog {
	private Grid table;
	private Label server_summary;

	private final Image new_target = Target.ICON_NEW.createImage();
	private final Image existing_target = Target.ICON.createImage();
	private final Image router_icon = ServerExplorer.ICON_ROUTER
			.createImage();
	private final Image wifi_image = Utils.getAppImage("wifi.png")
			.createImage();

	/**
	 * Routers and targets selected in the table.
	 */
	private final DataManager server_data = new DataManager();
	/**
	 * The original list of routers, or null if we started with an empty set in
	 * {@link #server_data}
	 */
	private final List<UpiRouterItem> original_routers;

	private final LicenseManager license_manager;

	/**
	 * Target data from the current query Target-Id -> (Router-Id -> Target)
	 */
	private final SortedMap<String, Map<String, Target>> my_targets_routers;
	/**
	 * little helper to remember the type of the target
	 */
	private final Map<String, String> my_target_type = new HashMap<String, String>();

	/**
	 * routers from the current query
	 */
	private final List<UpiRouterItem> my_routers = new LinkedList<UpiRouterItem>();
	/**
	 * starting with zero, to which target is this row relevant
	 */
	private final List<String> my_target_ids = new LinkedList<String>();

	public EditServerDialog(Shell parentShell,
			List<UpiRouterItem> original_routers) {
		super(parentShell);
		license_manager = WPServer.getLicenseManager();
		this.original_routers = original_routers;
		setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE
				| SWT.MAX | SWT.RESIZE);
		setTitle("Server-Explorer");
		// The TreeMap keeps target ids sorted. Row i of the table, the i-th key and
		// my_target_ids.get(i) all refer to the same target.
		my_targets_routers = new TreeMap<String, Map<String, Target>>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		/**
		 * Tool-bar
		 */
		Composite tool_bar = new Composite(container, SWT.NONE);
		tool_bar.setLayout(new GridLayout(2, false));
		tool_bar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				false));

		Button update_button = new Button(tool_bar, SWT.PUSH);
		update_button.setText("Update");
		update_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
					public void run() {
						update_button_pressed();
					}
				});
			}
		});
		update_button.setLayoutData(new GridData(GridData.FILL,
				SWT.CENTER, false, false));

		Composite action_box = create_selection_actions(tool_bar);
		action_box.setLayoutData(new GridData(SWT.END,
				SWT.CENTER, true, true));
		
		Composite grid_container = new Composite(container, SWT.NONE);
		grid_container.setLayout(new GridLayout(1, false));
		grid_container.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));
		
		table = new Grid(grid_container, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setRowsResizeable(true);
		table.setRowHeaderVisible(true);

		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));
		table.setFooterVisible(true);

		/**
		 * This event is used to make radio button behavior for multiple check's
		 * per row The second part is to set the global error flag
		 */
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The SWT.CHECK detail separates checkbox toggles from plain row selection. Only
				// toggles enforce the one-router rule.
				if (event.item instanceof GridItem
						&& event.detail == SWT.CHECK) {
					GridItem itm = (GridItem) event.item;
					// Each row keeps at most one checked column. update_server_data and
					// update_summary rely on this to treat every check as one target assigned to
					// one router.
					for (int col = 0; col < table.getColumnCount(); ++col) {
						if (col != event.index) {
							// Uncheck all other checkboxes
							itm.setChecked(col, false);
						}
					}
					verify_data();
				}
			}
		});

		// Labels the footer row, where update_summary writes the per-router counts.
		table.setBottomLeftRenderer(new AbstractRenderer() {

			private static final String TEXT = "Licenses:";

			public void paint(GC gc, Object value) {
				gc.fillRectangle(getBounds().x + 2, getBounds().y,
						getBounds().width, getBounds().height);

				String shortString = TextUtils
						.getShortString(gc, TEXT, getBounds().width);
				Point textSize = gc.stringExtent(shortString);

				// center vertical
				int offsetMH = (getBounds().height - textSize.y) / 2;

				// The text is right-aligned 5 px from the right edge. For example, a width of 80
				// and text 50 px wide start at x 25.
				gc.drawString(shortString, getBounds().width - textSize.x - 5,
						getBounds().y + offsetMH, true);
			}

			public Point computeSize(GC gc, int wHint, int hHint, Object value) {
				return gc.stringExtent(TextUtils.getShortString(gc, TEXT,
						getBounds().width));
			}
		});

		table.setLineColor(getShell().getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_DARK_SHADOW));

		Composite summary_box = create_summary(grid_container);
		summary_box.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, false));

		setTitle("Server");
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Dialog.createButton adds one GridLayout column per button, so only the filler label
		// needs the extra column. The filler grabs the free space and pushes OK and Cancel to the
		// right.
		parent.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		Label filler_label = new Label(parent, SWT.NONE);
		filler_label.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true, false));
		// layout is GridLayout
		GridLayout parent_layout = (GridLayout) parent.getLayout();
		// create one more column
		parent_layout.numColumns++;
		// keep columns equal width off
		parent_layout.makeColumnsEqualWidth = false;

		// now it is the standard buttons which always come flushed to the right
		createButton(parent, IDialogConstants.OK_ID, "OK",
				false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				"Cancel", false);
	}

	@Override
	protected Point getInitialSize() {
		// The first query runs here, so the table is filled before the dialog appears. Because the
		// buttons already exist at this point, verify_data can update OK.
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

			public void run() {
				update_button_pressed();
			}
		});

		return (new Point(800, 600));
	}

	/**
	 * Checks the current selection and enables the OK button only if no error
	 * was found.
	 */
	private void verify_data() {

		// disable OK for now
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}

		// At least some targets in the list.
		if (my_target_ids.size() == 0) {
			return;
		}

		// everything seems to be fine
		setErrorMessage(null);

		update_summary();

		// Enable OK if and only if no error message.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(
					getErrorMessage() == null);
		}
	}

	// ///////////////
	// DATA FUNCTIONS
	public DataManager getServerData() {
		return server_data;
	}

	private void update_button_pressed() {
		// The current checks are copied into server_data before the rows and columns are rebuilt.
		// select_server_data can then restore the user's assignment after a refresh. Moving this
		// call below the clears would lose it.
		update_server_data();
		String sel_target;
		// The selected row is remembered by target id, because rows can be recreated and
		// reordered. It is found again by header text in search.
		if (table.getSelectionIndex() != -1) {
			sel_target = my_target_ids.get(table.getSelectionIndex());
		} else {
			sel_target = null;
		}

		my_routers.clear();
		my_targets_routers.clear();
		my_target_ids.clear();
		try {
			setMessage(
					"Click Update to refresh the table if you do not see your panels or dispatchers",
					IMessageProvider.INFORMATION);
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}

		RoutingTable dt;
		try {
			dt = WPServer.upi_dynamic_routing();
		} catch (Exception e) {
			e.printStackTrace();
			setErrorMessage("Could not read routing table from the server: "
					+ e.getMessage());
			return;
		}
		if (dt.getRouters() == null) {
			setErrorMessage("No routers found");
			return;
		}

		/**
		 * First parse the routing table, put routers into {@link #my_routers}
		 * and targets that are connected to the router into
		 * {@link #my_targets_routers}
		 */
		for (String router_id : dt.getRouters()) {
			/**
			 * Just ignore hidden routers named ":0"
			 */
			if (dt.getRouterParameters(router_id).getName().equals(":0")) {
				continue;
			}
			/**
			 * now parse router parameters
			 */
			UpiRouterItem router = new UpiRouterItem(router_id);
			router.getParams().importFrom(dt.getRouterParameters(router_id));
			my_routers.add(router);

			if (dt.getRouterTargets(router_id) == null) {
				/**
				 * This router is not connected to any targets
				 */
				continue;
			}

			for (String target_id : dt.getRouterTargets(router_id)) {
				TargetParameters params = dt.getRouterTargetParameters(
						router_id, target_id);

				UpiTargetItem target_item = new UpiTargetItem(target_id);
				// If reading the type or wakeup throws a NullPointerException, the type is set to
				// -1.
				try {
					target_item.getParams().setType(params.getType());
					target_item.getParams().setWakeup(params.getWakeup());
				} catch (NullPointerException e) {
					e.printStackTrace();
					target_item.getParams().setType(-1);
				}
				Target target = new Target(router, target_item);

				/**
				 * now try to get the same target from the current list --
				 * existing target
				 */
				Target old_target =
						DataManager.getManager()
						        .getExistingTargetById(target_id);
				// The stored settings of the already known target are copied first, and only then
				// are lastSeen and field overwritten with the live values. In the reverse order
				// the stale stored values would win.
				if (old_target != null) {
					target.getParams().fullCopyFrom(old_target.getParams());
				}

				/**
				 * Overwrite with the information from the routing table,
				 * especially the field information is important
				 */
				target.getParams().setLastSeen(params.getLastSeen());
				target.getParams().setField(params.getField());

				// A target heard by several routers gets one Target per router, keyed by router
				// id.
				if (!my_targets_routers.containsKey(target_id)) {
					/**
					 * This target is new!
					 */
					my_targets_routers.put(target_id,
							new HashMap<String, Target>());
				}

				my_targets_routers.get(target_id).put(router.getId(), target);
				// When several routers report a target, the type description from the last one
				// wins.
				my_target_type.put(target_id, target.display.getTypeDescription());
			}
		}

		/**
		 * sort routers by ip
		 */
		Collections.sort(my_routers, new Comparator<UpiRouterItem>() {

			public int compare(UpiRouterItem arg0, UpiRouterItem arg1) {
				return WpIpUtils
						        .str2ip(arg0.getParams().getIp())
							            - WpIpUtils.str2ip(arg1.getParams().getIp());
			}
		});

		/**
		 * Update the table
		 */

		if (table.getItemCount() != my_targets_routers.size()) {
			/**
			 * Number of rows does not match the targets - we have new targets
			 * here.
			 */
			table.remove(0, table.getItemCount() - 1);
			for (String target_id : my_targets_routers.keySet()) {
				new GridItem(table, SWT.NONE);
			}
		}

		// Columns are only recreated when their count changes. With the same count, the router at
		// an index may differ after a refresh, so at least the column text has to be rewritten.
		if (table.getColumnCount() != my_routers.size()) {
			/**
			 * Number of columns does not match the routers - we have new
			 * routers here.
			 */
			for (GridColumn column : table.getColumns()) {
				column.dispose();
			}
			for (UpiRouterItem router : my_routers) {
				GridColumn column = new GridColumn(table, SWT.CHECK);
				column.setText(router.getFormattedId());
				column.setWidth(150);
				column.setImage(router_icon);
				column.setCellRenderer(new MyGridCellRenderer());
			}
		} else {
			/**
			 * Update columns for new router parameters
			 */
			for (int i = 0; i < my_routers.size(); ++i) {
				table.getColumn(i).setText(my_routers.get(i).getFormattedId());
			}
		}

		/**
		 * Now finally update every target row
		 */
		int idx = 0;
		for (String target_id : my_targets_routers.keySet()) {
			GridItem target_row = table.getItem(idx++);
			target_row.setHeaderText(target_id + " ["
					+ my_target_type.get(target_id) + "]");
			my_target_ids.add(target_id);

			/**
			 * Check whether the target exists already
			 */
			Target existing_target =
					DataManager.getManager().getExistingTargetById(target_id);

			if (existing_target == null) {
				target_row.setHeaderImage(new_target);
			} else {
				target_row.setHeaderImage(this.existing_target);
				target_row.setHeaderText(target_row.getHeaderText() + " "
						+ existing_target.getParams().getName());
			}

			Map<String, Target> target_routers =
					my_targets_routers.get(target_id);
			/**
			 * Loop on the current columns instead of the targets_routers,
			 * because this way all the new columns will be included
			 */
			for (int i = 0; i < table.getColumnCount(); ++i) {
				String router_id = my_routers.get(i).getId();
				boolean available = target_routers.containsKey(router_id);
				/**
				 * Render the radio button only for routers that have the
				 * target.
				 */
				target_row.setCheckable(i, available);
				/**
				 * Gray out the check box entirely, if there is no signal from
				 * the target.
				 */
				target_row.setGrayed(i, !available);

				if (target_routers.containsKey(router_id)) {
					Target target = target_routers.get(router_id);
					// The tab splits the cell text into two parts that MyGridCellRenderer draws
					// separately. For example, strength 85 gives "85%", then the pretty-printed
					// last-seen time in gray.
					target_row.setText(
							i,
							MessageFormat.format("{0}%\t{1}",
									target.getFieldStrength(),
									WpTimeUtils.secondsPrettyPrinter(target.getLastSeen())));
					target_row.setImage(i, wifi_image);
				} else {
					target_row.setText(i, "");
					target_row.setImage(i, null);
				}
			}
		}

		// An empty server_data means nothing was assigned yet. In that case the existing
		// assignment from the global DataManager is used. Otherwise the user's previous picks are
		// restored.
		if (server_data.getRouters().size() == 0) {
			/**
			 * We have no targets on any router yet, so start with only the
			 * existing.
			 */
			select_existing_only();
		} else {
			select_server_data();
		}

		for (GridColumn column : table.getColumns()) {
			column.pack();
		}

		if (sel_target != null) {
			// The search runs later on the UI thread. It selects the first row after the current
			// selection whose header contains the id.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					search(sel_target);
				}
			});
		}

		verify_data();
	}

	private Composite create_summary(Composite parent) {
		Composite summary_box = new Composite(parent, SWT.NONE);

		summary_box.setLayout(new GridLayout(4, false));

		server_summary = new Label(summary_box, SWT.NONE);
		server_summary
				.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
						false));

		Label search_label = new Label(summary_box, SWT.NONE);
		search_label.setText("Search:");
		search_label.setLayoutData(new GridData(
				SWT.END, SWT.CENTER, false, false));

		final Text search_box = new Text(summary_box, SWT.BORDER);
		// The search runs on every key release, so each keystroke can move on to the next match.
		search_box.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				search(search_box.getText());
			}
		});

		Button find = new Button(summary_box, SWT.PUSH);
		find.setText("Find");
		find.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				search(search_box.getText());
			}
		});

		return summary_box;
	}

	private Composite create_selection_actions(Composite parent) {
		Composite sub = new Composite(parent, SWT.NONE);
		sub.setLayout(new GridLayout(4, false));

		Label sel_by = new Label(sub, SWT.NONE);
		sel_by.setText("Select by:");

		final Button field_selection = new Button(sub, SWT.PUSH);
		field_selection.setText("Fieldstrength");

		Button existing_only = new Button(sub, SWT.PUSH);
		existing_only.setText("Existing only");
		existing_only.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				select_existing_only();
			}
		});

		final Button respect_existing = new Button(sub, SWT.CHECK);
		respect_existing.setText("Do not change existing selection!");

		// The checkbox state is read at click time, so the listener is added once the checkbox
		// exists.
		field_selection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				select_by_fieldstrength(respect_existing.getSelection());
			}
		});

		return sub;
	}

	@Override
	protected void okPressed() {
		// OK stays disabled while save runs and is re-enabled afterwards. This way, declining the
		// zombie dialog leaves the main dialog usable. The dialog only closes when save returns
		// true.
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				boolean res = save();
				getButton(IDialogConstants.OK_ID).setEnabled(true);
				if (res) {
					EditServerDialog.super.okPressed();
				}
			}
		});
	}

	// //////////////////////
	// DATA MANAGER FUNCTIONS

	/**
	 * Takes the data from the table and store it with the {@link #server_data}
	 * object.
	 */
	private void update_server_data() {
		// A save declined at the zombie dialog has filled these routers already; they get the
		// current checks only.
		for (UpiRouterItem router : my_routers) {
			router.getTargets().clear();
		}
		/**
		 * Go through all the items in the table and register the selected items
		 * with the manager.
		 */
		for (int idx = 0; idx < table.getItemCount(); ++idx) {
			GridItem item = table.getItem(idx);
			for (int column = 0; column < table.getColumnCount(); ++column) {
				if (!item.getCheckable(column) || !item.getChecked(column)) {
					/**
					 * This item was not selected, go on with the next.
					 */
					continue;
				}

				String router_id = my_routers.get(column).getId();
				String target_id = my_target_ids.get(idx);

				Target target = my_targets_routers.get(target_id).get(router_id);
				my_routers.get(column).addTarget(target);
				// only the first checked router of a row is taken
				break;
			}
		}

		// The list is a new LinkedList, but it holds the same router objects as my_routers.
		// Routers without any checked target are removed from it below.
		server_data.setRouters(new LinkedList<UpiRouterItem>(my_routers));

		/**
		 * Remove all the routers from this list that do not have any targets
		 */
		Iterator<UpiRouterItem> iter = server_data.getRouters().iterator();
		while (iter.hasNext()) {
			UpiRouterItem router = iter.next();
			if (router.getTargets().size() == 0) {
				iter.remove();
			}
		}
	}

	private boolean save() {
		/**
		 * Get the data from the table.
		 */
		update_server_data();

		/**
		 * If this is a new routing table. no need to check for zombies.
		 */
		if (original_routers == null) {
			return true;
		}

		/**
		 * Otherwise check for targets we deleted from the old list and present
		 * in the new - these are our zombies!
		 */
		DataManager current = new DataManager();
		current.setRouters(original_routers);

		/**
		 * Remove all the targets from the original list that are still present.
		 */
		for (String target_id : my_target_ids) {
			current.removeTargetById(target_id);
		}

		// Routers left without targets are dropped. A non-empty list therefore means at least one
		// zombie target.
		Iterator<UpiRouterItem> iter = current.getRouters().iterator();
		while (iter.hasNext()) {
			UpiRouterItem router = iter.next();
			if (router.getTargets().size() == 0) {
				iter.remove();
			}
		}

		/**
		 * Zombies should be removed
		 */
		if (current.getRouters().size() != 0) {
			ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
					this.getShell(), new ServerExplorerLabelProvider(),
					new ServerExplorerContentProvider()) {
				Button confirm;

				@Override
				public int open() {
					getTreeViewer().expandAll();
					// create() was called before open, so the dialog area and tree viewer already
					// exist here, and super.open reuses the shell.
					confirm = new Button((Composite) getDialogArea(), SWT.CHECK);
					confirm.setText("Confirm");
					getDialogArea().pack();
					
					confirm.addSelectionListener(new SelectionAdapter() {					
						@Override
						public void widgetSelected(SelectionEvent e) {							
							// OK is enabled only while Confirm is checked.
							getOkButton().setEnabled(confirm.getSelection());
						}
					});
					return super.open();
				}
			};
			dialog.setInput(current);
			dialog.setAllowMultiple(false);
			dialog.setTitle("Found zombies");
			dialog.setMessage("The following targets were not found on any router. If you proceed the following targets will be removed!");

			/**
			 * The Dialog itself is always valid, but we wait with the OK
			 * button. So just setting an error status, makes no sense, as this
			 * can not go back to false if the user checks the box.
			 */
			dialog.create();
			dialog.getOkButton().setEnabled(false);

			final Status err_status = new Status(
					IStatus.ERROR, Target.class.getCanonicalName(), null);

			dialog.setValidator(new ISelectionStatusValidator() {
				@Override
				public IStatus validate(Object[] selection) {
					return err_status;
				}
			});

			// Anything but OK, including closing the window, aborts the save and keeps this dialog
			// open.
			if (dialog.open() != ElementTreeSelectionDialog.OK) {
				/**
				 * User does not confirm the selection, so there is nothing to
				 * save yet.
				 */
				return false;
			}
		}

		return true;
	}

	// Updates the footer counts, the summary label and the error message
	// We always assign one target to one router
	private void update_summary() {

		int num_targets = table.getItemCount();
		int num_newtargets = 0;
		int num_selected = 0;

		int num_routers = table.getColumnCount();
		int num_unassigned_routers = 0;

		int[] selected_per_router = new int[table.getColumnCount()];

		for (int c = 0; c < table.getColumnCount(); ++c) {
			selected_per_router[c] = 0;
		}

		for (GridItem item : table.getItems()) {
			// New targets are recognized by identity of the new_target image set in
			// update_button_pressed.
			if (item.getHeaderImage() == new_target) {
				++num_newtargets;
			}
			for (int c = 0; c < table.getColumnCount(); ++c) {
				if (item.getChecked(c)) {
					++selected_per_router[c];
					++num_selected;
				}
			}
		}

		for (int i = 0; i < table.getColumnCount(); ++i) {
			String text = String.valueOf(selected_per_router[i]);
			UpiRouterItem router_item = my_routers.get(i);
			int max_wp = router_item.getParams().getMaxWP();
			// A max of -1 means no limit. For example, 3 targets with a limit of 8 show "3/8" in
			// the footer, and unlimited shows "3".
			if (max_wp != -1) {
				text += "/" + max_wp;

				// Only the first router over its limit is reported.
				if (selected_per_router[i] > max_wp
						&& getErrorMessage() == null) {
					setErrorMessage(MessageFormat.format(
							"Router ''{0}'' has more targets assigned ({1}) "
									+ "than it can handle ({2}).",
									router_item.getFormattedId(),
									selected_per_router[i], max_wp));
				}
			}
			table.getColumn(i).setFooterText(text);
			if (selected_per_router[i] == 0) {
				++num_unassigned_routers;
			}
		}

		if (getErrorMessage() == null) {
			int licenses =
					license_manager
					        .getLicenseCount(LicenseManager.LicensePackages.WZP_SOFT_BA);

			// A license count of 0 or less means no limit is enforced. For example, 10 licenses
			// and 12 assigned targets is an error.
			if (licenses > 0 && num_selected > licenses) {
				setErrorMessage(MessageFormat.format(
						"Your license does not allow more than "
								+ "''{0}'' targets. You assigned ''{1}''.",
								licenses, num_selected));
			}
		}

		// The doubled quotes in MessageFormat print single quotes, for example "Targets: '5', new:
		// '2', assigned: '3'".
		String t = MessageFormat
		        .format("Targets: ''{0}'', new: ''{1}'', assigned: ''{2}''",
		                num_targets, num_newtargets, num_selected);

		String r = MessageFormat.format("Routers: ''{0}'' empty: ''{1}''",
		                                num_routers, num_unassigned_routers);

		server_summary.setText(t + "\n" + r);

	}

	@Override
	protected void finalize() throws Throwable {
		new_target.dispose();
		existing_target.dispose();
		router_icon.dispose();
		wifi_image.dispose();
	}

	// //////////////////////
	// select buttons

	/**
	 * Selects the target always on the router with the highest signal to noise
	 * ratio.
	 * 
	 * @param respectExisting
	 *            if true, and a target would be newly assigned while it is
	 *            already assigned a router, it will be respected and the new
	 *            selection does not change the router assignment.
	 */
	private void select_by_fieldstrength(boolean respectExisting) {

		/**
		 * Loop over all the rows
		 */
		for (int row = 0; row < table.getItemCount(); ++row) {
			String target_id = my_target_ids.get(row);
			GridItem item = table.getItem(row);
			/**
			 * Reset best value for this target
			 */
			int best = 0;
			int best_col = -1;

			/**
			 * Just to make sure! Important for respect existing
			 */
			boolean already_selected = false;

			/**
			 * Go through all the routers
			 */
			for (int column = 0; column < table.getColumnCount(); ++column) {
				if (!item.getCheckable(column)) {
					continue;
				}

				item.setChecked(column, false);

				if (already_selected) {
					/**
					 * This means a selection was already chosen that according
					 * to 'respect existing' may not be changed. So just clear
					 * all the selections from now on!
					 */
					continue;
				}

				String router_id = my_routers.get(column).getId();

				if (!my_targets_routers.get(target_id).containsKey(router_id)) {
					continue;
				}
				Target my_target = my_targets_routers.get(target_id).get(router_id);

				/**
				 * Now respect the existing association if required.
				 */
				if (!already_selected && respectExisting) {
					Target existing_target =
							DataManager.getManager().getExistingTargetById(
									target_id);
					if (existing_target != null) {
						if (router_id.equals(existing_target.getRouter()
								.getId())) {
							// An existing assignment overrides any stronger column found before
							// it. The remaining columns are then only cleared.
							best_col = column;
							already_selected = true;
							continue;
						}
					}
				}

				// Because the comparison is strict and best starts at 0, a router with strength 0
				// or less is never picked. On ties the earlier column, with the lower IP, wins. If
				// no router qualifies, the row is left unchecked.
				if (my_target.getFieldStrength() > best) {
					best = my_target.getFieldStrength();
					best_col = column;
					continue;
				}
			}

			if (best_col != -1) {
				item.setChecked(best_col, true);
			}
		}

		verify_data();
	}

	/**
	 * Select all the targets that exist already - respecting the existing
	 * association
	 */
	private void select_existing_only() {
		for (int row = 0; row < table.getItemCount(); ++row) {
			String target_id = my_target_ids.get(row);
			GridItem item = table.getItem(row);
			Target existing =
					DataManager.getManager().getExistingTargetById(target_id);
			for (int column = 0; column < table.getColumnCount(); ++column) {
				if (!item.getCheckable(column)) {
					continue;
				}

				String router_id = my_routers.get(column).getId();

				if (existing != null
						&& router_id.equals(existing.getRouter().getId())) {
					item.setChecked(column, true);
				} else {
					item.setChecked(column, false);
				}

			}
		}
		verify_data();
	}

	/**
	 * Select all the targets that are stored at server_data.
	 */
	private void select_server_data() {
		for (int row = 0; row < table.getItemCount(); ++row) {
			String target_id = my_target_ids.get(row);
			GridItem item = table.getItem(row);
			Target existing =
					server_data.getExistingTargetById(target_id);
			for (int column = 0; column < table.getColumnCount(); ++column) {
				if (!item.getCheckable(column)) {
					continue;
				}

				String router_id = my_routers.get(column).getId();

				if (existing != null
						&& existing.getRouter().getId().equals(router_id)) {
					item.setChecked(column, true);
				} else {
					item.setChecked(column, false);
				}

			}
		}
	}

	/**
	 * Searches every header name for the given text and selects the first
	 * match after the current selection, wrapping around once.
	 * 
	 * @param text
	 *            The text you want to find.
	 */
	private void search(String text) {
		int result = -1;

		/**
		 * Try searching after the current location first
		 */
		int step = 0;
		// With no selection the index is -1, so the search starts at row 0.
		step = Math.max(0, table.getSelectionIndex() + 1);

		while (result == -1) {
			for (int idx = step; idx < table.getItemCount(); ++idx) {
				GridItem item = table.getItem(idx);

				if (item.getHeaderText().contains(text)) {
					result = idx;
					table.setSelection(new int[] { result });
					table.setFocusItem(item);
					table.setTopIndex(result);
					return;
				}
			}
			// A pass that started at row 0 has covered every row. Otherwise the loop retries once
			// from row 0, so it runs at most twice. A row that already matches is skipped unless
			// it is the only match. The match is case-sensitive, and empty text matches the next
			// row.
			if (step == 0) {
				return;
			}
			step = 0;
		}
	}

	/**
	 * Draws like the grid's default cell renderer, except that grayed cells show no checkbox,
	 * checked cells use a bold font, and text is split at tabs.
	 */
	private class MyGridCellRenderer extends DefaultCellRenderer {
		/**
		 * The margin to the left of the check/toggle
		 */
		int leftMargin = 4;
		/**
		 * The margin to the right of the text
		 */
		int rightMargin = 4;
		/**
		 * The margin to the top of the image
		 */
		int topMargin = 0;
		/**
		 * the margin to the bottom of the image
		 */
		int bottomMargin = 0;
		/**
		 * The margin to the top of the text
		 */
		int textTopMargin = 1;
		/**
		 * the margin to the bottom of the text
		 */
		int textBottomMargin = 2;
		/**
		 * the default margin between elements
		 */
		private int insideMargin = 3;
		/**
		 * the default indent of tree elements
		 */
		int treeIndent = 20;

		private ToggleRenderer toggleRenderer;
		private BranchRenderer branchRenderer;
		private CheckBoxRenderer checkRenderer;
		private TextLayout textLayout;
		
		private Font bold_font = null;

		public void paint(GC gc, Object value) {
			GridItem item = (GridItem) value;
			// The bold font is made once, from the first FontData of whatever font the GC has at
			// the first paint. It is derived before the item font is applied and is reused for
			// every cell this renderer paints.
			if (bold_font == null) {
				FontData[] f = gc.getFont().getFontData();
				f[0].setStyle(SWT.BOLD);
				bold_font = new Font(gc.getFont().getDevice(), f[0]);
			}
			// The item font set here does not change bold_font, which is already derived.
			gc.setFont(item.getFont(getColumn()));

			boolean fillBackground = true;
			boolean selected = isSelected();

			if (isCellSelected()) {
				selected = true;
			}

			if (selected) {
				gc.setBackground(getDisplay().getSystemColor(
						SWT.COLOR_LIST_SELECTION));
				gc.setForeground(getDisplay().getSystemColor(
						SWT.COLOR_LIST_SELECTION_TEXT));
			} else {
				if (item.getParent().isEnabled()) {
					Color color = item.getBackground(getColumn());

					if (color != null) {
						gc.setBackground(color);
					} else {
						// Without an item color the cell is not filled, so the grid background
						// shows through.
						fillBackground = false;
					}
				} else {
					gc.setBackground(getDisplay().getSystemColor(
							SWT.COLOR_WIDGET_BACKGROUND));
				}

				gc.setForeground(item.getForeground(getColumn()));
			}

			if (fillBackground) {
				gc.fillRectangle(getBounds().x, getBounds().y,
						getBounds().width, getBounds().height);
			}

			int offset = leftMargin;

			if (isTree()) {
				boolean linesVisible = item.getParent().getTreeLinesVisible();
				if (linesVisible) {
					branchRenderer.setBranches(getBranches(item));
					branchRenderer.setIndent(treeIndent);
					branchRenderer.setBounds(getBounds().x + offset,
							getBounds().y, getToggleIndent(item),
							getBounds().height + 1);
				}
				offset += getToggleIndent(item);

				toggleRenderer.setExpanded(item.isExpanded());
				toggleRenderer.setHover(getHoverDetail().equals("toggle"));
				toggleRenderer.setLocation(getBounds().x + offset, (getBounds().height - toggleRenderer.getBounds().height)
						/ 2 + getBounds().y);

				if (item.hasChildren()) {
					toggleRenderer.paint(gc, null);
				}

				if (linesVisible) {
					branchRenderer.setToggleBounds(toggleRenderer.getBounds());
					branchRenderer.paint(gc, null);
				}

				offset += toggleRenderer.getBounds().width + insideMargin;
			}

			// Grayed cells get no checkbox drawn at all. update_button_pressed grays exactly the
			// cells whose router does not report the target, so only reachable routers show a box.
			// Because of this condition, the setGrayed call below always receives false.
			if (isCheck() && !item.getGrayed(getColumn())) {
				checkRenderer.setChecked(item.getChecked(getColumn()));
				checkRenderer.setGrayed(item.getGrayed(getColumn()));
				if (!item.getParent().isEnabled()) {
					checkRenderer.setGrayed(true);
				}
				checkRenderer.setHover(getHoverDetail().equals("check"));

				// A centered checkbox is used only for a non-tree cell with no image, empty text
				// and centered alignment.
				if (isCenteredCheckBoxOnly(item)) {
					checkRenderer.setBounds(getBounds().x
							+ (getBounds().width - checkRenderer.getBounds().width) / 2, (getBounds().height - checkRenderer.getBounds().height)
							/ 2 + getBounds().y,
							checkRenderer.getBounds().width,
							checkRenderer.getBounds().height);
				} else {
					checkRenderer.setBounds(getBounds().x + offset, (getBounds().height - checkRenderer.getBounds().height)
							/ 2 + getBounds().y,
							checkRenderer.getBounds().width,
							checkRenderer.getBounds().height);
					offset += checkRenderer.getBounds().width + insideMargin;
				}
				checkRenderer.paint(gc, null);
			}

			Image image = item.getImage(getColumn());
			if (image != null) {
				/**
				 * Center the image vertically
				 */
				int top = getBounds().y + ((getBounds().height - image.getBounds().height) / 2);
				gc.drawImage(image, getBounds().x + offset, top);
				offset += image.getBounds().width + insideMargin;
			}

			int width = getBounds().width - offset - rightMargin;
			if (selected) {
				gc.setForeground(getDisplay().getSystemColor(
						SWT.COLOR_LIST_SELECTION_TEXT));
			} else {
				gc.setForeground(item.getForeground(getColumn()));
			}

			if (!isWordWrap()) {
				// The checked cell, meaning the assigned router, is drawn bold.
				if (item.getChecked(getColumn())) {
					gc.setFont(bold_font);
				}
				// the part after a tab is drawn in gray at 70% of the cell width
				for (String str : item.getText(getColumn()).split("\\t")) {
					String shortString = TextUtils.getShortString(gc, str, width);
					Point textSize = gc.stringExtent(shortString);

					// center
					int offsetMH = (getBounds().height - textSize.y) / 2;
					gc.drawString(shortString, getBounds().x + offset,
							getBounds().y + offsetMH + textTopMargin + topMargin, true);
					width = width - textSize.x;
					offset = ((offset+50)/20) * 22;
					// Every part after the first tab starts at 70% of the cell width. For example,
					// in a 200 px cell the last-seen part starts 140 px from the cell's left edge.
					// The width used for shortening only shrinks by the width of the previous
					// part.
					offset = (getBounds().width * 70)/100;
					// All parts after the first are drawn in gray.
					gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
				}
			} else {
				// The layout is made on first use and disposed together with the grid.
				if (textLayout == null) {
					textLayout = new TextLayout(gc.getDevice());
					item.getParent().addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							textLayout.dispose();
						}
					});
				}
				textLayout.setFont(gc.getFont());
				textLayout.setText(item.getText(getColumn()));
				textLayout.setAlignment(getAlignment());
				textLayout.setWidth(width < 1 ? 1 : width);

				// The row height becomes the largest of this cell's wrapped text, the other
				// word-wrapped cells and a word-wrapped row header.
				if (item.getParent().isAutoHeight()) {
					/**
					 * Finding the height of the row is tricky here, as all the
					 * cells in the row potentially influence the height.
					 */
					int columnCount = item.getParent().getColumnCount();

					/**
					 * First take the 'optimum' height.
					 */
					int maxHeight = textLayout.getBounds().height
							+ textTopMargin + textBottomMargin;

					for (int i = 0; i < columnCount; ++i) {
						GridColumn column = item.getParent().getColumn(i);
						if (i != getColumn() && column.getWordWrap()) {
							int height = column.getCellRenderer().computeSize(
									gc, column.getWidth(), SWT.DEFAULT, item).y;
							maxHeight = Math.max(maxHeight, height);
						}
					}

					if (item.getParent().isWordWrapHeader()) {
						int headerHeight = item
						        .getParent()
							            .getRowHeaderRenderer()
							            .computeSize(gc, SWT.DEFAULT, SWT.DEFAULT, item).y;
						maxHeight = Math.max(maxHeight, headerHeight);
					}

					if (maxHeight != item.getHeight()) {
						item.setHeight(maxHeight);
					}

				}

				textLayout.draw(gc, getBounds().x + offset, getBounds().y
						+ textTopMargin + topMargin);
			}

			if (item.getParent().getLinesVisible()) {
				if (isCellSelected()) {
					gc.setForeground(getDisplay().getSystemColor(
							SWT.COLOR_WIDGET_DARK_SHADOW));
				} else {
					gc.setForeground(item.getParent().getLineColor());
				}

				gc.drawLine(getBounds().x, getBounds().y + getBounds().height,
						getBounds().x + getBounds().width - 1, getBounds().y
								+ getBounds().height);
			}

			if (isCellFocus()) {
				Rectangle bounds = new Rectangle(getBounds().x, getBounds().y,
						getBounds().width - 1, getBounds().height);

				gc.setForeground(getDisplay().getSystemColor(
						SWT.COLOR_LIST_FOREGROUND));
				gc.drawRectangle(bounds);
				// With grid focus a second rectangle is drawn 1 px inside the first.
				if (isFocus()) {
					bounds.x += 1;
					bounds.width -= 2;
					bounds.y += 1;
					bounds.height -= 2;
					gc.drawRectangle(bounds);
				}
			}
		}

		// branch type flags as understood by the BranchRenderer
		private int[] getBranches(GridItem item) {
			// There is one entry per level from 0 to the item's level. The last entry describes
			// the item itself, and lower entries hold the lines passing by for its ancestors.
			int[] branches = new int[item.getLevel() + 1];
			GridItem[] items = item.getParent().getRootItems();

			if (item.getParentItem() == null) {
				if (!item.isExpanded() && items[items.length - 1].equals(item)) {
					if (item.hasChildren()) {
						branches[item.getLevel()] = 128;
					} else {
						branches[item.getLevel()] = 36;
					}
				} else {
					if (item.hasChildren()) {
						branches[item.getLevel()] = 192;
					} else {
						branches[item.getLevel()] = 20;
					}
				}
			} else {
				if (item.hasChildren()) {
					if (item.isExpanded()) {
						branches[item.getLevel()] = 64;
					} else {
						branches[item.getLevel()] = 0;
					}
				} else {
					branches[item.getLevel()] = 8;
				}
			}

			GridItem parent_item = item.getParentItem();
			if (parent_item == null) {
				return branches;
			}

			if (parent_item.indexOf(item) < parent_item.getItemCount() - 1) {
				branches[item.getLevel() - 1] = 18;
			} else {
				if (parent_item.getParentItem() == null
						&& !parent_item.equals(items[items.length - 1])) {
					branches[item.getLevel() - 1] = 18;
				} else {
					branches[item.getLevel() - 1] = 34;
				}
			}

			Grid parent = item.getParent();
			GridItem child = parent_item;

			item = parent_item.getParentItem();

			// This walks up the ancestors until the root level, filling one lower entry per step.
			while (child.getLevel() > 0) {
				if (item.indexOf(child) == item.getItemCount() - 1) {
					if (item.getParentItem() == null
							&& !parent.getRootItem(parent.getRootItemCount() - 1)
									.equals(item)) {
						branches[child.getLevel() - 1] = 16;
					} else {
						branches[child.getLevel() - 1] = 0;
					}
				} else {
					branches[child.getLevel() - 1] = 16;
				}

				child = item;

				item = item.getParentItem();
			}

			return branches;
		}

		/**
		 * The width adds up margins, toggle, checkbox, image and text. The height is the larger of
		 * the image and text heights.
		 */
		public Point computeSize(GC gc, int wHint, int hHint, Object value) {
			GridItem item = (GridItem) value;
			gc.setFont(item.getFont(getColumn()));
			int width = 0;
			width += leftMargin;

			if (isTree()) {
				width += getToggleIndent(item);
				width += toggleRenderer.getBounds().width + insideMargin;
			}

			if (isCheck()) {
				width += checkRenderer.getBounds().width + insideMargin;
			}

			int imgHeight = 0;
			Image image = item.getImage(getColumn());
			if (image != null) {
				imgHeight += topMargin + image.getBounds().height
						+ bottomMargin;

				width += image.getBounds().width + insideMargin;
			}

			int textHeight = 0;
			if (isWordWrap()) {
				int w = 0;

				// Without a width hint the unwrapped text width is used, so the text stays on one
				// line.
				if (wHint == SWT.DEFAULT) {
					w = gc.textExtent(item.getText(getColumn())).x;
				} else {
					w = wHint - width - rightMargin;
				}

				// This temporary layout is disposed before returning.
				TextLayout textLayout = new TextLayout(gc.getDevice());
				textLayout.setFont(gc.getFont());
				textLayout.setText(item.getText(getColumn()));
				textLayout.setAlignment(getAlignment());
				textLayout.setWidth(w < 1 ? 1 : w);

				width += w + rightMargin;

				textHeight += topMargin + textTopMargin;
				for (int i = 0; i < textLayout.getLineCount(); i++) {
					textHeight += textLayout.getLineBounds(i).height;
				}
				textHeight += textBottomMargin + bottomMargin;

				textLayout.dispose();
			} else {
				int textWidth = gc.textExtent(item.getText(getColumn())).x;

				width += textWidth + rightMargin;
				textHeight = topMargin
						+ textTopMargin
						+ gc.getFontMetrics().getHeight()
						+ textBottomMargin + bottomMargin;
			}

			int height = Math.max(imgHeight, textHeight);
			return new Point(width, height);
		}

		public boolean notify(int event, Point point, Object value) {
			GridItem item = (GridItem) value;
			if (isCheck()) {
				if (event == SWT.MouseMove && overCheck(item, point)) {
					setHoverDetail("check");
					return true;
				} else if (event == SWT.MouseDown && overCheck(item, point)) {
					// Cells of routers that do not report the target cannot be toggled by mouse.
					if (!item.getCheckable(getColumn())) {
						return false;
					}
					item.setChecked(getColumn(), !item.getChecked(getColumn()));
					item.getParent().redraw();
					// Firing the check event is what lets the Selection listener in
					// createDialogArea enforce one check per row and re-run verify_data.
					item.fireCheckEvent(getColumn());
					return true;
				}
			}

			if (isTree() && item.hasChildren()) {
				if (event == SWT.MouseMove && overToggle(item, point)) {
					setHoverDetail("toggle");
					return true;
				} else if (event == SWT.MouseDown && overToggle(item, point)) {
					item.setExpanded(!item.isExpanded());
					item.getParent().redraw();
					if (item.isExpanded()) {
						item.fireEvent(SWT.Expand);
					} else {
						item.fireEvent(SWT.Collapse);
					}
					return true;
				}
			}

			return false;
		}

		/**
		 * The hit test mirrors the checkbox placement in paint, centered or left-aligned after any
		 * toggle.
		 */
		private boolean overCheck(GridItem item, Point point) {
			if (isCenteredCheckBoxOnly(item)) {
				Point p = new Point(point.x, point.y);
				p.x -= getBounds().x;
				p.y -= getBounds().y;
				Rectangle main = new Rectangle(0, 0, 0, 0);
				main.x = (getBounds().width - checkRenderer.getBounds().width) / 2;
				main.y = (getBounds().height - checkRenderer.getBounds().height) / 2;
				main.width = checkRenderer.getBounds().width;
				main.height = checkRenderer.getBounds().height;

				return main.contains(p);
			} else {

				Point p = new Point(point.x, point.y);
				p.x -= getBounds().x;
				p.y -= getBounds().y;

				int offset = leftMargin;
				if (isTree()) {
					offset += getToggleIndent(item);
					offset += toggleRenderer.getSize().x;
					offset += insideMargin;
				}

				if (p.x >= offset && p.x < offset + checkRenderer.getSize().x) {
					int top = (getBounds().height - checkRenderer.getBounds().height) / 2;
					if (p.y >= top && p.y < top + checkRenderer.getSize().y) {
						return true;
					}
				}

				return false;
			}
		}

		private int getToggleIndent(GridItem item) {
			return item.getLevel() * treeIndent;
		}

		private boolean overToggle(GridItem item, Point point) {
			Point p = new Point(point.x, point.y);
			p.x -= getBounds().x - 1;
			p.y -= getBounds().y - 1;

			int offset = leftMargin;
			offset += getToggleIndent(item);
			if (p.x >= offset && p.x < offset + toggleRenderer.getSize().x) {
				int top = (getBounds().height - toggleRenderer.getBounds().height) / 2;
				if (p.y >= top && p.y < top + toggleRenderer.getSize().y) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The toggle and branch renderers only exist after tree mode is enabled, and paint only
		 * uses them in tree mode.
		 */
		public void setTree(boolean treeEnabled) {
			super.setTree(treeEnabled);

			if (treeEnabled) {
				toggleRenderer = new ToggleRenderer();
				toggleRenderer.setDisplay(getDisplay());
				branchRenderer = new BranchRenderer();
				branchRenderer.setDisplay(getDisplay());
			}
		}

		public void setCheck(boolean checkEnabled) {
			super.setCheck(checkEnabled);

			if (checkEnabled) {
				checkRenderer = new CheckBoxRenderer();
				checkRenderer.setDisplay(getDisplay());
			} else {
				// With check disabled there is no check renderer, and the methods above only touch
				// it when isCheck is true.
				checkRenderer = null;
			}
		}

		public Rectangle getTextBounds(GridItem item, boolean preferred) {
			int width = leftMargin;

			if (isTree()) {
				width += getToggleIndent(item);
				width += toggleRenderer.getBounds().width + insideMargin;
			}

			if (isCheck()) {
				width += checkRenderer.getBounds().width + insideMargin;
			}

			Image image = item.getImage(getColumn());
			if (image != null) {
				width += image.getBounds().width + insideMargin;
			}

			Rectangle checkRect = new Rectangle(width, topMargin
					+ textTopMargin, 0, 0);

			// The GC is created only to measure the text and is disposed before returning.
			GC gc = new GC(item.getParent());
			gc.setFont(item.getFont(getColumn()));

			Point textSize = gc.stringExtent(item.getText(getColumn()));
			checkRect.height = textSize.y;
			if (preferred) {
				checkRect.width = textSize.x - 1;
			} else {
				checkRect.width = getBounds().width - width - rightMargin;
			}

			gc.dispose();

			return checkRect;
		}

		private boolean isCenteredCheckBoxOnly(GridItem item) {
			if (!isTree() && item.getImage(getColumn()) == null
					&& item.getText(getColumn()).equals("")
					&& getAlignment() == SWT.CENTER) {
				return true;
			}

			return false;
		}

		@Override
		protected void finalize() throws Throwable {
			bold_font.dispose();
		};
	}
}
