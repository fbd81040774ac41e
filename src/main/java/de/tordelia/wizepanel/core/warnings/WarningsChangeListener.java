/*
 * WarningList.fromJSON calls this with its own copy of the new entries.
 */
package de.tordelia.wizepanel.core.warnings;

import java.util.List;

public interface WarningsChangeListener {
    void changed(List<WarningListEntry> entries);
}
