/*
 * Runs a distance test on its own thread. Each run renders the history graph, uploads it to the
 * target through the UPI client and polls the resulting transaction every five seconds until its
 * state is final. It then asks the router to update its stats and reads the target's field
 * strength into history. Results and error messages go to the view by run number, and test.stop()
 * is called once the loop ends. Runs are numbered 0 to number_of_runs, and enough() can end the
 * loop early.
 */
package de.tordelia.wizepanel.ide.views.distancetest;

import de.tordelia.wizepanel.ide.test.ProcessTask;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.client.WpUpiClient;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;
import de.tordelia.wizepanel.upi.client.WpUpiClientStdRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Threadbased task which does distance test.
 *
 */
class TestTask extends Thread {
    private boolean running = true;
    private final DistanceTestView test;
    private final int number_of_runs;
    /**
     * Keyed by run number in ascending order; a run is stored only when its field strength was
     * read.
     */
    private final Map<Integer, Integer> history = new TreeMap<>();

    public TestTask(DistanceTestView test, int number_of_runs) {
        this.test = test;
        this.number_of_runs = number_of_runs;
    }

    @Override
    public void run() {
        int run = 0;
        int field_strength = 0;

        HistoryGraph hist_graph = new HistoryGraph(test.target().display.getWidth(), test.target().display.getHeight());
        while (running) {
            test.setResult(run, "Sending...");

            // Draw history
            BufferedImage image = hist_graph.toImage(history, run + 1 > number_of_runs);

            try {
                // Send it to the station.
                String transaction_id = send_image(image);

                // Wait for transaction.
                ProcessTask.JobState state;
                // A null state means the status request itself failed, so polling goes on rather
                // than stopping.
                while ((state = get_transaction_status(transaction_id)) == null || !state.is_final) {
                    // Update process list.
                    WPServer.updateRouterJobs(test.target().getRouter().getId());

                    Thread.sleep(5000);
                }

                // Wait a short time till update of routers radio should be finish.
                update_stats();
                // One-second pause between the updatestats request and reading the field.
                Thread.sleep(1000);

                // Read field.
                field_strength = get_field_strength();

                // Update history.
                history.put(run, field_strength);
                test.setResult(run, String.valueOf(field_strength));
            }
            catch (Exception e) {
                // Any failure, including the InterruptedException enough() causes during a sleep,
                // becomes this run's result and the loop moves on.
                test.setResult(run, e.getMessage());
            }

            run++;
            // With number_of_runs 3 the passes are run 0, 1, 2 and 3, so four images are sent.
            if (run > number_of_runs) {
                break;
            }
        }

        test.stop();
    }

    // Stops thread and let it die.
    void enough() {
        // Clearing running ends the loop after the current pass; interrupt() cuts short a pending
        // sleep so the five-second poll is not waited out.
        running = false;

        interrupt();
    }

    // Send image to server.
    public String send_image(BufferedImage image) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ImageIO.write(image, "png", buffer);

        // Depth 1 matches the one-bit image HistoryGraph produces.
        int color_depth = 1;
        WpUpiClientRequestStatus req_status = new WpUpiClientStdRequest(WPServer._server, WPServer._port).requestPutTargetImage(test.target().getId(), buffer.toByteArray(), color_depth, null).exec();
        if (req_status != null && req_status.isOk()) {
            // The reply data is the transaction id that run() polls.
            return req_status.getData();
        }

        if (req_status == null) {
            throw new Exception("No request status");
        }
        throw new Exception(req_status.getStatus() + ": " + req_status.getError() + " [" + req_status.getData() + "]");
    }

    // Get field strength of target.
    public int get_field_strength() throws Exception {
        WpUpiClientRequestStatus req_status = new WpUpiClient(WPServer._server, WPServer._port).requestGet("target/" + test.target().getId() + "/params/field", null);
        if (req_status != null && req_status.isOk()) {
            // A non-numeric reply throws NumberFormatException, which run() reports as the run's
            // result.
            return Integer.parseInt(req_status.getData());
        }

        if (req_status == null) {
            throw new Exception("No request status");
        }
        throw new Exception(req_status.getStatus() + ": " + req_status.getError() + " [" + req_status.getData() + "]");
    }

    // Send updatestats command to router.
    private void update_stats() throws IOException {
        // The reply is ignored; the request only triggers the router's stats update.
        new WpUpiClient(WPServer._server, WPServer._port).requestGet("router/" + test.target().getRouter().getId() + "/updatestats", null);
    }

    // Get state of given transaction.
    private ProcessTask.JobState get_transaction_status(String transaction_id) {
        WpUpiClient upi_client = new WpUpiClient(WPServer._server, WPServer._port);
        WpUpiClientRequestStatus status;
        try {
            status = upi_client.requestGet("transaction/" + transaction_id, null);
            if (status != null && status.isOk()) {
                // valueOf throws for an unknown state name; the catch below turns that into null,
                // so the caller keeps polling.
                return ProcessTask.JobState.valueOf(status.getData());
            }

            // A reply that is not OK yields ERROR.
            return ProcessTask.JobState.ERROR;
        } catch (Exception e) {
            return null;
        }
    }
}
