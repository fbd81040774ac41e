/*
 * Feeds a viewer a flat list of a template's placeholders, sorted by name, with one entry per
 * distinct name. Each new input rebuilds the list, and a null input leaves it empty.
 */
package de.tordelia.wizepanel.ide.dialogs.wpres.placeholders;

import de.tordelia.wizepanel.templates.PlaceholderDetails;
import de.tordelia.wizepanel.templates.Template;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PlaceholderContentProvider implements ITreeContentProvider {

    /**
     * A TreeMap, so getElements returns entries in ascending name order.
     */
    private final Map<String, PlaceholderDetails> placeholders;

    public PlaceholderContentProvider() {
	this.placeholders = new TreeMap<>();
    }

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(final Viewer viewer,
	    final Object oldInput,
	    final Object newInput) {
	placeholders.clear();
	if (newInput == null) {
	    return;
	}
	final Template tpl = (Template) newInput;
	for (final PlaceholderDetails ph : tpl.getPlaceholders()) {
	    // The first PlaceholderDetails object itself is changed, so the template's own entry
	    // carries the joined text: formats "%d" then "%s" become "%d | %s".
	    if (placeholders.containsKey(ph.name)) {
		// same name used more than once: join the formats
		final PlaceholderDetails pl = placeholders.get(ph.name);
		pl.fmt += " | " + ph.fmt;
	    }
	    else {
		placeholders.put(ph.name, ph);
	    }
	}
    }

    /**
     * This is a live view of the map, so it follows the next inputChanged instead of holding a
     * copy.
     */
    public Collection<PlaceholderDetails> getPlaceholders() {
	return placeholders.values();
    }

    @Override
    public Object[] getElements(final Object inputElement) {
	return placeholders.values().toArray();
    }

    @Override
    public Object[] getChildren(final Object parentElement) {
	return null;
    }

    @Override
    public Object getParent(final Object element) {
	return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
	return false;
    }
}
