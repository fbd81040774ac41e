/*
 * Callback that is handed a list of group names when groups change.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import java.util.List;

public interface GroupChangeListener
{
	public void groupsChanged(List<String> group_names);
}
