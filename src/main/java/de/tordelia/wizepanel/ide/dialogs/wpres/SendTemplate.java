/*
 * Builds a panel for sending a template: a combo of the templates the server knows for the given
 * display, and a table of the chosen template's placeholders with name, editable value and format
 * columns. Selecting an entry calls setTemplate, which opens the template file, applies the
 * preview's time zone, loads the placeholders into the table and renders a preview. updatePreview
 * copies the table's current values into the template and renders it again, so it needs a template
 * opened by setTemplate first. init does nothing.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.gui.IImagePreview;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.ide.dialogs.wpres.placeholders.ColumnEditor;
import de.tordelia.wizepanel.ide.dialogs.wpres.placeholders.PlaceholderContentProvider;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.jms.session.WpSessionResource;
import de.tordelia.wizepanel.templates.PlaceholderDetails;
import de.tordelia.wizepanel.templates.Template;

import java.util.TimeZone;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class SendTemplate extends DialogComposite implements IWpResMethodCompositeInit {

	private static final TargetUtils.RESOURCE_TYPE type = TargetUtils.RESOURCE_TYPE.TEMPLATE;
	private Combo templates;
	/**
	 * Null until setTemplate runs; each selection replaces it with a newly opened Template.
	 */
	private Template tpl = null;
	private final TableViewer placeholders;
	private final IImagePreview canvas;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param previewer
	 * @param display
	 */
	public SendTemplate(Composite parent, IImagePreview previewer, Display display) {
		super(parent);
		this.canvas = previewer;
		setLayout(new GridLayout(1, false));

		Group grpImage = new Group(this, SWT.NONE);
		grpImage.setText("Template");
		// No grab here, so the template group keeps its natural height while the placeholder group
		// below takes the spare space.
		grpImage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpImage.setLayout(new GridLayout(2, false));

		templates = new Combo(grpImage, SWT.READ_ONLY);
		GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		templates.setLayoutData(gd_combo);
		templates.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setTemplate(templates.getText());
			}
		});
		// Filled once at construction, so templates added on the server later appear only in a
		// newly built panel.
		for (String tpl : WPServer.getTemplateManager().getTemplateList(display)) {
			templates.add(tpl);
		}

		Group grpPlaceholders = new Group(this, SWT.NONE);
		grpPlaceholders.setText("Placeholders");
		grpPlaceholders.setLayout(new FillLayout());
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Gives the placeholder group a starting height of 150 pixels even when no rows are
		// loaded.
		gd_composite.heightHint = 150;
		grpPlaceholders.setLayoutData(gd_composite);

		Composite composite = new Composite(grpPlaceholders, SWT.NONE);
		TableColumnLayout columnLayout = new TableColumnLayout();
		composite.setLayout(columnLayout);

		// SINGLE together with FULL_SELECTION selects one whole row at a time.
		placeholders = new TableViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		placeholders.getTable().setLinesVisible(true);
		placeholders.setContentProvider(new PlaceholderContentProvider());
		placeholders.getTable().setHeaderVisible(true);

		// Table headers:
		TableViewerColumn tableColName = new TableViewerColumn(placeholders, SWT.NONE);
		tableColName.getColumn().setText("Placeholder");
		tableColName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((PlaceholderDetails) element).name;
			}
		});
		// All three columns get weight 10, so each takes a third of the table's width, and passing
		// true lets the user resize them.
		columnLayout.setColumnData(tableColName.getColumn(), new ColumnWeightData(10, true));

		TableViewerColumn tableColVal = new TableViewerColumn(placeholders, SWT.NONE);
		tableColVal.getColumn().setText("Value");
		// Only the Value column has editing support; ColumnEditor is handed both the viewer and
		// this panel.
		tableColVal.setEditingSupport(new ColumnEditor(placeholders, this));
		tableColVal.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((PlaceholderDetails) element).value;
			}
		});
		columnLayout.setColumnData(tableColVal.getColumn(), new ColumnWeightData(10, true));

		TableViewerColumn tableColFmt = new TableViewerColumn(placeholders, SWT.NONE);
		tableColFmt.getColumn().setText("Format");
		tableColFmt.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((PlaceholderDetails) element).fmt;
			}
		});
		columnLayout.setColumnData(tableColFmt.getColumn(), new ColumnWeightData(10, true));

	}

	@Override
	public void dispose() {
		super.dispose();
	}

	public static final TargetUtils.RESOURCE_TYPE getType() {
		return type;
	}

	@Override
	protected void checkSubclass() {
		// overwrite and do nothing => no protection from subclassing for that one
	}

	public void setTemplate(String tplid) {
		// The id is first resolved to a template file through the server; the combo text is then
		// set so the shown entry matches even when this is called from code.
		String name = WPServer.template_get(tplid).getAbsolutePath();

		templates.setText(tplid);
		tpl = new Template();
		// When open returns false only a message is shown, and the table keeps its earlier input.
		if (tpl.open(name)) {
			// The time zone is applied only when the preview reports a non-empty id, and it is set
			// before the first render.
			if (canvas.getTimeZone() != null && !canvas.getTimeZone().isEmpty()) {
				tpl.setTimeZone(TimeZone.getTimeZone(canvas.getTimeZone()));
			}
			placeholders.setInput(tpl);
			updatePreview();

			// Set color depth from template:
			canvas.setColorDepth(tpl.getDisplay().getColorDepth());
		} else {
			canvas.setText("Could not create a template preview.");
		}
	}

	/**
	 * Calling this sub will replace each placeholder with its provided value.
	 */
	public void updatePreview() {
		PlaceholderContentProvider cp = (PlaceholderContentProvider) placeholders.getContentProvider();
		// The rows come from the content provider that backs the table, and each value is written
		// into the template under its placeholder name before rendering.
		for (PlaceholderDetails det : cp.getPlaceholders()) {
			tpl.setPlaceholder(det.name, det.value);
		}
		canvas.setImage(tpl.exportToImage(false));
	}

	/**
	 * Ignores the resource; the panel's state comes only from choices in the combo.
	 */
	@Override
	public void init(WpSessionResource res) {
	}

}
