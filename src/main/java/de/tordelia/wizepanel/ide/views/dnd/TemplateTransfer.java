/*
 * Carries templates through SWT drag and drop as the name of the first dragged template, encoded
 * with the platform default charset.
 */
package de.tordelia.wizepanel.ide.views.dnd;

import de.tordelia.wizepanel.templates.TemplateInfo;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop transfer of templates, carried by template name.
 */
public class TemplateTransfer extends ByteArrayTransfer {
	private static TemplateTransfer instance = new TemplateTransfer();
	private static final String TYPE_NAME = "template-transfer-format";
	private static final int TYPEID = registerType(TYPE_NAME);
	
	public static TemplateTransfer getInstance() {
		return instance;
	}
	
	@Override
	protected int[] getTypeIds() {
		return new int[]{ TYPEID };
	}
	
	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}
	
	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		TemplateInfo[] templateInfo = (TemplateInfo[]) object;
		super.javaToNative(templateInfo[0].getName().getBytes(), transferData);
	}
	
	@Override
	protected Object nativeToJava(TransferData transferData) {
		// The drop side gets only the name String, not a TemplateInfo, so a drop target has to
		// resolve the template itself.
		return new String((byte[]) super.nativeToJava(transferData));
	}
}
