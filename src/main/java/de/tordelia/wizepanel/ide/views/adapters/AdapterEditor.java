/*
 * Shows one adapter configuration read-only in the editor area: its type, effective licence ids,
 * interval, range, placeholders, a pretty-printed details block and the warnings reported for it.
 * init takes the configuration from an AdapterEditorInput. createPartControl then builds the
 * widgets, fills them through reload and subscribes to adapter and warning changes. Both change
 * callbacks hand their work to the display with asyncExec, and dispose unregisters both listeners
 * and frees the edit image. The editor is never dirty and saves nothing.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AdaptersChangeListener;
import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.core.warnings.WarningListEntry;
import de.tordelia.wizepanel.core.warnings.WarningListEntry.Source;
import de.tordelia.wizepanel.core.warnings.WarningsChangeListener;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The explorer view {@link AdapterExplorer} allows the browsing of
 * all registered adapters. This editor shows detailed information for a
 * specific adapter.
 */
public class AdapterEditor extends EditorPart implements WarningsChangeListener {
	/**
	 * Identifier name for this workbench object.
	 */
	public static final String ID = "de.tordelia.wizepanel.ide.views.adapters.AdapterEditor";

	/**
	 * This is replaced by a fresh lookup whenever the adapter manager reports a change, so it may
	 * differ from the object held by input.
	 */
	private AbstractAdapterConfiguration adapter;
	private AdapterEditorInput input;

	private Label type;
	private Label product;
	private Label interval;
	private Label range;
	private Label placeholders;
	private Browser details;
	private Table warnings;
	private Image editImage;
	/**
	 * Kept so that dispose can unregister this same listener instance.
	 */
	private AdaptersChangeListener adaptersListener;

