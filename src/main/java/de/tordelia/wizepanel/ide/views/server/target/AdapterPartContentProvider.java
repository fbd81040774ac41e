/*
 * Supplies a two-level tree to a JFace viewer: adapter names at the root and, under each, one
 * entry per target of that adapter. inputChanged ignores the viewer input and rebuilds the parents
 * map from the server's adapter manager. getElements, getChildren, getParent and hasChildren only
 * read that map, so they show the adapters as of the last input change.
 */
package de.tordelia.wizepanel.ide.views.server.target;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

class AdapterPartContentProvider implements ITreeContentProvider {

	class ContentEntry {
	}

	/**
	 * Maps adapter names to the target entries of that adapter.
	 */
	private final Map<Object, Object[]> parents = new HashMap<Object, Object[]>();
	
	private final static Object[] EMPTY_ARRAY = new Object[0];
	
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		final List<AbstractAdapterConfiguration> adapters = WPServer.adapterManager().getAllAdapters();
		Collections.sort(adapters, new Comparator<AbstractAdapterConfiguration>() {
			@Override
			public int compare(AbstractAdapterConfiguration o1, AbstractAdapterConfiguration o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		// Adapters without targets are left out
		parents.clear();
		for(AbstractAdapterConfiguration adapter : adapters) {
			List<String> targets = adapter.targets();
			if(targets == null || targets.size() == 0)
				continue;
			Object children[] = new Object[targets.size()];
			for (int i = 0; i < targets.size(); i++) {
				children[i] = new AdapterPartEntry(adapter, targets.get(i));
			}

			// The map is keyed by name, so a later adapter with the same name replaces an earlier
			// one's entries. For example, adapter "A" with targets t1 and t2 yields key "A" mapped
			// to [entry(A,t1), entry(A,t2)].
			parents.put(adapter.getName(), children);
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The names come back in the HashMap's iteration order.
		return parents.keySet().toArray();
	}

	@Override
	public Object[] getChildren(Object container) {
		Object parent[] = parents.get(container);
		if(parent != null) {
			return parent;
		}
		// Target entries and unknown elements are leaves, and the shared empty array avoids an
		// allocation on each call.
		return EMPTY_ARRAY;
	}

	@Override
	public Object getParent(Object element) {
		if(element instanceof AdapterPartEntry) {
			AdapterPartEntry ae = (AdapterPartEntry)element;
			// An entry's parent is its adapter's name, a value equal to its map key, which lets
			// the viewer link a child to its root.
			return ae.adapter.getName();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object container) {
		// This is true only for root names, and every stored name has at least one entry.
		Object parent[] = parents.get(container);
		if(parent != null) {
			return true;
		}
		return false;
	}
}
