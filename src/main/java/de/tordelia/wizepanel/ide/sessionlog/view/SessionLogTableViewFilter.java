/*
 * Hides log entries according to four toolbar flags. ide_only keeps only entries whose originator
 * is STUDIO, and each status flag, when cleared, hides entries with that status. CLOSED_ERROR
 * entries depend only on error_entries, and an entry passes when no rule rejects it.
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

class SessionLogTableViewFilter extends ViewerFilter {
    
    public boolean ide_only = false;
    public boolean open_entries = true;
    public boolean closed_entries = true;
    public boolean error_entries = true;
    
    public SessionLogTableViewFilter() {    
    }
    
    public boolean select(Viewer viewer, Object parentElement, Object element) {

        if (ide_only && 
            !((LogEntry)element).getOriginator().toString().equals("STUDIO")
           ) {
            return false;
        }
        
        if (!open_entries && ((LogEntry)element).getStatus() == LogEntry.OPEN) {
            return false;
        }
        
        if (!closed_entries && ((LogEntry)element).getStatus() == LogEntry.CLOSED) {
            return false;
        }
        
        if (!error_entries && ((LogEntry)element).getStatus() == LogEntry.CLOSED_ERROR) {
            return false;
        }

        return true;
    }
}
