/*
 * Supplies the target that the popup menu actions in TargetUtils act on, read at the moment an
 * action runs.
 */
package de.tordelia.wizepanel.ide.base.targets;

import de.tordelia.wizepanel.ide.model.Target;

public interface ITargetReceiver {
    public Target getCurrentTarget();
}
