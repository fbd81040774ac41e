/*
 * Builds a panel for choosing a data file to send: a read-only combo of file paths and a browse
 * button, both of which feed setImage. setImage checks that the file exists and keeps the combo in
 * step, adding and selecting existing paths and removing missing ones. It then shows the file as
 * an image on the shared preview, or the read error text instead. init seeds the combo with the
 * resource's key.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.gui.IImagePreview;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.jms.session.WpSessionResource;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class SendData extends DialogComposite implements IWpResMethodCompositeInit {

	/**
	 * Shared by every instance; getType returns it without needing an instance.
	 */
	private static final TargetUtils.RESOURCE_TYPE type = TargetUtils.RESOURCE_TYPE.DATA;
	private Combo comboImageName;
	private final IImagePreview canvas;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param previewer
	 */
	public SendData(Composite parent, IImagePreview previewer) {
		super(parent);
		this.canvas = previewer;
		setLayout(new GridLayout(1, false));

		Group grpImage = new Group(this, SWT.NONE);
		grpImage.setText("File:");
		grpImage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpImage.setLayout(new GridLayout(2, false));

		// READ_ONLY means entries come only from init, setImage or browsing, never from typing.
		comboImageName = new Combo(grpImage, SWT.READ_ONLY);
		GridData gd_combo = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		comboImageName.setLayoutData(gd_combo);
		comboImageName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setImage(comboImageName.getText());
			}
		});

		Button btnImageFile = new Button(grpImage, SWT.PUSH);
		btnImageFile.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnImageFile.setText(" ... ");
		btnImageFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				OpenSaveFileDialog osdlg = new OpenSaveFileDialog(btnImageFile.getParent().getShell(), SWT.OPEN, new OpenFileDialogSettingsImage(
				        comboImageName.getText()));
				// open returns null when the dialog is cancelled, and setImage ignores null, so
				// nothing changes.
				String filename = osdlg.open();
				setImage(filename);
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
		// The key is added without checking whether the combo already holds it.
		if (res.getKey() != null) {
			comboImageName.add(res.getKey());
		}
	}

	public void setImage(String filepath) {
		if (filepath != null) {
			WpFile wpFile = new WpFile(filepath);
			// A path that no longer exists is removed from the combo instead, and the preview is
			// left as it was.
			if (wpFile.exists()) {
				add_to_combo_and_select(comboImageName, filepath);
				try {
					BufferedImage image = ImageIO.read(wpFile.getJavaFile());
					canvas.setImage(image);
				} catch (IOException e1) {
					// On a read failure the path stays selected and the exception message takes
					// the image's place.
					canvas.setText(e1.getLocalizedMessage());
				}
			} else {
				remove_from_combo(comboImageName, filepath);
			}
		}
	}

}
