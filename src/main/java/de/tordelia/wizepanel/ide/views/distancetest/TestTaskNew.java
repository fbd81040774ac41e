/*
 * Runs the same distance test loop as TestTask but delivers each image through the session command
 * queue. The PNG is uploaded as a resource, a wp_image command naming its URL is queued under a
 * fresh session id, and the transaction created for that session is looked up and polled until
 * final. After each transaction it refreshes the router's job list, waits a second and reads the
 * field strength from WPServer's routing data instead of a direct request. History, result
 * reporting, run numbering and the finished flag behave as in TestTask.
 */
package de.tordelia.wizepanel.ide.views.distancetest;

import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView;
import de.tordelia.wizepanel.ide.test.ProcessTask;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionAttributes;
import de.tordelia.wizepanel.jms.session.WpSessionCommand;
import de.tordelia.wizepanel.jms.session.WpSessionEvent;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Threadbased task which does distance test.
 *
 */
class TestTaskNew extends Thread {
    public final static String ID = "de.tordelia.wizepanel.ide.views.distancetest.TestTask";

    private boolean running = true;
    private final DistanceTestView test;
    private final int number_of_runs;
    private final Map<Integer, Integer> history = new TreeMap<>();

    public TestTaskNew(DistanceTestView test, int number_of_runs) {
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
                String session_id = sendImage(image, test.target());
                // Gives null when the session has no data yet or the reply is an error.
                String transaction_id = get_transaction_id(session_id);

                // Wait for transaction.
                while (!get_transaction_status(transaction_id).is_final) {
                    // Update process list.
                    WPServer.updateRouterJobs(test.target().getRouter().getId());

                    // An InterruptedException from enough() leaves the try here and is reported as
                    // the run's result.
                    Thread.sleep(5000);

                    // Transaction may not be known yet, ask again.
                    if (transaction_id == null) {
                        transaction_id = get_transaction_id(session_id);
                    }
                }

                // Update process list.
                WPServer.updateRouterJobs(test.target().getRouter().getId());

                // Wait a short time till update of routers radio should be finish.
                Thread.sleep(1000);

                // Read field.
                field_strength = get_field_strength();

                // Update history.
                history.put(run, field_strength);
                // Only reached when a field value was read, so history holds successful runs only.
                test.setResult(run, String.valueOf(field_strength));
            }
            catch (Exception e) {
                test.setResult(run, e.getMessage());
            }

            run++;
            // Passes run 0 to number_of_runs inclusive, as in TestTask.
            if (run > number_of_runs) {
                break;
            }
        }

        test.stop();
    }

    // Stops thread and let it die.
    void enough() {
        // Clearing running ends the loop after the current pass; interrupt() cuts short a pending
        // sleep.
        running = false;

        interrupt();
    }

    // Send image to server.
    public String sendImage(BufferedImage image, Target target) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", os);
        } catch (IOException e) {
            e.printStackTrace();
            // When PNG encoding fails, nothing is queued and an empty session id is returned.
            return "";
        }

        // resource_put stores the PNG bytes and returns the URL the command refers to.
        String s_url = WPServer.resource_put(os.toByteArray());

        Map<String, String> parameter = new HashMap<>();
        parameter.put(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString(), s_url);
        // Depth "1" matches the one-bit image HistoryGraph produces.
        parameter.put(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_CONTENTS_COLOR_DEPTH.toString(), "1");

        WpSessionCommand command = new WpSessionCommand("wp_image", target.getId(), parameter);
        WpSessionAttributes attribs = new WpSessionAttributes();
        attribs.setOriginator(WpSessionAttributes.SESSION_ORIGINATOR.STUDIO);
        // A random UUID identifies the session; it is returned and later used to find the
        // transaction.
        attribs.setID(UUID.randomUUID().toString());

        WpSessionEvent event = new WpSessionEvent();
        // The event addresses the target's station by name.
        event.setTargetStationName(target.getParams().getName());

        WpSession session = new WpSession();
        session.setAttributes(attribs);
        session.setCommand(command);
        session.setEvent(event);

        WPServer.sendToCommandQueue(session);

        SessionLogTableView.reload();

        return attribs.getID();
    }

    // Get field strength of target.
    public int get_field_strength() {
        // Reads from routing data fetched with getRouting(false), after run() has refreshed the
        // router's job list.
        return WPServer.getRouting(false).getRouterTargetParameters(test.target().getRouter().getId(), test.target().getId()).getField();
    }

    private String get_transaction_id(String session_id) {
        ServerReply result = WPServer.getSessionData(session_id);
        try {
            if (result == null || result.isError()) {
                return null;
            }

            // The session's content is the transaction id run() polls.
            return result.getContent();
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Get state of given transaction.
    private ProcessTask.JobState get_transaction_status(String transaction_id) {
        ServerReply transaction = WPServer.getTransaction(transaction_id);
        try {
            if (transaction != null && !transaction.isError()) {
                return ProcessTask.JobState.valueOf(transaction.getContent());
            }

            // Errors, missing replies and unknown state names all give NONE instead of null, so
            // run() can read is_final without a null check.
            return ProcessTask.JobState.NONE;
        }
        catch (Exception ex) {
            return ProcessTask.JobState.NONE;
        }
    }
}
