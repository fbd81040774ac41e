/*
 * Feeds a structured viewer the adapter configurations from its input list in their given order,
 * without sorting; getElements ignores its argument and needs a non-null input.
 */
package de.tordelia.wizepanel.ide.views.adapters;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AdapterWizardContentProvider implements IStructuredContentProvider {

    private List<AbstractAdapterConfiguration> adapters;

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Stores the list reference itself, so later changes to that list appear on the next
        // refresh.
        adapters = (List<AbstractAdapterConfiguration>) newInput;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return adapters.toArray();
    }
}
