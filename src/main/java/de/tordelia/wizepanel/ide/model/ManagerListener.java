/*
 * Callbacks DataManager fires for whole-model, single-target and single-router changes.
 */
package de.tordelia.wizepanel.ide.model;

import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

public interface ManagerListener {
    void managerChanged();

    void targetChanged(Target target);

    void routerChanged(UpiRouterItem router);
}