	@Override
	public void createPartControl(Composite parent) {		
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Expanding both ways, together with setMinSize at the end, makes the content fill the
		// view and shows scrollbars only once the view is smaller than the content.
		sc.setExpandVertical(true);
		sc.setExpandHorizontal(true);
		
		Composite comp = new Composite(sc, SWT.NONE);
		// Captions and values alternate across two columns, so each caption must be created
		// directly before its value widget.
		comp.setLayout(new GridLayout(2, false));
		
		sc.setContent(comp);
		new Label(comp, SWT.NONE).setText("Type:");
		type = new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Product:");
		product = new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Interval:");
		interval = new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Range:");
		range = new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Placeholders:");
		placeholders = new Label(comp, SWT.NONE);

		Label details_l = new Label(comp, SWT.NONE);
		details_l.setText("Details:");
		details_l.setLayoutData(new GridData(SWT.NONE, SWT.TOP, false,
				false));
		details = new Browser(comp, SWT.BORDER | SWT.MULTI);
		details.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label warnings_l = new Label(comp, SWT.NONE);
		warnings_l.setText("Warnings:");
		warnings_l.setLayoutData(new GridData(SWT.NONE, SWT.TOP, false,
				false));

		Composite warning_group = new Composite(comp, SWT.NONE);
		warning_group.setLayout(new GridLayout(1, false));
		warning_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
        TableColumnLayout layout = new TableColumnLayout();
        // The TableColumnLayout replaces the GridLayout set just above; with weight 1, the single
        // message column takes the whole table width.
        warning_group.setLayout(layout);
        warning_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        warnings = new Table(warning_group, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        warnings.setLinesVisible(true);
        TableColumn col_message = new TableColumn(warnings, SWT.NONE);
        col_message.setText("Messages");
        layout.setColumnData(col_message, new ColumnWeightData(1));


		// Add button to open the configuration wizard of the adapter
		new Label(comp, SWT.NONE);
		Button preferences = new Button(comp, SWT.PUSH);
		preferences.setImage(editImage = Utils.getFactoryImage("small/edit.png").createImage());
		preferences.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The wizard is opened through the explorer view; if that view is not open in the
				// active page, the click does nothing.
				AdapterExplorer explorer = (AdapterExplorer) getSite().getWorkbenchWindow().getActivePage().findView(
								"de.tordelia.wizepanel.ide.views.adapters.AdapterExplorer");
				if (explorer != null)
					explorer.open_wizard(AdapterEditor.this.adapter);
			}
		});

		// reload needs the labels created above and the adapter set by init.
		reload();
		WPServer.adapterManager().addChangeListener(adaptersListener = new AdaptersChangeListener() {
			@Override
			public void changed() {
				// The adapter is looked up again by its current name; if no adapter is found, the
				// editor keeps showing the old data.
				final AbstractAdapterConfiguration updated = WPServer.adapterManager().getAdapterByName(WPServer.getLicenseManager(), 
						AdapterEditor.this.adapter.getName());
				if (updated != null) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							AdapterEditor.this.adapter = updated;
							AdapterEditor.this.reload();								
						}
					});
				}
			}
		});
		WPServer.getWarnings().addChangeListener(this);
		update_warnings(WPServer.getWarnings().entries());
		// This is computed after every widget is filled, so the minimum size covers the loaded
		// content.
		sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	@Override
	public void dispose() {
		WPServer.getWarnings().removeChangeListener(this);
		if (adaptersListener != null)
			WPServer.adapterManager().removeChangeListener(adaptersListener);
		if (editImage != null)
			editImage.dispose();
		super.dispose();
	}

	/**
	 * Reload and redraw the content.
	 */
	private void reload() {
		type.setText(adapter.getType());

		// The ids are joined with ", ", and the separator is added only when another id follows.
		// So {A, B} becomes "A, B", and an empty set leaves the label empty.
		Set<String> effective_ids = AggregateAdapter.resolveEffectiveLicenseIds(
				adapter, WPServer.adapterManager().getAllAdapters());
		StringBuilder licenses = new StringBuilder();

		for (Iterator<String> i = effective_ids.iterator(); i.hasNext();) {
			licenses.append(i.next());
			if (i.hasNext())
				licenses.append(", ");
		}
		product.setText(licenses.toString());

		interval.setText(adapter.getIntervalSecs() + " seconds");
		range.setText(adapter.range().toString());

		placeholders.setText(WpUtils.implode(", ", adapter.placeholders()));

		// The details are wrapped in a pre element so that the space indentation from
		// PrettyPrinter survives in the browser.
		details.setText("<html><body><pre>"
				+ PrettyPrinter.block(adapter.details(), ' ') + "</pre></body></html>");

		setPartName(adapter.getName());
		// A relayout is needed because the new label texts can change their preferred widths.
		range.getParent().layout(true);
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// There is nothing to be saved, hence nothing to do.
	}

	@Override
	public void doSaveAs() {
		// There is nothing to be saved, hence nothing to do.
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		if (input instanceof AdapterEditorInput) {
			this.input = (AdapterEditorInput) input;
			adapter = this.input.getAdapterConfiguration();
		} else {
			// Any other kind of input fails here, before the site and input are set.
			throw new RuntimeException("Unknown input");
		}

		setSite(site);
		setInput(input);

		setPartName(adapter.getName());
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void changed(final List<WarningListEntry> entries) {
		// The warnings listener may be called off the UI thread, while the table may only be
		// touched on it.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				update_warnings(entries);
			}
		});
	}

	private void update_warnings(final List<WarningListEntry> entries) {
		// The table is rebuilt from scratch from the full entry list on every change.
		warnings.removeAll();
		for(WarningListEntry entry : entries) {
			// Only adapter warnings whose source_details equals this adapter's name are shown.
			// Each row reads date, type in brackets, then message, e.g. "<date> [<type>] <message>
			// ".
			if (entry.source == Source.Adapter && entry.source_details.equals(adapter.getName())) {
				new TableItem(warnings, SWT.NONE).setText(0, MessageFormat.format("{0} [{1}] {2} ",
						WpTimeUtils.date2str(new Date(entry.timestamp)),
						entry.type.name(),
						entry.message));
			}
		}
	}
}
