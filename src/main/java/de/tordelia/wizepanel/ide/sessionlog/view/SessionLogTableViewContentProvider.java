/*
 * Supplies the session log table with the SessionLogger's entries for a cutoff time derived from
 * the configured history length. The SessionLogger arrives through inputChanged into a static
 * field, so all instances read the most recent input, and getElements needs an input to have been
 * set first.
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.preferences.WPStudioPage;

import java.util.Calendar;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class SessionLogTableViewContentProvider implements IStructuredContentProvider {
    
    private static SessionLogger logger;

    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        logger = (SessionLogger) newInput;
    }

    public void dispose() {
    }

    public Object[] getElements(Object parent) {
        IPreferenceStore store = WpIdeActivator.getDefault().getPreferenceStore();
        // For example, a history of 30 gives 30 × 60 × 1000 = 1,800,000 ms before now. The long
        // constant keeps large minute values from overflowing int.
        long timePeriod = WpTimeUtils.MILLIS_PER_MINUTE * store.getInt(WPStudioPage.SESSION_HISTORY);
        // The cutoff is recomputed from the current time and the current preference on every
        // fetch, so a changed history length applies at the next refresh.
        long limitTime  = Calendar.getInstance().getTimeInMillis() - timePeriod;
 
        return logger.listRecentOrOpen(limitTime).toArray();

    }
}
