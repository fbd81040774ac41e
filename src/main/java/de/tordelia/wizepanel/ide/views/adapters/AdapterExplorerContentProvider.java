/*
 * Supplies a table viewer's rows from a list of adapter configurations and sorts that list in
 * place by name whenever the input changes. getElements ignores its argument and returns the
 * stored list as an array.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AdapterExplorerContentProvider implements IStructuredContentProvider {
    private List<AbstractAdapterConfiguration> adapters;

    @Override
    public void dispose() {}

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // The input must be a List of configurations; a null input is stored without sorting, and
        // getElements then throws a NullPointerException.
        adapters = (List<AbstractAdapterConfiguration>) newInput;

        if(adapters != null)
            Collections.sort(adapters, new Comparator<AbstractAdapterConfiguration>() {
                @Override
                public int compare(AbstractAdapterConfiguration o1, AbstractAdapterConfiguration o2) {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    return o1.getName().compareTo(o2.getName());
                }
            });
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return adapters.toArray();
    }
}
