package de.tordelia.wizepanel.prot.launch;

/**
 * Simple implementation of an ConsoleProgressBar-variant. It has no graphical components.
 */
public class ConsoleProgressBarTraditional extends ConsoleProgressBar {
    /**
     * Bar is drawn inside brackets and is 20 characters wide, as '+' for done and '-' for
     * remaining.
     */
    private final int secs_to_run;
    private final boolean stop_when_done;
    private String pre_text = "";

    /**
     * Creates a progress line that fills up within roughly {@code secs_to_run} seconds.
     * @param secs_to_run The seconds until the bar is full. With 0 the bar keeps cycling
     * in steps of 100 ms.
     * @param stop_when_done If set, the bar stops once it is full (only when
     * {@code secs_to_run} is not 0).
     */
    public ConsoleProgressBarTraditional(int secs_to_run, boolean stop_when_done) {
        super();
        this.secs_to_run = secs_to_run;
        this.stop_when_done = stop_when_done;
    }

    /**
     * Sets some text before the progress bar.
     * @param pre_text The text to be printed right before the [----------------------] progress bar.
     */
    public void setPreText(String pre_text) {
        this.pre_text = pre_text;
    }

    @Override
    public void run() {
        String char_avance = "+++++++++++++++++++++";
        String char_remanente = "---------------------";
        int progress_val = 0;
        long sleep_millis = 100;

        // One step per '+' character, e.g. 15 s gives 15000 / 21 = 714 ms per step.
        if (secs_to_run != 0) sleep_millis = (secs_to_run*1000) / char_avance.length();

        while (running) {
            System.out.print("\r" + pre_text + "[");
            // Post-increment: the fill count is the value before this step, 0 to 20.
            System.out.print(char_avance.substring(0, progress_val++ % char_avance.length()));
            // A multiple of 21 means the bar is full. With a time limit the counter steps back so
            // it stays full; with 0 it wraps to empty and cycles.
            if ((progress_val % char_remanente.length()) == 0) {
                if (secs_to_run != 0) {
                    progress_val--;
                    if (stop_when_done) running = false;
                }
            } else {
                System.out.print(char_remanente.substring(0,
                        char_remanente.length() - (progress_val % char_remanente.length())));
            }
            System.out.print("]");
            // Stops before sleeping so the full bar ends the output without delay.
            if (!running) break;
            try {
                //noinspection BusyWait
                Thread.sleep(sleep_millis);
            } catch (Exception ignored) {
            }
        }
    }
}
