/*
 * Builds a wizard page where the user picks which rooms a TordeliaSimpleEventsAdapter reads, from
 * the rooms that WPServer's simple-events source reports, and sets a day range and a main-target
 * flag. The constructor seeds the adapter from an existing configuration. create_content builds
 * the table and the options, then get_room_list fills the table and re-checks the rooms the
 * adapter already targets. Each checkbox toggle or range change runs verifyInput, which rewrites
 * the adapter's room list and, for an existing adapter, tests each checked room against the group
 * rules in canSetRoom. The range is stored only once the page validates, but the main-target flag
 * is stored on every click.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.TordeliaSimpleEventsAdapter;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

class TordeliaSimpleEventsPage extends AdapterWizardPage {

	private final static int COL_NAME = 0;

	/**
	 * Holds the edited settings; getAdapter hands out this instance, so widget values reach the
	 * rest of the wizard only through the setters called on it here.
	 */
	private final TordeliaSimpleEventsAdapter adapter = new TordeliaSimpleEventsAdapter("");
	private String adapName;
	private static final Logger m_logger = LogManager.getLogger(TordeliaSimpleEventsPage.class);

	private Table room_table;
	private Spinner range;
	private Button mainOnlyBtn;

	public TordeliaSimpleEventsPage(AbstractAdapterConfiguration configuration) {
		super("tordelia-simple-events");
		// The default interval is applied before the stored data is imported.
		adapter.setIntervalSecs(60);
		if(configuration != null) adapter.importRawData(configuration.getData());
		// adapName stays null for a new adapter, which turns off the group check in verifyInput.
		if(configuration != null) adapName = configuration.getName(); else adapName = null;
		setPageComplete(false);
	}

	@Override
	public Control create_content(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout(2, false));
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		room_table = new Table(result, SWT.BORDER | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
		room_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		room_table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// detail is SWT.CHECK only when a row's checkbox was toggled, so merely selecting
				// a row does not revalidate.
				if(e.detail == SWT.CHECK) {
					verifyInput();
				}
			}
		});

		TableColumn col;
		col = new TableColumn(room_table, SWT.NONE);
		col.setWidth(300);
		col.setText("Name");

		Composite optionsContainer = create_options_control(result);
		optionsContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		// range only exists once create_options_control has run, so the stored day count is loaded
		// here; the Spinner adjusts a value outside 1..365 into that range.
		range.setSelection(adapter.range().getDays());

		get_room_list();

		return result;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter() { return adapter; }

	private Composite create_options_control(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Options:");
		result.setLayout(new GridLayout(2, false));

		new Label(result, SWT.NONE).setText("Range (days):");
		range = new Spinner(result, SWT.BORDER);
		range.setMinimum(1);
		range.setIncrement(1);
		range.setMaximum(365);
		range.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { verifyInput(); }
		});

		mainOnlyBtn = new Button(result, SWT.CHECK);
		mainOnlyBtn.setText("Main Target only");
		mainOnlyBtn.setSelection(adapter.onlyMainTargets());
		mainOnlyBtn.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				// Written straight to the adapter, unlike range, so the flag is kept even while
				// the page is incomplete.
				adapter.setOnlyMainTargets(mainOnlyBtn.getSelection());
			}
		});

		return result;
	}

	@Override
	protected void verifyInput() {
		if(!gui_created) return;

		WizardError e = new WizardError();

		List<String> names = new LinkedList<String>();

		if(e.notSet()) {
			// The room list is rebuilt from the checked rows each time. A failing group check does
			// not stop the loop, so when several rooms fail, the message names the last one.
			for(TableItem it : room_table.getItems()) if(it.getChecked()) {
				names.add(it.getText(COL_NAME));
				if(adapName != null && !canSetRoom(it.getText(COL_NAME), adapName)) e.setError(it.getText(COL_NAME) + " does not belong to the same group as the adapter, or it is not visible to all addapters.");
			}

			// Runs even when a group check failed, because notSet was tested before the loop
			// began.
			adapter.setRooms(names);
		}

		if (e.notSet() && names.size() == 0) e.setError("There must be at least one source.");

		setPageComplete(e);

		// Only a valid page writes the day range into the adapter.
		if (isPageComplete()) {
			adapter.setRangeDays(range.getSelection());
		}
	}

	/**
	 * Returns false only when the adapter and the room each sit in some group but no single group
	 * holds both. Example: room in group A and adapter in group B gives false; room in A and
	 * adapter in A gives true at that group; a room in no group gives true.
	 */
	public boolean canSetRoom(String room, String adapterName) {
		boolean room_grouped = false;
		boolean adapter_grouped = false;

		m_logger.info("my tag: names: " + adapterName + " | " + room);
		for(GroupData group : GroupManager.getManager().getGroups()) {
			if(group.adapters.contains(adapterName)) adapter_grouped = true;
			if(group.simpleRooms.contains(room)) {
				room_grouped = true;
				// allowed when one group holds both the room and the adapter
				if(group.adapters.contains(adapterName))
					return true;
			}
		}

		m_logger.info("my tag: adap any " + adapter_grouped + " | room any " + room_grouped);
		if(adapter_grouped && room_grouped)
			return false;
		return true;
	}

	private void get_room_list() {
		// verifyInput returns at once while gui_created is false, so rebuilding and pre-checking
		// rows neither runs validation nor overwrites the adapter's rooms.
		gui_created = false;

		room_table.removeAll();

		List<String> selected_rooms = adapter.targets();

		for(String room : WPServer.getSimpleEvents().rooms().getAllRooms()) {
			TableItem it = new TableItem(room_table, SWT.NONE);
			it.setText(COL_NAME, room);
			// A null target list leaves every row unchecked.
			if(selected_rooms != null && selected_rooms.contains(room)) it.setChecked(true);
		}
		gui_created = true;
	}

}
