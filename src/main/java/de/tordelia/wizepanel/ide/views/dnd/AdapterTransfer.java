/*
 * Moves adapter configurations through SWT drag and drop. Only the adapter's name travels, as
 * bytes. On drop, that name is looked up among WPServer's adapter manager adapters, so the dropped
 * object is the configuration the manager holds.
 */
package de.tordelia.wizepanel.ide.views.dnd;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop transfer of adapter configurations, carried by adapter name.
 */
public class AdapterTransfer extends ByteArrayTransfer {
	private static AdapterTransfer instance = new AdapterTransfer();
	private static final String TYPE_NAME = "adapter-transfer-format";
	/**
	 * Registered once while the class loads; getTypeIds and getTypeNames return this id and
	 * TYPE_NAME paired at the same index.
	 */
	private static final int TYPEID = registerType(TYPE_NAME);
	
	public static AdapterTransfer getInstance() {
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
		AbstractAdapterConfiguration[] adapter_group = (AbstractAdapterConfiguration[]) object;
		// Only the first element of the dragged array is written. getBytes here and the String
		// constructor in nativeToJava both use the platform default charset.
		super.javaToNative(adapter_group[0].getName().getBytes(), transferData);
	}
	
	@Override
	protected Object nativeToJava(TransferData transferData) {
		String adapter_name = new String((byte[]) super.nativeToJava(transferData));
		
		for (AbstractAdapterConfiguration adapter : WPServer.adapterManager().getAllAdapters()) {
			if (adapter.getName().equals(adapter_name)) {
				return adapter;
			}
		}
		
		// Null when no adapter the manager currently lists has the dropped name.
		return null;
	}
}
