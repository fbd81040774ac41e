/*
 * One-method callback, changed(), with no arguments or return value.
 */
package de.tordelia.wizepanel.core.adapters;

public interface AdaptersChangeListener {
    void changed();
}
