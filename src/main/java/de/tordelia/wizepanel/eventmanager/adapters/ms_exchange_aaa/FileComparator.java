/*
 * Orders files by last-modified time, oldest first; equal times compare equal, and
 * File.lastModified gives 0 for missing files, so they sort first.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator<File> {

    public int compare(File f1, File f2) {
        long l1 = f1.lastModified();
        long l2 = f2.lastModified();
        if (l1 > l2) {
            return 1;
        }
        if (l1 < l2) {
            return -1;
        }
        return 0;
    }
}
