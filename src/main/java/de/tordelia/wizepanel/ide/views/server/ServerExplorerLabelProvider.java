/*
 * Supplies icons, text and tooltips for routers and targets in the explorer tree, both through the
 * plain label interface and per column. The constructor creates every image once, including one
 * image for each non-negative display type id, and dispose releases them all. A target's icon is
 * chosen by its type id, with a generic fallback. Column 0 shows a separate "new" icon for targets
 * that the manager does not know by id.
 */
package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.types.RouterParameters;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * Image + Text für Target
 * 
 */
public class ServerExplorerLabelProvider extends CellLabelProvider implements ILabelProvider, ITableLabelProvider {
	private final Image router_icon;
	private final Image target_icon;
	public final Image target_new_icon;
	/**
	 * The map is keyed by display type id and holds entries only for ids of 0 and above.
	 */
	private Map<Integer,Image> target_icons = new HashMap<Integer,Image>();
	
	public ServerExplorerLabelProvider() {
		this.router_icon=ServerExplorer.ICON_ROUTER.createImage();
		this.target_icon=ServerExplorer.ICON_TARGET.createImage();
		this.target_new_icon=Target.ICON_NEW.createImage();
		
		// Alle Icons, die in Display definiert sind, laden
		for(Display.Type t : Display.Type.values()) {
			// Negative ids are skipped, so no image file is looked up for them.
			if(t.id<0) {
				continue;
			}
			
			// The file name is built from the id, so id 3 loads "target3.png".
			Image i=Utils.getAppImage("target" + t.id + ".png").createImage();
			target_icons.put(t.id, i);
		}
	}
	
	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
		this.router_icon.dispose();
		this.target_icon.dispose();
		this.target_new_icon.dispose();
		
		for(Image i : this.target_icons.values()) {
			i.dispose();
		}
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Image getImage(Object element) {
		if(element instanceof UpiRouterItem) {
			return this.router_icon;
		} else if(element instanceof Target) {
			// A type with no entry in the map falls back to the generic target icon.
			Image i = this.target_icons.get(((Target)element).getParams().getType());
			if(i!=null) {
				return i;
			} else {
				return this.target_icon;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public String getText(Object element) {
		if(element instanceof UpiRouterItem) {
			return ((UpiRouterItem)element).getFormattedId();
		} else if(element instanceof Target) {
			return ((Target)element).getFormattedLabel(false);
		} else {
			return null;
		}
	}


	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		switch(columnIndex) {
		case 0:
			// A target that the manager does not hold under its id gets the new-target icon.
			if (element instanceof Target &&  DataManager.getManager().getExistingTargetById(((Target)element).getId()) == null) {
				return this.target_new_icon;
			} else {
				return getImage(element);
			}
		}
		
		return null;
	}


	@Override
	public String getColumnText(Object element, int columnIndex) {
		switch(columnIndex) {
		case 0:
			return getText(element);
		case 1:
			if(element instanceof Target) {
				// Column 1 shows the name stored on the manager's copy of the target, and null
				// when no such copy exists.
				Target t = DataManager.getManager().getExistingTargetById(((Target)element).getId());
				if(t!=null) {
					return t.getParams().getName();
				}
			}
			return null;
		case 2:
			if(element instanceof UpiRouterItem) {
				RouterParameters params = ((UpiRouterItem)element).getParams();
			
				// The router fields are joined with colons as ip:port:version.
				return params.getIp() + ":" + params.getPort() + ":" + params.getVersion();
			} else if(element instanceof Target) {
				Target t = (Target)element;
				return new StringBuilder()
						.append("lastseen:")
						.append(t.getLastSeen())
						.append(" ")
						.append("fieldstrength:")
						.append(t.getFieldStrength())
						.toString();
			} else {
				return null;
			}
		default:
			return null;
		}		
	}

	
	@Override
	public void update(ViewerCell cell) {
		// update takes its image from getImage, not getColumnImage, so cells drawn through this
		// path never show the new-target icon.
		cell.setText(getColumnText(cell.getElement(), cell.getColumnIndex()));
		cell.setImage(getImage(cell.getElement()));
	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof Target) {
			Target t = (Target)element;
			// A target's tooltip is its id, and a router's tooltip is the status from its
			// parameters.
			return t.getId();
		} else if(element instanceof UpiRouterItem) {
			return ((UpiRouterItem)element).getParams().getStatus();
		}
		
		return null;
	}
	

}
