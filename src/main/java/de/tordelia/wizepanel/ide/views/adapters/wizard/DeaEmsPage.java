/*
 * Builds the wizard page that configures a DEA-EMS calendar adapter: connection fields (URL, user,
 * password, SOAP 1.2 flag), a checkable room table filled from the server, and options for
 * look-ahead days and private events. The constructor loads an existing configuration into the
 * page's own adapter. create_content builds the widgets and restores values from that adapter.
 * Every edit runs verifyInput, which validates the fields and, once the page is complete, writes
 * them back into the adapter. Connect and Test send JSON commands through WPServer.adapter_test
 * and show the reply.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.DEAEMSAdapter;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.json.JSONObject;

class DeaEmsPage extends AdapterWizardPage
{
	private final DEAEMSAdapter adapter;
	/**
	 * Room IDs whose rows get checked when Connect fills the table; it is refilled from the
	 * adapter's targets after each valid selection, so a second Connect keeps the user's choice.
	 */
	private final List<String> initially_selected_rooms = new LinkedList<String>();
	
	private Text URL, user, password;
	/**
	 * Column indices; they must match the order in which create_room_control creates the Room and
	 * Building columns.
	 */
	private final int COL_NAME = 0;
	private final int COL_BUILDING = 1;
	private Table room_list;
	private Button soap1_2;
	private Spinner range;
	private Text private_event_qualifiers;
	private Text private_event_summary;
	/**
	 * Splits the qualifier field in verifyInput.
	 */
	private static final String QUALIFIER_SEP = ",";

	/**
	 * A null configuration leaves the fresh adapter at its defaults; otherwise its raw data is
	 * imported before the initially checked rooms are taken from the adapter's targets.
	 */
	public DeaEmsPage(AbstractAdapterConfiguration adapter) 
	{
		super("dea-ems");
		
		this.adapter = new DEAEMSAdapter("");
		this.adapter.setIntervalSecs(60);
		
		if (adapter != null)
		{
			this.adapter.importRawData(adapter.getData());
		}
		
		// extractID turns each stored target back into the bare room ID that the table rows carry
		// as item data.
		for(String t : this.adapter.targets())
		{
			initially_selected_rooms.add(DEAEMSAdapter.extractID(t));
		}
		setPageComplete(false);
	}

	@Override
	public Control create_content(Composite parent) 
	{
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout(3, false));
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// One shared listener, so any edit of URL, user or password revalidates the page.
		ModifyListener listener = new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) 
			{
				verifyInput();
			}
		};
		
		new Label(result, SWT.NONE).setText("URL:");
		this.URL = new Text(result, SWT.BORDER | SWT.SINGLE);
		this.URL.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.URL.addModifyListener(listener);
		this.URL.setToolTipText("Example: http://www.server.com/.../service.asmx");
		
		Button b_connect = new Button(result, SWT.PUSH);
		b_connect.setText("Connect");
		b_connect.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
		b_connect.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Holding gui_created at false makes verifyInput return at once while the table is
				// being rebuilt; the flag is set back and the page validated once the fetch ends,
				// even after an error.
				gui_created = false;
				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
				{
					public void run()
					{
						try
						{
							JSONObject cmd = new JSONObject();
							cmd.put("type", "dea-ems");
							cmd.put("url", URL.getText());
							cmd.put("user", user.getText());
							cmd.put("password", WpPasswords.encrypt(password.getText()));
							cmd.put("command", "get-rooms");
							cmd.put("soap1_2", soap1_2.getSelection());
							// The reply is expected to be a JSON array of rows, each holding [id,
							// name, building]; a malformed reply raises an exception and ends in
							// the error dialog.
							JSONArray rooms = new JSONArray(WPServer.adapter_test(cmd));
							
							room_list.removeAll();
							// An empty reply leaves the table empty and skips column packing.
							if (rooms.length() == 0)
							{
								return;
							}
							
							for(int lv = 0;lv < rooms.length();lv++)
							{
								JSONArray rd = rooms.getJSONArray(lv);
								final String _id = rd.getString(0);
								final String _name = rd.getString(1);
								final String _building = rd.getString(2);
								TableItem item = new TableItem(room_list, SWT.NONE);
								item.setData(_id);
								item.setText(COL_NAME, _name);
								item.setText(COL_BUILDING, _building);
								// A row starts checked only if its ID was selected before, e.g. an
								// ID stored in the loaded configuration.
								item.setChecked(initially_selected_rooms.contains(_id));
							}
							
							// Columns are resized to their content only after all rows are added.
							for(int lv = 0;lv < room_list.getColumnCount();lv++)
							{
								room_list.getColumn(lv).pack();
							}
						}
						catch(Exception ex)
						{		
							// Any failure (server, JSON parsing, encryption) is reported with its
							// message only; the table may already have been cleared by then.
							MessageDialog.open(MessageDialog.ERROR, getShell(), "Retrieving Rooms", ex.getMessage(), SWT.NONE);
						}
					}
				});
				
				gui_created = true;
				verifyInput();
			}
			
		});
		
		new Label(result, SWT.NONE).setText("User:");
		this.user = new Text(result, SWT.BORDER | SWT.SINGLE);
		this.user.addModifyListener(listener);
		this.user.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		new Label(result, SWT.NONE).setText("Password:");
		this.password = new Text(result, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		this.password.addModifyListener(listener);
		this.password.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// The room and options groups each span all three grid columns, below the connection
		// fields.
		create_room_control(result).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		create_options_control(result).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		
		// Restore settings
		this.URL.setText(adapter.server());
		this.user.setText(adapter.user());
		this.password.setText(adapter.password());
		this.soap1_2.setSelection(this.adapter.soap1_2());
		this.range.setSelection(adapter.range().getDays());
		this.private_event_summary.setText(adapter.privateEventSummary());
		this.private_event_qualifiers.setText(WpUtils.implode(",", adapter.privateEventQualifiers()));
		
		return result;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter() 
	{
		return adapter;
	}
	
	private Composite create_room_control(Composite parent)
	{
		Group result = new Group(parent, SWT.NONE);
		result.setText("Rooms");
		result.setLayout(new GridLayout(2, false));
		
		// SWT.CHECK gives each row a checkbox; SWT.SINGLE allows one highlighted row, which the
		// Test button and search rely on.
		this.room_list = new Table(result, SWT.BORDER | SWT.SINGLE | SWT.CHECK | SWT.READ_ONLY);
		this.room_list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4));
		this.room_list.setHeaderVisible(true);
		
		TableColumn tc = new TableColumn(this.room_list, SWT.NONE);
		tc.setText("Room");
		tc = new TableColumn(this.room_list, SWT.NONE);
		tc.setText("Building");
		this.room_list.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Only checkbox toggles revalidate, because checked rows decide the stored rooms;
				// plain row selection does not.
				if (e.detail == SWT.CHECK)
				{
					verifyInput();
				}
				super.widgetSelected(e);
			}

			
		});

		new Label(result, SWT.NONE).setText("Search:");
		final Text search = new Text(result, SWT.BORDER);
		// Searches again on every key release, so typing repeatedly steps forward through matches.
		search.addKeyListener(new KeyAdapter(){

			@Override
			public void keyReleased(KeyEvent e) 
			{
				super.keyReleased(e);
				search(search.getText());
			}
			
		});
		
		Button b_search = new Button(result, SWT.NONE);
		b_search.setText("Go");
		b_search.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				search(search.getText());
			}
			
		});

		
		Button test = new Button(result, SWT.NONE);
		test.setText("Test");
		test.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
		test.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Test needs exactly one highlighted row; checked rows are ignored.
				if (room_list.getSelectionCount() != 1)
				{
					return;
				}
				// The room ID was stored as item data when Connect filled the table.
				final String room_id = room_list.getSelection()[0].getData().toString();
				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

					@Override
					public void run() {
						int level = MessageDialog.INFORMATION;
						StringBuilder msg = new StringBuilder();
						try
						{
							JSONObject cmd = new JSONObject();
							cmd.put("type", "dea-ems");
							cmd.put("url", URL.getText());
							cmd.put("user", user.getText());
							cmd.put("password", WpPasswords.encrypt(password.getText()));
							cmd.put("command", "get-events");
							cmd.put("room_id", room_id);
							cmd.put("days", range.getSelection());	
							cmd.put("soap1_2", soap1_2.getSelection());
							// The raw server reply is shown as an information message; an
							// exception turns it into an error dialog showing the exception
							// message.
							msg.append(WPServer.adapter_test(cmd));
						}
						catch (Exception ex)
						{
							msg.append(ex.getMessage());
							level = MessageDialog.ERROR;
						}
						MessageDialog.open(level, getShell(), "Test Connection", msg.toString(), SWT.NONE);
						
					}});
			}
			
		});
		
		return result;
	}
	
	private Composite create_options_control(Composite parent)
	{
		Group result = new Group(parent, SWT.NONE);
		result.setText("Options:");
		result.setLayout(new GridLayout(2, false));
		
		this.soap1_2 = new Button(result, SWT.CHECK);
		this.soap1_2.setText("Use SOAP 1.2");
		this.soap1_2.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				verifyInput();
			}
			
		});
		this.soap1_2.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 2, 1));
		
		new Label(result, SWT.NONE).setText("Look into the future (days):");
		this.range = new Spinner(result, SWT.BORDER);
		// Limits the look-ahead to 1 to 365 days; the value goes into the test command as "days"
		// and is stored with setRangeDays.
		this.range.setMinimum(1);
		this.range.setIncrement(1);
		this.range.setMaximum(365);
		this.range.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				verifyInput();
			}
			
		});

		new Label(result, SWT.NONE).setText("Private event qualifiers (separator: ,):");
		this.private_event_qualifiers = new Text(result, SWT.BORDER);
		this.private_event_qualifiers.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Key release, not modify, triggers validation here, so restoring text in create_content
		// does not.
		this.private_event_qualifiers.addKeyListener(new KeyAdapter(){

			@Override
			public void keyReleased(KeyEvent e) 
			{
				verifyInput();
			}
		});

		new Label(result, SWT.NONE).setText("Private event summary:");
		this.private_event_summary = new Text(result, SWT.BORDER);
		this.private_event_summary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.private_event_summary.addKeyListener(new KeyAdapter(){

			@Override
			public void keyReleased(KeyEvent e) 
			{
				verifyInput();
			}
			
		});

		
		return result;

	}
	
	@Override
	protected void verifyInput() 
	{			
		// Skips validation until the widgets exist and outside any Connect fetch in progress.
		if (!gui_created) 
		{
			return;
		}
		
		WizardError error = new WizardError();
		
		// Each check runs only while no earlier one has set a message, so the first problem found
		// is the one reported.
		if (error.notSet() && this.URL.getText().isEmpty())
		{
			error.setError("URL must be specified.");
		}
		if (error.notSet() && !Utils.validateUrlAddress(this.URL.getText()))
		{
			error.setError("Invalid URL format.");
		}
		if (error.notSet() && this.user.getText().isEmpty())
		{
			// Missing credentials give an ignorable warning rather than an error.
			error.setIgnorableWarning("User is not specified.");
		}
		if (error.notSet() && this.password.getText().isEmpty())
		{
			error.setIgnorableWarning("Password ist not specified.");
		}
		
		// Double-Check private event settings 
		if (error.notSet())
		{
			// The private-event settings are written into the adapter before the page-complete
			// check, so they update even when a later step fails.
			this.adapter.setPrivateEventSummary(this.private_event_summary.getText());
			List<String> pes_qual_list = new LinkedList<String>();
			// Empty pieces are dropped and nothing is trimmed: "a,,b" gives [a, b], "a, b" gives
			// [a, " b"], and an empty field gives no qualifiers.
			String pes_qual[] = this.private_event_qualifiers.getText().split(QUALIFIER_SEP);
			if (pes_qual != null && pes_qual.length != 0)
			{
				for(String pes_qual_i : pes_qual)
				{
					if (!pes_qual_i.isEmpty())
					{
						pes_qual_list.add(pes_qual_i);
					}
				}
			}
			this.adapter.setPrivateEventQualifiers(pes_qual_list);
			
			// A summary with no qualifiers is rejected; an empty summary accepts any list.
			if (!this.adapter.privateEventSummary().isEmpty() && pes_qual_list.isEmpty())
			{
				error.setError("Private Event Qualifier list is empty.");
			}
		}
		
		// Connection and private-event settings are only written back once this first set of
		// checks passes.
		setPageComplete(error);
		if (!isPageComplete())
		{
			return;
		}
			
		// Store settings to adapter
		this.adapter.setServer(this.URL.getText());
		this.adapter.setUser(this.user.getText());
		this.adapter.setPassword(this.password.getText());
		this.adapter.setSoap1_2(this.soap1_2.getSelection());
		this.adapter.setRangeDays(this.range.getSelection());
		
		List<String> room_ids = new LinkedList<String>();
		for(TableItem i : room_list.getItems())
		{
			if (i.getChecked())
			{
				// Each checked room is stored as "id:name", e.g. an item with data "17" and name
				// "Hall" becomes "17:Hall".
				room_ids.add( (String) i.getData() + ":" + i.getText(COL_NAME) );
			}
		}	
		this.adapter.setRooms(room_ids);
		
		// The rooms are already stored even when empty; the extra error then marks the page
		// incomplete through the second setPageComplete.
		if (room_ids.size() == 0)
		{
			error.setError("No rooms selected");
		}
		else
		{
			initially_selected_rooms.clear();
			for(String t : this.adapter.targets())
			{
				initially_selected_rooms.add(DEAEMSAdapter.extractID(t));
			}
		}
		
		setPageComplete(error);
	}

	// Searches from the item after the selection to the end, then wraps around to the start
	private void search(final String subject)
	{
		// Null or empty text leaves the selection unchanged.
		if (subject == null || subject.isEmpty())
		{
			return;
		}
		// With no selection getSelectionIndex gives -1, so the search starts at row 0.
		int select_begin = Math.max(0, this.room_list.getSelectionIndex() + 1);
		int select_end = this.room_list.getItemCount();
		final String subject_lc = subject.toLowerCase();
		// Two passes: first from the row after the selection to the end, then from row 0 up to
		// that start. With 5 rows and row 2 selected it scans 3, 4, then 0, 1, 2, so the selected
		// row itself is checked last.
		int step = 2;
		for(;step != 0;step--)
		{
			for(int lv = select_begin;lv < select_end;lv++)
			{
				TableItem item = this.room_list.getItem(lv);
				// The match ignores case and may fall in the room name or the building.
				if (
						item.getText(COL_NAME).toLowerCase().contains(subject_lc) ||
						item.getText(COL_BUILDING).toLowerCase().contains(subject_lc)
					)
				{
					this.room_list.setSelection(new int[] { lv });
					this.room_list.setTopIndex(lv);
					return;
				}
			}
			// The second pass covers rows 0 up to where the first pass started; when nothing was
			// selected, this range is empty.
			select_end = select_begin;
			select_begin = 0;
		}
	}

	
	/**
	 * Orders keys by the strings they map to in the given map rather than by the keys themselves.
	 */
	class MapValueComparator implements Comparator<String>
	{
		private Map<String, String> base;
		
		public MapValueComparator(Map<String, String> base)
		{
			this.base = base;
		}

		@Override
		public int compare(String first, String second) 
		{
			// A key missing from the map yields null and makes this comparison throw a
			// NullPointerException.
			return this.base.get(first).compareTo(this.base.get(second));
		}
		
	}
	
}
