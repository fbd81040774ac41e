/*
 * Progress callback: start receives a maximum, update receives current values, finished ends
 * reporting.
 */
package de.tordelia.wizepanel.prot.basic;

public interface CommProgress {
    public void start(int max);
    public void update(int val);
    public void finished();
}
