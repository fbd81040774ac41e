/*
 * Callback with one no-argument method, schadchenModified(), for change notifications.
 */
package de.tordelia.wizepanel.core;

public interface SchadchenChangeListener {
    void schadchenModified();
}
