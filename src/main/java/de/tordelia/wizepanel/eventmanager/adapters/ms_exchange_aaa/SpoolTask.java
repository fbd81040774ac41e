/*
 * Timer task that, on each run, moves .ics files from the spool directory into the event
 * directory, oldest first, and hands each file to an ICS cache. It then runs the cache's cleanup.
 * The cache, built in the constructor, first loads the files already in the event directory.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.eventmanager.Cfg;
import de.tordelia.wizepanel.eventmanager.EventScheduler;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpoolTask extends TimerTask {

    private final Logger m_logger = LogManager.getLogger(SpoolTask.class);
    private final ICS ics;
    private final File spool_dir = new File(Cfg.getSpoolDir());

    public SpoolTask(EventScheduler a_scheduler) {
        ics = new ICS(a_scheduler, m_logger);
    }

    /**
     * Every Throwable is caught because an uncaught exception in a TimerTask cancels its Timer and
     * would stop all later runs.
     */
    public void run() {
        try {
            check_spool_for_new_files();
            ics.cleanup();
        }
        catch (Throwable throwable) {
            m_logger.fatal(throwable.getMessage() + "[" + throwable.getClass().getCanonicalName() + "]", throwable);
        }
    }

    private void check_spool_for_new_files() {
        File[] files = spool_dir.listFiles(new FileFilter() {

            public boolean accept(File a_file) {
                return a_file.getName().endsWith(".ics");
            }
        });

        if (files == null || files.length == 0) {
            return;
        }

        this.m_logger.info("New files: #" + files.length);

        // Accept files and sort by date.
        Arrays.sort(files, new FileComparator());

        File dest_file;
        for (File f : files) {
            // A free name is taken in the event directory, and addFile gets the name actually
            // used, which may differ from the spool name.
            dest_file = WpFileUtils.getUniqueFile(Cfg.getEventDir() + "/" + f.getName());
            try {
                WpFileUtils.moveFile(f, dest_file);
                ics.addFile(dest_file.getName());
                this.m_logger.info("Added new file: " + f.getName() + " -> " + dest_file.getName());
            } catch (IOException ex) {
                this.m_logger.warn("Could not MOVE file: " + f.getName());
            }
        }
    }
}
