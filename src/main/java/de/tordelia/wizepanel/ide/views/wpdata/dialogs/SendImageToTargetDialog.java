/*
 * Lets the user build an image in an Image or Template tab, preview it and then send it to a
 * target display. The tab composites report their output through one shared IImagePreview
 * listener. That listener updates the canvas, m_preview_img and the Send button, and it caches
 * each output under the current tab's title so that switching tabs restores it. Below the tabs,
 * radios list the display type's colour depths and a Scale box allows sizes the display would
 * reject. Send closes the dialog, after which callers read getPreviewImage, getColorDepth and
 * getDoScale. setTemplate must be called before the dialog opens because init reads it while the
 * button bar is being built.
 */
package de.tordelia.wizepanel.ide.views.wpdata.dialogs;

import de.tordelia.wizepanel.gui.IImagePreview;
import de.tordelia.wizepanel.gui.ImagePreview;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.ide.dialogs.wpres.IWpResMethodCompositeInit;
import de.tordelia.wizepanel.ide.dialogs.wpres.SendImage;
import de.tordelia.wizepanel.ide.dialogs.wpres.SendTemplate;
import de.tordelia.wizepanel.ide.dialogs.wpres.SendXML;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.jms.session.WpSessionResource;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class SendImageToTargetDialog extends TitleAreaDialog {
	
	/**
	 * Adding one to CLIENT_ID keeps the Send id clear of the standard JFace button ids.
	 */
	private static final int RES_APPLY_ID = IDialogConstants.CLIENT_ID + 1;
	
	private WpSessionResource initItem;
	
	private final Target target;
	
	private TabFolder tabFolder;
	
	private TabItem tabImage;
	private TabItem tabTemplate;
	private TabItem tabXml;
	
	private SendImage createImage;
	private SendTemplate createTemplate;
	private SendXML createXML;
	
	/**
	 * Keyed by tab title; each value is either the String text or the BufferedImage the canvas
	 * last showed for that tab.
	 */
	private Map<String, Object> last_tab_output_cache = new HashMap<>();
	
	private TargetUtils.RESOURCE_TYPE activeItemType = TargetUtils.RESOURCE_TYPE.IMAGE;	

	private Composite activeTab;

	private Text editResourseName;
	
	private ImagePreview canvas;
	private Label canvas_details;
	private BufferedImage m_preview_img;
	private boolean do_scale = false;

	private String initTemplate;

	private final Image icon;

	private Button send_button;

	/**
	 * -1 means no radio has been chosen yet, so getColorDepth falls back to the display type's
	 * preferred depth.
	 */
	private int color_depth = -1;

	private List<Button> color_depth_radios = new LinkedList<Button>();
	
	/**
	 * @param parentShell
	 */
	public SendImageToTargetDialog(Shell parentShell, Target target, TargetUtils.RESOURCE_TYPE defaultTabTypes) {
		super(parentShell);
		
		this.target = target;
		
		setShellStyle(SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE);
		
		activeItemType = defaultTabTypes;
		
		initItem = null;
		
		// Created for each dialog instance and disposed in close.
		icon = Utils.getAppImage("image_to_target.png").createImage();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Send Image");
	}
	
	/**
	 * return the initial size of the dialog
	 */
	@Override
	protected Point getInitialSize() {		
		return new Point(800, 640);
	}
	@Override
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		
		return c;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite scrolled  = (Composite)super.createDialogArea(parent);
		scrolled.setLayout(new GridLayout(1, false));
		SashForm form = new SashForm(scrolled, SWT.VERTICAL);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		
		// Preview Listener
		IImagePreview preview_listener = new IImagePreview() {
			
			@Override
			public void setText(String text) {
				// Text output clears the stored preview image, so getPreviewImage returns null
				// until an image arrives.
				m_preview_img = null;
				canvas.setText(text);
				update_send_button();
			}

			@Override
			public void setImage(BufferedImage image) {
				m_preview_img = image;
				// Drawn with the depth from getColorDepth, so a radio chosen earlier still applies
				// to new images.
				canvas.setImage(image,
						getColorDepth(),
						false);
				// For a 320x240 image the label reads "320 x 240".
				canvas_details.setText(image.getWidth() + " x " + image.getHeight());
				update_send_button();
			}

			@Override
			public String getTimeZone() {
				return target.getRouter().getParams().getTimeZone();
			}

			@Override
			public void setColorDepth(int colorDepth) {
				// Radios are matched by their label text. For 16, the radio labelled "16" is
				// selected and the others are cleared. A depth with no radio clears every radio
				// and leaves color_depth unchanged.
				String txt = String.valueOf(colorDepth);
				
				for (Button b : color_depth_radios) {
					if (b.getText().equals(txt)) {
						b.setSelection(true);

						color_depth = colorDepth;
						canvas.setImageColorDepth(color_depth, false);
					} else {
						b.setSelection(false);
					}
				}
			}
		};
		
		// Modes
		tabFolder = new TabFolder(form, SWT.NONE);
		
		tabFolder.setSelection(0);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		
		// image
		tabImage = new TabItem(tabFolder, SWT.NONE);
		tabImage.setText("Image");
		createImage = new SendImage(tabFolder, preview_listener);
		tabImage.setControl(createImage);
		
		// Template
		tabTemplate = new TabItem(tabFolder, SWT.NONE);
		tabTemplate.setText("Template");
		createTemplate = new SendTemplate(tabFolder, preview_listener, target.display);
		tabTemplate.setControl(createTemplate);
		
		
		// set default tab
		switch (activeItemType) {
			case TEMPLATE: 
				tabFolder.setSelection(tabTemplate);
				activeTab = createTemplate;
				break;
			case IMAGE:
				tabFolder.setSelection(tabImage);
				activeTab = createImage;
				break;
			case XML:
				// When tabXml is null, an XML request falls back to the Image tab.
				if (tabXml != null) {
					tabFolder.setSelection(tabXml);
					activeTab = createXML;
				} else {
					tabFolder.setSelection(tabImage);
					activeTab = createImage;
				}
				break;
			default: break;
		}


		// Bottom area
		Group gGroup = new Group(form, SWT.NONE);
		gGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		gGroup.setLayout(new GridLayout(2, false));
		gGroup.setText("Image Preview");
		
		// resolution
		canvas_details = new Label(gGroup, SWT.NONE);
		canvas_details.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		
		// preview canvas
		canvas = new ImagePreview(gGroup, target);
		
		// Spanning three rows puts the canvas in the second column beside the resolution label,
		// the colour group and the Scale box in the two-column grid.
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		canvas.setScaleToFit(true);
		
		// color depth
		if (target.display.getType().available_color_depths != null &&
				target.display.getType().available_color_depths.length != 0) {
			
			Group gColorGroup = new Group(gGroup, SWT.NONE);
			gColorGroup.setText("Color depth");
			gColorGroup.setLayout(new RowLayout());
			gColorGroup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));
			
			SelectionAdapter sa = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button b = (Button) e.getSource();
					// The radio label is the depth number itself, so parsing the label recovers
					// the value.
					color_depth = Integer.parseInt(b.getText());
					canvas.setImageColorDepth(color_depth, false);

				}
			};
			for (int c : target.display.getType().available_color_depths) {
				Button b = new Button(gColorGroup, SWT.RADIO);
				b.setText(String.valueOf(c));
				b.addSelectionListener(sa);
				
				// Only the preferred depth starts selected, which matches getColorDepth's fallback
				// while color_depth is still -1.
				if (target.display.getType().preferredColorDepth() == c) {
					b.setSelection(true);
				}
				
				color_depth_radios.add(b);
			}
		}
		
		// scale image
		final Button scale_chk = new Button(gGroup, SWT.CHECK);
		scale_chk.setText("Scale");
		scale_chk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-evaluates Send at once, since ticking Scale can enable it for an image size
				// the display does not accept.
				do_scale = scale_chk.getSelection();
				update_send_button();
			}
		});
		
		setTitle(target.getFormattedLabel(true));
		setTitleImage(icon);
		
		// ===========================
		// = handle tab selection: restore the last preview of the tab =

		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// -1 means no tab is selected, so there is nothing to restore.
				if(tabFolder.getSelectionIndex() == -1){
					return;
				}
				
				TabItem item = tabFolder.getItem(tabFolder.getSelectionIndex());
				
				Object out = last_tab_output_cache.get(item.getText());
				
				// A tab with nothing cached passes null to setText; otherwise the cached text or
				// image is shown again, and update_send_button caches it again.
				if (out == null || out instanceof String) {
					preview_listener.setText((String) out);
				} else if (out instanceof BufferedImage) {
					preview_listener.setImage((BufferedImage)out);
				}
			}
		});
		// ======================================
		
		return form;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		send_button = createButton(parent, RES_APPLY_ID, "Send", true);
		// The canvas already exists here because Dialog builds the dialog area before the button
		// bar.
		if(canvas.getImage() == null){
			send_button.setEnabled(false);
		}
		send_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// only close when exactly one tab is selected
				if(tabFolder.getSelection() != null && tabFolder.getSelection().length == 1){
					close();
				}
			}
		});
		send_button.setSelection(true);
		
		Button cancel_button = createButton(parent,
				IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL,
				false);
		
		cancel_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		cancel_button.setSelection(true);
		
		// init runs after every control exists, so it can fill them from initItem and
		// initTemplate.
		init();
	}
	
	
	/**
	 * Init from given Resource
	 */
	private void init(){
		if(initItem != null){
			editResourseName.setText(initItem.getName());
			
			// init tab
			((IWpResMethodCompositeInit)activeTab).init(initItem);
		} 
		
		// The template goes into the Template tab whichever tab is active.
		if (initTemplate != null) {
			createTemplate.setTemplate(initTemplate);
		}
	}
	

	/**
	 * Holds the last image the listener received, or null after text output.
	 */
	public BufferedImage getPreviewImage() {
		return m_preview_img;
	}
	
	public void setTemplate(String tpl) {
		initTemplate = tpl;
	}

	@Override
	public boolean close() {
		// free graphics resource
		if (icon != null) icon.dispose();
		
		return super.close();
	}
	
	private void update_send_button() {
		boolean enabled = true;
		
		// Send follows the canvas image, not m_preview_img.
		BufferedImage img = canvas.getImage();
		
		if (img == null) {
			enabled = false;  // cannot send text.
			setErrorMessage(null);
		} else {
			// With Scale ticked any image passes; otherwise the display must accept the image's
			// size, and a rejected size shows the error and disables Send.
			enabled = do_scale || target.display.isSupportedImage(img);
			setErrorMessage(enabled ? null : "Target does not accept this size.");
		}
		
		if (send_button != null) {
			send_button.setEnabled(enabled);
		}
		
		// Caching is skipped when no tab is selected.
		if(tabFolder.getSelectionIndex() == -1){
			return;
		}
		
		TabItem item = tabFolder.getItem(tabFolder.getSelectionIndex());
		// Stores the canvas image, or its text when there is no image, under the current tab's
		// title for the tab listener to restore.
		last_tab_output_cache.put(item.getText(), canvas.getImage() == null ? canvas.getText() : canvas.getImage());
						
	}
	
	
	/**
	 * Returns the depth chosen by radio or, while color_depth is still -1, the display type's
	 * preferred depth.
	 */
	public int getColorDepth() {
		// color depth
		if (color_depth != -1) {
			return color_depth;
		} else {
			return target.display.getType().preferredColorDepth();
		}
	}
	
	public boolean getDoScale() {
		return do_scale;
	}
}
