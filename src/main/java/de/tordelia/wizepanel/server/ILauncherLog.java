/*
 * Declares a single callback that takes one line of launcher log text.
 */
package de.tordelia.wizepanel.server;

public interface ILauncherLog {
    void log(String txt);
}
