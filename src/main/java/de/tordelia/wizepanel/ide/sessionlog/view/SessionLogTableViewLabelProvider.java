/*
 * Supplies the text, icons and colours for each column of the session-log table, whose rows are
 * LogEntry objects. Column 0 shows the status, 1 the formatted timestamp, 2 the originator, 3 the
 * target or the command, and 4 the error text. getColumnText and getColumnImage make the same
 * command checks, so a command's text and its icon stay paired. The constructor creates four
 * images once and every row shares them. dispose() frees these four, so the provider must not be
 * used after the viewer has disposed it.
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.views.server.ServerExplorer;

import java.util.Date;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

class SessionLogTableViewLabelProvider extends LabelProvider
        implements ITableLabelProvider, ITableColorProvider{
    /** Icons for jobs	 */
    private final Image image;
    private final Image wakeup;
    private final Image screen_update;
    private final Image router;
    
    /**
     * Constructor
     */
    public SessionLogTableViewLabelProvider() {
        // Each createImage() call allocates a new SWT image that this provider owns and must
        // release in dispose().
        image = Utils.getAppImage("image.png").createImage();
        wakeup = Utils.getAppImage("time.png").createImage();
        screen_update = Utils.getAppImage("screen_update_method.gif").createImage();
        router = ServerExplorer.ICON_ROUTER.createImage();
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        // The cast assumes the content provider supplies LogEntry elements; any other element type
        // fails with a ClassCastException.
        LogEntry entry = (LogEntry) element;
        
        switch (columnIndex) {
	        case 0:
	            return entry.getPrintableStatus();
	        case 1:
	            // The timestamp is used as milliseconds since the epoch, which is what
	            // java.util.Date expects, before WpTimeUtils formats it.
	            return WpTimeUtils.date2str(new Date(entry.getTimestamp()));
	        case 2:
	            return entry.getOriginator();
	        case 3:
	        	// For the three wp_ commands, matched case-insensitively, the cell shows the
	        	// target instead of the command name. For example, an entry with command
	        	// WP_LATENCY shows its target next to the time icon.
	        	if (entry.getCommand().equalsIgnoreCase("wp_image")) {
	        		return entry.getTarget();
	        	}
	        	else if (entry.getCommand().equalsIgnoreCase("wp_latency")) {
	        		return entry.getTarget();
	        	}
	        	else if (entry.getCommand().equalsIgnoreCase("wp_screen_update_method")) {
	        		return entry.getTarget();
	        	}
            	else {
            		return entry.getCommand();
            	}
	        case 4:
	            return entry.getError();
        }
        // Columns outside 0 to 4 get an empty string rather than null.
        return "";
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        LogEntry entry = (LogEntry) element;
        
        switch(columnIndex) {
            case 0: /* Status   */
                // Status icons come from Utils and are not created or disposed by this provider.
                return Utils.getLogStatusImage(entry.getStatus());
            case 3: /* Command   */
            	// Each wp_ command has its own icon and the three dp_ commands share the router
            	// icon; any other command gets no icon.
            	if (entry.getCommand().equalsIgnoreCase("wp_image")) {
            		return image;
            	}
            	else if (entry.getCommand().equalsIgnoreCase("wp_latency")) {
            		return wakeup;
            	}
            	else if (entry.getCommand().equalsIgnoreCase("wp_screen_update_method")) {
            		return screen_update;
            	}
            	else if ((entry.getCommand().equalsIgnoreCase("dp_address")) || 
            			 (entry.getCommand().equalsIgnoreCase("dp_firmware")) ||
            			 (entry.getCommand().equalsIgnoreCase("dp_restart"))) {
            		return router;
            	}
        }
        // Null means no image, both for columns other than 0 and 3 and for commands that match no
        // branch.
        return null;
    }
    
    @Override
    public Color getBackground(Object element, int columnIndex) {
        // Null from both colour methods leaves the table's default colours in place.
        return null;
    } 
    
    @Override
    public Color getForeground(Object element, int columnIndex) {
        return null;
    } 

    @Override
	public void dispose() {
    	// Releases the four images created in the constructor; the status images from Utils are
    	// left alone.
    	image.dispose();
      	wakeup.dispose();
       	screen_update.dispose();
       	router.dispose();
	}
}
