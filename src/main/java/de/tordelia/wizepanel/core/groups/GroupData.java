/*
 * Holds one group: its name, its id, four lists of member names and three settings strings, all
 * assigned once in the constructor. The lists are stored as passed, so whoever built them can
 * still change their contents.
 */
package de.tordelia.wizepanel.core.groups;

import java.util.List;

public class GroupData {
    public final String name;
    public final String id;
    public final List<String> templates;
    public final List<String> adapters;
    public final List<String> wizpanels;
    public final List<String> simpleRooms;
    public final String historyDuration;
    public final String timeTableStart;
    public final String localeLang;

    public GroupData(String name, String id, List<String> templates, List<String> adapters, List<String> wizpanels, List<String> simpleRooms, String historyDuration, String timeTableStart, String localeLang) {
        this.name = name;
        this.id = id;
        this.templates = templates;
        this.adapters = adapters;
        this.wizpanels = wizpanels;
        this.simpleRooms = simpleRooms;
        this.historyDuration = historyDuration;
        this.timeTableStart = timeTableStart;
        this.localeLang = localeLang;
    }
}
