/*
 * Wizard page for the "http-general" adapter, asking only for a URL and a list of sources. The
 * constructor imports an existing configuration into a private adapter with a 60-second default
 * interval. create_content builds and fills the widgets. Every URL change runs verifyInput. When
 * the URL is present and valid and at least one source exists, it writes URL and sources back into
 * the adapter that getAdapter returns.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.HttpGeneralAdapter;
import de.tordelia.wizepanel.ide.base.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class HttpGeneralPage extends AdapterWizardPage
{
	// ---------------------------------------------------------------------------------------------

	private final HttpGeneralAdapter adapter = new HttpGeneralAdapter("");
	private Text	URL;

	// ---------------------------------------------------------------------------------------------

	public HttpGeneralPage(AbstractAdapterConfiguration adapter)
	{
		super("http-general");

		this.adapter.setIntervalSecs(60);
		if (adapter != null)
		{
			this.adapter.importRawData(adapter.getData());
		}

		setPageComplete(false);
	}

	// ---------------------------------------------------------------------------------------------

	public Control create_content(Composite parent)
	{
		Composite client = new Composite(parent, SWT.NONE);
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ModifyListener ml = new ModifyListener()
		{
			@Override	public void modifyText(ModifyEvent e) 	{ verifyInput(); }
		};

		new Label(client, SWT.NONE).setText("URL:");
		this.URL = new Text(client, SWT.SINGLE | SWT.BORDER);
		this.URL.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.URL.addModifyListener(ml);

		// Source panel without an extra button, spanning both columns.
		create_sources_selection(client, false, null, null).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		this.URL.setText(this.adapter.server());

		return client;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter() { return adapter; }

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void verifyInput()
	{
		// Calls made before gui_created is true, such as from the setText in create_content, do
		// nothing.
		if (!this.gui_created)	return;

		// The first failing rule wins, in this order: empty URL, bad format, no sources.
		WizardError ec = new WizardError();

		if (ec.notSet() && this.URL.getText().isEmpty())
		{
			ec.setError("URL must be specified.");
		}

		if (ec.notSet()) {
			if (!Utils.validateUrlAddress(this.URL.getText()))
			{
				ec.setError("Invalid URL format.");
			}
		}

		if (ec.notSet() && this.sources.getItemCount() == 0)
		{
			ec.setError("There must be at least one source.");
		}

		setPageComplete(ec);

		// Only a complete page updates the adapter; otherwise it keeps its last accepted or
		// imported values.
		if (isPageComplete())
		{
			this.adapter.setServer(this.URL.getText());
			this.adapter.setRooms(this.sources.getItems());
		}
	}
}
