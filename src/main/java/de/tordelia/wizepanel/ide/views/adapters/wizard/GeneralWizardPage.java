/*
 * First wizard page, shared by all adapter types. It lists one sample adapter per type known to
 * the server's adapter manager and asks for a unique adapter name. When an existing adapter is
 * passed in, its type is preselected, its name filled in, and both inputs disabled, so name and
 * type can only be chosen for a new adapter. check_input_data runs on every name or selection
 * change and sets the page message and completion. getAdapterType and getAdapterName let the
 * wizard read the choice.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.ide.views.adapters.AdapterExplorerLabelProvider;
import de.tordelia.wizepanel.ide.views.adapters.AdapterWizardContentProvider;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class GeneralWizardPage extends WizardPage
{
	// ---------------------------------------------------------------------------------------------

	private static final String PAGE_NAME = "GeneralWizardPage";

	// ---------------------------------------------------------------------------------------------

	private final AbstractAdapterConfiguration 	original_adapter;
	/**
	 * Name at construction time, null for a new adapter. check_input_data lets an edited adapter
	 * keep this name even though an adapter with it already exists.
	 */
	private final String 						original_adapter_name;

	private TableViewer type_viewer;
	private Text        text_name;

	// ---------------------------------------------------------------------------------------------

	public GeneralWizardPage(AbstractAdapterConfiguration adapter)
	{
		super(PAGE_NAME);
		original_adapter = adapter;
		original_adapter_name = (original_adapter == null ? null : adapter.getName());
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void createControl(Composite parent)
	{
		Composite client = new Composite(parent, SWT.NONE);
		client.setLayout(new GridLayout(2, false));

		Label label_name = new Label(client, SWT.RIGHT);
		label_name.setText("Name:");

		text_name = new Text(client, SWT.SINGLE | SWT.BORDER);
		text_name.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				check_input_data();
			}
		});
		text_name.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label label_typ = new Label(client, SWT.RIGHT);
		label_typ.setText("Type:");
		label_typ.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		type_viewer = new TableViewer(client);
		type_viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		type_viewer.setContentProvider(new AdapterWizardContentProvider());
		type_viewer.setLabelProvider(new AdapterExplorerLabelProvider(true));

		List<AbstractAdapterConfiguration> input = new LinkedList<AbstractAdapterConfiguration>();
		// Creates one throwaway adapter per type, named after the type, only to give the table a
		// labelled row. Types for which createNewAdapter returns null are left out.
		for (String type : WPServer.adapterManager().getAdapterTypes())
		{
			AbstractAdapterConfiguration new_adapter = WPServer.adapterManager().createNewAdapter(type, null);
			if (new_adapter != null)
			{
				new_adapter.setName(type);
				input.add(new_adapter);
			}
		}
		type_viewer.setInput(input);
		type_viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				check_input_data();
			}
		});

		if (original_adapter != null)
		{
			// Preselects the row whose type equals the edited adapter's type; with no matching
			// type nothing is selected and the page stays incomplete.
			for (AbstractAdapterConfiguration inp_adapter : input)
			{
				if (inp_adapter.getType().equals(original_adapter.getType()))
				{
					type_viewer.setSelection(new StructuredSelection(inp_adapter));
					break;
				}
			}
			text_name.setText(original_adapter.getName());
			// Disabling both inputs fixes name and type while editing.
			type_viewer.getTable().setEnabled(false);
			text_name.setEnabled(false);
		}

		setTitle((original_adapter == null ? "Create New Adapter" : "Edit Adapter"));
		setControl(client);
		// Initial check, so the message and completion match the prefilled state before any user
		// input.
		check_input_data();
	}

	// ---------------------------------------------------------------------------------------------

	public String getAdapterType()
	{
		// Precondition: a type row is selected; with an empty selection getFirstElement yields
		// null and the getType call throws.
		AbstractAdapterConfiguration a = (AbstractAdapterConfiguration) ((StructuredSelection) type_viewer.getSelection()).getFirstElement();
		return a.getType();
	}

	public String getAdapterName()
	{
		return text_name.getText();
	}

	// ---------------------------------------------------------------------------------------------

	private void check_input_data()
	{
		WizardError ec = new WizardError();

		// Checks run in order and the first failure wins: empty name, invalid characters,
		// duplicate name, no type.
		if (ec.notSet() && this.text_name.getText().isEmpty())
		{
			ec.setError("Adapter name must be specified.");
		}

		// Allows only letters, digits, hyphen, underscore, dot and slash, at least one character;
		// "room-1/a.b" passes, "room 1" fails on the space.
		if (ec.notSet() && !this.text_name.getText().matches("^[a-zA-Z0-9-_./]+$"))
		{
			ec.setError("Adapter name contains invalid characters. Allowed are: a-z A-Z 0-9 - _ . /");
		}

		// A name already known to the adapter manager is rejected unless it is the edited
		// adapter's own name. For a new adapter original_adapter_name is null, so any existing
		// name fails.
		if (ec.notSet() && (WPServer.adapterManager().getAdapterByName(WPServer.getLicenseManager(), text_name.getText()) != null &&
				(original_adapter_name == null || !original_adapter_name.equals(text_name.getText()))))
		{
			ec.setError("Adapter with this name already exists.");
		}

		if (ec.notSet() && ((StructuredSelection) type_viewer.getSelection()).isEmpty())
		{
			ec.setError("Adapter must be selected.");
		}

		// The message is set again only when its text differs from the page's current error
		// message.
		if (!ec.toString().equals(getErrorMessage()))
		{
			setMessage(ec.msg(), ec.type());
		}

		setPageComplete(ec.canNext());
	}
}
