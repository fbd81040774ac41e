/*
 * Orders server explorer entries alphabetically by target name, ignoring case, when the first
 * element is a Target. All other elements, such as routers, fall back to the default viewer
 * ordering.
 */
package de.tordelia.wizepanel.ide.views.server;

import de.tordelia.wizepanel.ide.model.Target;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts targets in the server explorer view by name, ignoring case.
 */
class ServerExplorerSorter extends ViewerSorter {
    
    @Override
    public int compare(final Viewer viewer, final Object e1, final Object e2) {
        if (e1 instanceof Target) {
            final Target t1 = (Target)e1;
            final Target t2 = (Target)e2;
            return t1.getParams().getName().compareToIgnoreCase(t2.getParams().getName());
        }
        return super.compare(viewer, e1, e2);
    }
}
