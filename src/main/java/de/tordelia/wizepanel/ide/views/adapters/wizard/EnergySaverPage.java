/*
 * Builds the wizard page for an energy-saver adapter: a daily time window chosen as whole hours
 * and a list of panel names. The constructor imports an existing configuration into the page's own
 * adapter. create_content builds the widgets and restores the hours and panels. Edits to the hours
 * or the list run verifyInput, which requires at least one panel and then writes the hours and
 * panel names back into the adapter.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.EnergySaverAdapter;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;

import java.util.LinkedList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

class EnergySaverPage extends AdapterWizardPage
{
	private final EnergySaverAdapter adapter;
	private Combo from, to;
	private List panels;

	/**
	 * A null configuration leaves the new adapter at its defaults; the page starts incomplete
	 * until verifyInput accepts it.
	 */
	public EnergySaverPage(AbstractAdapterConfiguration adapter) 
	{
		super("energy-saver");
		this.adapter = new EnergySaverAdapter("");
		this.adapter.setIntervalSecs(60);
		
		if (adapter != null)
		{
			this.adapter.importRawData(adapter.getData());
		}
		setPageComplete(false);
	}

	@Override
	public Control create_content(Composite parent) 
	{
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout(2, false));
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		ModifyListener listener = new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) 
			{
				verifyInput();
			}
		};

		// Entries run "00:00" to "23:00", so a combo's selection index equals the hour it shows;
		// verifyInput relies on this.
		String items[] = new String[24];
		for(int lv = 0;lv < 24;lv++)
		{
			items[lv] = String.format("%02d:00", lv);
		}
		
		new Label(result, SWT.NONE).setText("From:");
		this.from = new Combo(result, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.from.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.from.addModifyListener(listener);
		this.from.setItems(items);
		
		new Label(result, SWT.NONE).setText("To:");
		this.to = new Combo(result, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.to.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.to.addModifyListener(listener);
		this.to.setItems(items);

		
		create_panels_control(result).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// Restore settings
		this.from.setText(String.format("%02d:00", adapter.getTimeFrom()));
		this.to.setText(String.format("%02d:00", adapter.getTimeTo()));
		
		// The adapter may hold no room list, in which case the panel list stays empty.
		if (adapter.rooms() != null)
		{
			for(String panel : adapter.rooms())
			{
				this.panels.add(panel);
			}
		}
		
		return result;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter() 
	{
		return adapter;
	}
	
	private Composite create_panels_control(Composite parent)
	{
		Group result = new Group(parent, SWT.NONE);
		result.setText("Panels:");
		result.setLayout(new GridLayout(2, false));
	
		this.panels = new List(result, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		this.panels.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		
		Button add = new Button(result, SWT.PUSH);
		add.setText("Add Target...");
		add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		add.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				// Current names are resolved through DataManager to preselect them in the dialog;
				// names with no matching target are left out.
				java.util.List<Target> targets_initial = new LinkedList<Target>();
				for(String s : EnergySaverPage.this.panels.getItems())
				{
					Target t = DataManager.getManager().getTargetByName(s);
					if (t != null)
					{
						targets_initial.add(t);
					}
				}
					
				java.util.List<String> result = Target.select_target_names(getShell(), targets_initial);
				// A null result leaves the list untouched; any other result replaces the whole
				// list, not just adds to it.
				if (result != null)
				{
					EnergySaverPage.this.panels.removeAll();
					for(String n : result)
					{
						EnergySaverPage.this.panels.add(n);
					}
					
					verifyInput();
				}
			}
			
		});
		
		final Button remove = new Button(result, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		remove.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent event) 
			{
				int index = EnergySaverPage.this.panels.getSelectionIndex();
				// Removal needs a selected entry and the user's confirmation.
				if (index >= 0)
				{
					if (MessageDialog.openConfirm(getShell(), "Remove Panel", "Do you really want to delete this item?"))
					{
						EnergySaverPage.this.panels.remove(index);
						verifyInput();
					}
				}
			}
			
		});
		
		this.panels.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Selecting an entry enables the Remove button.
				remove.setEnabled(true);
			}
			
		});
		
		return result;	
	}


	@Override
	protected void verifyInput() 
	{			
		// Skips validation until the widgets exist.
		if (!gui_created) 
		{
			return;
		}
		
		WizardError error = new WizardError();
		
		if (error.notSet())
		{
			if (this.panels.getItemCount() == 0)
			{
				error.setError("There must be at least one panel.");
			}
		}
			
		setPageComplete(error);
		// Hours and panels are only written to the adapter while the page is complete.
		if (!isPageComplete())
		{
			return;
		}
		
		// Selection indices are passed as hours; an index is -1 when no entry is selected.
		this.adapter.setTime(this.from.getSelectionIndex(), this.to.getSelectionIndex());
		this.adapter.setRooms(this.panels.getItems());
		
	}
}
