/*
 * Shows a form for picking a template and an XML event file, each from a read-only combo or a
 * browse button, and renders a preview of the template filled from that file. Any change of either
 * combo, or a file chosen by browsing, runs create_preview. create_preview opens the template
 * named in the first combo and reads the second combo's path as a WpEvent through one shared JAXB
 * context. It then copies the event's placeholder name/value pairs into the template and hands the
 * exported image to the preview canvas. init preselects both combos from a stored session
 * resource.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.adapter.xml.jaxb.Placeholder;
import de.tordelia.wizepanel.adapter.xml.jaxb.WpEvent;
import de.tordelia.wizepanel.gui.IImagePreview;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.jms.session.WpSessionResource;
import de.tordelia.wizepanel.jms.system.WpTemplateFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class SendXML extends DialogComposite implements
	IWpResMethodCompositeInit {
    /**
     * Resource kind this composite edits, reported through the static getType.
     */
    private static final TargetUtils.RESOURCE_TYPE type = TargetUtils.RESOURCE_TYPE.XML;

    private Combo comboTemplateName;
    private Combo comboXmlSourceName;
    /**
     * Preview target; it also supplies the time zone each template is opened with.
     */
    private final IImagePreview canvas;
    /**
     * Built once per class by initContext and shared by every instance; it is null if creating the
     * context threw, in which case the stack trace is printed.
     */
    private static final JAXBContext jaxb_context = initContext();

    /**
     * Create the composite.
     */
    public SendXML(final Composite parent, final IImagePreview canvas) {
	super(parent);
	this.canvas = canvas;

	addDisposeListener(new DisposeListener() {

	    @Override
	    public void widgetDisposed(DisposeEvent event) {

	    }
	});
	setLayout(new GridLayout(1, false));

	final var group = new Group(this, SWT.NONE);
	group.setText("Template:");
	group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	group.setLayout(new GridLayout(2, false));

	// Read-only, so its entries come only from add_to_combo_and_select, called by the browse
	// button and by init.
	comboTemplateName = new Combo(group, SWT.READ_ONLY);
	final var comboTemplateNameGridData = new GridData(SWT.FILL, SWT.TOP,
		true, true, 1, 1);
	comboTemplateName.setLayoutData(comboTemplateNameGridData);
	comboTemplateName.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		create_preview();
	    }

	});

	final var btnTemplate = new Button(group, SWT.NONE);
	btnTemplate.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		// A cancelled dialog returns null, which leaves the combo and the preview untouched.
		final String result = new OpenSaveFileDialog(btnTemplate
			.getParent().getShell(), SWT.OPEN,
			new OpenFileDialogSettingsTemplate()).open();
		if (result != null) {
		    add_to_combo_and_select(comboTemplateName, result);
		    create_preview();
		}
	    }
	});
	btnTemplate.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
	btnTemplate.setText(" ... ");

	final var group_1 = new Group(this, SWT.NONE);
	group_1.setText("XML file:");
	group_1.setLayout(new GridLayout(2, false));
	final var gd_group_1 = new GridData(SWT.FILL, SWT.FILL, true, true);
	group_1.setLayoutData(gd_group_1);

	comboXmlSourceName = new Combo(group_1, SWT.READ_ONLY);
	final var comboXmlSourceNameGridData = new GridData(SWT.FILL, SWT.TOP,
		true, false);
	comboXmlSourceName.setLayoutData(comboXmlSourceNameGridData);
	comboXmlSourceName.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		create_preview();
	    }

	});

	final var btnSrc = new Button(group_1, SWT.NONE);
	btnSrc.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		// The dialog is parented to the shell of the template button's group; both groups sit in
		// the same window, so it is the same shell.
		final String result = new OpenSaveFileDialog(btnTemplate
			.getParent().getShell(), SWT.OPEN,
			new OpenFileDialogSettingsXml()).open();
		if (result != null) {
		    add_to_combo_and_select(comboXmlSourceName, result);
		    create_preview();
		}
	    }
	});
	btnSrc.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
	btnSrc.setText(" ... ");
    }

    @Override
    protected void checkSubclass() {
    }

    @Override
    public void dispose() {
	super.dispose();
    }

    public static final TargetUtils.RESOURCE_TYPE getType() {
	return type;
    }

    public final Combo getComboTemplateName() {
	return comboTemplateName;
    }

    public final Combo getComboXmlSourceName() {
	return comboXmlSourceName;
    }

    /**
     * Preselects the resource's template and XML key. A null value leaves that combo as it is.
     */
    @Override
    public void init(final WpSessionResource resource) {
	if (resource.getTemplate() != null) {
	    add_to_combo_and_select(comboTemplateName, resource.getTemplate());
	}

	if (resource.getKey() != null) {
	    add_to_combo_and_select(comboXmlSourceName, resource.getKey());
	}
    }

    /**
     * Nothing happens if the template fails to open, so an empty or unknown template name gives no
     * preview and no message. Placeholders go in through a map keyed by name, so when the XML
     * repeats a name the last value wins: pairs (T,1) then (T,2) give the template T=2. A null or
     * empty placeholder list skips the assignment, and the template renders as it is.
     */
    private void create_preview() {
	System.err.println("action!");
	final String templateName = comboTemplateName.getText();
	final WpTemplateFile template = new WpTemplateFile(templateName,
		canvas.getTimeZone());
	if (template.open()) {
	    final String xml_path = comboXmlSourceName.getText();
	    try {
		final Unmarshaller unmarshaller = jaxb_context
			.createUnmarshaller();
		// A file that cannot be read or parsed as a WpEvent ends in the catch below, which shows
		// the JAXB message on the canvas instead of an image.
		final WpEvent wp_event = (WpEvent) unmarshaller
			.unmarshal(new File(xml_path));

		if (wp_event.Placeholder != null
			&& wp_event.Placeholder.size() != 0) {
		    final Map<String, String> assignments = new HashMap<>();
		    for (final Placeholder assignment: wp_event.Placeholder) {
			assignments.put(assignment.Name, assignment.Value);
		    }
		    template.assignPlaceholders(assignments);
		}

		// a failed export is retried once
		BufferedImage image = template.exportToImage();
		if (image == null) {
		    System.err.println("-----! exportToImage");
		    image = template.exportToImage();
		}
		// The image can still be null here if both export attempts failed; it is passed on as it
		// is.
		canvas.setImage(image);

	    }
	    catch (final JAXBException e) {
		canvas.setText(e.getMessage());
	    }
	}

    }

    private static JAXBContext initContext() {
	try {
	    return JAXBContext.newInstance(WpEvent.class);
	}
	catch (final JAXBException e) {
	    e.printStackTrace();
	}
	return null;
    }

}
