/*
 * Pairs an adapter with one of its target names. The content provider creates these as tree
 * leaves, and the label provider shows their name.
 */
package de.tordelia.wizepanel.ide.views.server.target;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

class AdapterPartEntry {

	public final AbstractAdapterConfiguration adapter;

	public final String name;

	public AdapterPartEntry(AbstractAdapterConfiguration adapter, String name) {
		this.adapter = adapter;
		this.name = name;
	}
}
