/*
 * Builds a wizard page for an XMLAdapter that watches a directory, with a directory field and
 * browse button, a delete-after period, a day range and a list of sources. The constructor imports
 * an existing configuration and marks the page complete only if that configuration already names a
 * watch directory. Each edit runs verifyInput, which asks WPServer.adapter_test to check the
 * directory. When every check passes, verifyInput copies all widget values into the adapter that
 * getAdapter returns.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.XMLAdapter;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

class XMLWizardPage extends AdapterWizardPage {

	private Text watch_dir;
	private Spinner delete_after_days;
	private Spinner range;

	private final XMLAdapter adapter = new XMLAdapter("");

	public XMLWizardPage(AbstractAdapterConfiguration configuration) {
		super("xml");
		adapter.setIntervalSecs(60);
		if(configuration != null) adapter.importRawData(configuration.getData());
		// A null or empty directory leaves the page incomplete, so a page with no configuration
		// starts incomplete.
		setPageComplete(adapter.getWatchDir() != null && !adapter.getWatchDir().isEmpty());
	}

	@Override
	public Control create_content(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout(1, false));

		Composite watch_dir_container = create_watch_dir_selection(result);
		GridData wdcgd = new GridData();
		wdcgd.horizontalAlignment = SWT.FILL;
		wdcgd.grabExcessHorizontalSpace = true;
		watch_dir_container.setLayoutData(wdcgd);

		create_options(result);

		// The sources list comes from the superclass with no extra button; verifyInput requires at
		// least one entry in it.
		create_sources_selection(result, false, null, null);
		return result;
	}

	private Composite create_watch_dir_selection(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout(3, false));

		new Label(result, SWT.NONE).setText("Directory:");
		watch_dir = new Text(result, SWT.BORDER);
		// Guarded because SWT's Text.setText rejects null.
		if(adapter.getWatchDir() != null) watch_dir.setText(adapter.getWatchDir());
		// Runs on every keystroke, and each run sends a test request to the server.
		watch_dir.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				verifyInput();
			}
		});
		GridData tgd = new GridData();
		tgd.horizontalAlignment = SWT.FILL;
		tgd.grabExcessHorizontalSpace = true;
		watch_dir.setLayoutData(tgd);

		Button select = new Button(result, SWT.NONE);
		select.setText(" ... ");
		select.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				// The dialog opens at the path currently typed in the field.
				dialog.setFilterPath(watch_dir.getText());
				dialog.setText("Select a directory");
				dialog.setMessage("Select a directory");

				// open returns null when the user cancels, which leaves the field unchanged.
				String dir = dialog.open();
				if(dir != null) {
					watch_dir.setText(dir);
					verifyInput();
				}
			}
		});
		return result;
	}

	private Composite create_options(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout(3, false));

		new Label(result, SWT.NONE).setText("Delete files after");
		delete_after_days = new Spinner(result, SWT.BORDER);
		// The minimum of -1 is the "never delete" value named in the label beside it.
		delete_after_days.setMinimum(-1);
		delete_after_days.setMaximum(365);
		delete_after_days.setSelection(adapter.deleteAfterDays());
		delete_after_days.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				verifyInput();
			}
		});
		new Label(result, SWT.NONE).setText("days (-1: Never)");

		new Label(result, SWT.NONE).setText("Range (days):");
		range = new Spinner(result, SWT.BORDER);
		// The minimum is 0, which the label beside it marks as off.
		range.setMinimum(0);
		range.setIncrement(1);
		range.setMaximum(365);
		range.setSelection(adapter.range().getDays());
		range.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) { verifyInput(); }
		});
		new Label(result, SWT.NONE).setText("0: off");

		return result;
	}

	@Override
	protected void verifyInput() {
		WizardError e = new WizardError();

		// An empty directory is reported before any server call is made.
		if (e.notSet() && watch_dir.getText().isEmpty()) e.setError("Select a directory.");

		if(e.notSet()) {
			// Asks the server to test only the path. Its reply is not used, and any exception's
			// message becomes the blocking error.
			try {
				JSONObject src = new JSONObject();
				src.put("type", "xml");
				src.put("path", watch_dir.getText());
				WPServer.adapter_test(src);
			}
			catch (Exception ex)
			{ e.setError(ex.getMessage()); }
		}

		// Checked last, so a missing directory or a failed test is reported first.
		if (e.notSet() && sources.getItemCount() == 0) e.setError("No sources selected.");

		setPageComplete(e);
		// Values reach the adapter only when every check passes; the source array is wrapped as a
		// list for setRooms.
		if (isPageComplete()) {
			adapter.setWatchDir(watch_dir.getText());
			adapter.setRooms(Arrays.asList(sources.getItems()));
			adapter.setDeleteAfterDays(delete_after_days.getSelection());
			adapter.setRangeDays(range.getSelection());
		}
	}

	@Override
	public AbstractAdapterConfiguration getAdapter() {
		return adapter;
	}

}
