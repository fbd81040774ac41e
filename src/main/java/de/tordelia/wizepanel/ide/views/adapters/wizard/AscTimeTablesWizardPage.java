/*
 * Configures an AscTimeTables adapter from a URL, a date, a set of rooms and a look-ahead range.
 * Connect sends a test request with the URL and date through the server, then fills the room table
 * from the JSON answer, which maps room ids to names, sorted by name. Rooms from the saved
 * configuration are checked again until the user changes a checkbox. verifyInput validates the URL
 * and, when it passes, writes the server, range and checked rooms into the adapter.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AscTimeTablesAdapter;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.calendarcombo.CalendarCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class AscTimeTablesWizardPage extends AdapterWizardPage
{
	private final AscTimeTablesAdapter adapter = new AscTimeTablesAdapter("");

	/**
	 * Room ids to check after a fetch. This starts as the imported targets, is cleared by the
	 * first checkbox click, and verifyInput then replaces it with the current selection.
	 */
	private List<String> initially_selected_rooms;

	private Text URL;
	private CalendarCombo connect_date;
	private Button connect;
	private Table room_list;
	private Spinner range;

	public AscTimeTablesWizardPage(AbstractAdapterConfiguration configuration)
	{
		super("asc-timetables");
		adapter.setIntervalSecs(60);
		if (configuration != null)
			adapter.importRawData(configuration.getData());

		this.initially_selected_rooms = adapter.targets();
		setPageComplete(false);
	}

	@Override
	public Control create_content(Composite base)
	{
		Composite composite = new Composite(base, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ModifyListener modify_listener = new ModifyListener()
		{
			@Override public void modifyText(ModifyEvent e) { verifyInput(); }
		};

		Label label = new Label(composite, SWT.NONE);
		label.setText("URL:");
		URL = new Text(composite, SWT.SINGLE | SWT.BORDER);
		URL.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		URL.addModifyListener(modify_listener);

		connect = new Button(composite, SWT.PUSH);
		connect.setText("Connect");
		connect.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		connect.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The request runs on the UI thread under a busy cursor, so the table can be
				// updated directly inside the runnable.
				BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
							JSONObject request = new JSONObject();

							request.put("type", "asc-timetables");
							request.put("url", URL.getText());
							// The date from the calendar combo is sent as yyyy-MM-dd.
							request.put("date", format.format(connect_date.getDate().getTime()));

							Map<String, String> result = new HashMap<>();

							JSONObject response = new JSONObject(WPServer.adapter_test(request));
							// Each top-level key of the answer is a room id, and its string value
							// is the display name. An empty answer leaves the table empty and
							// shows the "No rooms found" message.
							if (response.length() != 0)
							{
								String rooms[] = JSONObject.getNames(response);

								for (String room : rooms)
									result.put(room, response.getString(room));
							}

							room_list.removeAll();
							// The TreeMap sorts ids by name using the complete result map. Ties
							// are broken by id, so two rooms with the same name are both kept.
							Map<String, String> sorted = new TreeMap<String, String>(new MapValueComparator(result));
							sorted.putAll(result);
							for (String id : sorted.keySet())
							{
								TableItem item = new TableItem(room_list, SWT.NONE);
								item.setData(id);
								item.setText(sorted.get(id));
								if (initially_selected_rooms != null && initially_selected_rooms.contains(id))
									item.setChecked(true);
							}

							if (sorted.size() == 0)
								MessageDialog.openInformation(getShell(), "Retrieving Rooms", "No rooms found. Try another date!");
						}
						catch (Exception ex) 
						{
							ex.printStackTrace();
							MessageDialog.open(MessageDialog.ERROR, getShell(), "Retrieving Rooms", ex.getMessage(), SWT.NONE);
						}
					}
				});

				// Runs after the fetch so that rooms checked again from the saved configuration
				// are stored in the adapter.
				verifyInput();
			}
		});

		connect_date = new CalendarCombo(composite, SWT.BORDER);
		connect_date.setDate(Calendar.getInstance());

		Composite rooms = create_room_control(composite);
		rooms.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

		Composite options = create_options_control(composite);
		options.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1));

		// The fields are filled only after every control exists, because setText fires the modify
		// listener and verifyInput reads the range spinner and the room table.
		URL.setText(this.adapter.server());
		range.setSelection(this.adapter.range().getDays());

		return composite;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter()
	{
		return this.adapter;
	}

	private Composite create_room_control(Composite base)
	{
		Group composite = new Group(base, SWT.NONE);
		composite.setText("Rooms");
		composite.setLayout(new GridLayout(2, false));

		room_list = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.READ_ONLY | SWT.SINGLE);
		room_list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		room_list.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (e.detail == SWT.CHECK)
				{
					// After a manual change, later fetches no longer check the saved rooms.
					initially_selected_rooms = null;
					verifyInput();
				}
				
				super.widgetSelected(e);
			}
		});


		return composite;
	}

	private Composite create_options_control(Composite base)
	{
		Group composite = new Group(base, SWT.NONE);
		composite.setText("Options:");
		composite.setLayout(new GridLayout(2, false));

		Label label = new Label(composite, SWT.NONE);
		label.setText("Look into the future (days):");

		range = new Spinner(composite, SWT.BORDER);
		range.setMinimum(1);
		range.setIncrement(1);
		range.setMaximum(365);
		range.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				verifyInput();
			}
		});

		return composite;
	}

	@Override
	protected void verifyInput()
	{
		// Returns early until gui_created is true, because the checks below read the widgets.
		if (gui_created == false)
			return;

		WizardError error = new WizardError();
		// Connect is enabled only while the URL field is not empty.
		connect.setEnabled(!URL.getText().isEmpty());

		if (error.notSet())
		{
			if (URL.getText().isEmpty())
				error.setError("URL must be specified.");
		}

		if (error.notSet())
		{
			if (!Utils.validateUrlAddress(URL.getText()))
				error.setError("Invalid URL format.");
		}

		setPageComplete(error);

		// No room needs to be checked: a valid URL alone completes the page, even with no rooms
		// selected.
		if (isPageComplete())
		{
			adapter.setServer(URL.getText());
			adapter.setRangeDays(range.getSelection());
			List<String> selected_rooms = new LinkedList<String>();
			for (TableItem item: room_list.getItems())
			{
				if (item.getChecked())
					selected_rooms.add((String)item.getData());
			}

			adapter.setRooms(selected_rooms);
			// After the first completed check, the current selection becomes the set that later
			// fetches check again.
			if (this.initially_selected_rooms == null)
				this.initially_selected_rooms = selected_rooms;
			setPageComplete(error);
		}
	}

	// Orders room ids by their display names
	class MapValueComparator implements Comparator<String>
	{
	    /**
	     * Id-to-name map that the comparator reads names from.
	     */
	    Map<String, String> base;
	    
	    public MapValueComparator(Map<String, String> base) {
	        this.base = base;
	    }

	    @Override
	    public int compare(String a, String b) {
	        // Rooms "Lab" and "Aula" sort as "Aula" first. If two ids share a name, the ids
	        // themselves decide the order.
	        int result = base.get(a).compareTo(base.get(b));
	        return result != 0 ? result : a.compareTo(b);
	    }

	}
}
