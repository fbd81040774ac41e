/*
 * Callback contract that receives the name of a changed preference.
 */
package de.tordelia.wizepanel.ide.preferences;

public interface listenerInterface {
    public void onChangeListener(String pref);
}
