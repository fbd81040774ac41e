package de.tordelia.wizepanel.prot.launch;

/**
 * Base class for any progress bar. Implementations are for the console.
 */
public class ConsoleProgressBar extends Thread {

    protected boolean running = false;

    @Override
    public synchronized void start() {
        // Set before the thread starts, so the first check of running in run() already sees true.
        this.running = true;
        super.start();
    }

}
