/*
 * Builds a panel for choosing an image to send, with a read-only combo of file paths and a browse
 * button that both go through setImage. The combo's list is remembered across uses. The
 * constructor loads it from a section of the plugin's dialog settings, and a dispose listener
 * writes the current items back, so paths picked now reappear next time. setImage checks the path,
 * updates the combo and draws the picture on the shared preview, or says why it cannot.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.gui.IImagePreview;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.jms.session.WpSessionResource;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.jface.dialogs.IDialogSettings;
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

public class SendImage extends DialogComposite implements IWpResMethodCompositeInit {

	private static final TargetUtils.RESOURCE_TYPE type = TargetUtils.RESOURCE_TYPE.IMAGE;
	/**
	 * Section and key in the plugin's dialog settings; the load in the constructor and the save in
	 * the dispose listener must use the same pair.
	 */
	private static final String MY_SETTINGS = "send-image-dialog";
	private static final String MEM_FILES = "files";
	private Combo comboImageName;
	private final IImagePreview canvas;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param previewer
	 */
	public SendImage(Composite parent, final IImagePreview previewer) {
		super(parent);
		this.canvas = previewer;

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Saves whatever paths the combo holds at disposal, including ones added in this
				// session, replacing the previously stored list.
				IDialogSettings dialogSettings = WpIdeActivator.getDefault().getDialogSettings();
				IDialogSettings section = dialogSettings.getSection(MY_SETTINGS);
				if (section == null) {
					section = dialogSettings.addNewSection(MY_SETTINGS);
				}
				String[] memList = comboImageName.getItems();
				section.put(MEM_FILES, memList);
			}
		});

		setLayout(new GridLayout(1, false));

		// Fill previous files list from last time this dialog was called:
		IDialogSettings dialogSettings = WpIdeActivator.getDefault().getDialogSettings();
		IDialogSettings section = dialogSettings.getSection(MY_SETTINGS);
		if (section == null) {
			section = dialogSettings.addNewSection(MY_SETTINGS);
		}
		// getArray yields null when nothing has been stored under the key yet, hence the null
		// check before setItems.
		String[] memList = section.getArray(MEM_FILES);

		Group grpImage = new Group(this, SWT.NONE);
		grpImage.setText("Image:");
		grpImage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpImage.setLayout(new GridLayout(2, false));

		comboImageName = new Combo(grpImage, SWT.READ_ONLY);
		comboImageName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		comboImageName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setImage(comboImageName.getText());
			}
		});
		if (memList != null) {
			// Restored paths are not checked for existence here; a missing one is dropped only
			// when it is selected and setImage runs.
			comboImageName.setItems(memList);
		}

		Button btnImageFile = new Button(grpImage, SWT.PUSH);
		btnImageFile.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnImageFile.setText(" ... ");
		btnImageFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				OpenSaveFileDialog osdlg = new OpenSaveFileDialog(btnImageFile.getParent().getShell(), SWT.OPEN, new OpenFileDialogSettingsImage(
				        comboImageName.getText()));
				String filename = osdlg.open();
				// A cancelled dialog returns null, which is skipped so the current selection
				// stays.
				if (filename != null) {
					setImage(filename);
				}
			}
		});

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

	public Combo getComboImageName() {
		return comboImageName;
	}

	@Override
	public void init(WpSessionResource res) {
		// The index check keeps a key that is already listed, for example one restored from
		// settings, from appearing twice.
		if (res.getKey() != null && comboImageName.indexOf(res.getKey()) < 0) {
			comboImageName.add(res.getKey());
		}
	}

	public void setImage(String filepath) {
		if (filepath != null) {
			WpFile wpFile = new WpFile(filepath);
			if (wpFile.exists()) {
				add_to_combo_and_select(comboImageName, filepath);
				try {
					BufferedImage image = ImageIO.read(wpFile.getJavaFile());
					canvas.setImage(image);
				} catch (IOException e1) {
					canvas.setText(e1.getLocalizedMessage());
				}
			} else {
				remove_from_combo(comboImageName, filepath);
				// Because the dispose listener saves the combo's current items, a path removed
				// here is also dropped from the remembered list.
				canvas.setText("File does not exist");
			}
		}
	}

}
