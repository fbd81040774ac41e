/*
 * Holds one warning's kind, origin and message with a millisecond timestamp, the only field that
 * can change, and formats them as a log-style line.
 */
package de.tordelia.wizepanel.core.warnings;

import de.tordelia.wizepanel.core.WpTimeUtils;

import java.util.Date;

/**
 * One warning: what kind, where it comes from and when it was last reported.
 */
public class WarningListEntry {
    public enum Type { Error, Warning, Information }

    public enum Source { General, Target, Adapter, Router }

    public final Type type;
    public final Source source;
    public final String source_details;
    public long timestamp;
    public final String message;

    public WarningListEntry(Type type, Source source, String source_details, long timestamp, String message) {
        this.type = type;
        this.source = source;
        this.source_details = source_details;
        this.timestamp = timestamp;
        this.message = message;
    }

    @Override
    public String toString() {
        // For example, a Warning from Router with details r1 prints the date from
        // WpTimeUtils.date2str, then "Warning [Router:r1]" and the message.
        return WpTimeUtils.date2str(new Date(timestamp)) + " " + type + " [" + source + ":" + source_details + "] " + message;
    }
}
