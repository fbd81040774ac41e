/*
 * Holds an ordered list of DispatcherItemType entries and renders it as one-line, multi-line or
 * HTML text, or as a JSON array of ids. add skips an entry equal to one already held, but init and
 * the list constructor copy entries in without that check, so duplicates can enter there. The list
 * field is public and is returned by several methods, so every caller shares the same storage.
 */
package de.tordelia.wizepanel.prot.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DispatcherDataList {

    public final List<DispatcherItemType> dispDataList = new ArrayList<>();


    public DispatcherDataList() {

    }

    public DispatcherDataList(List<DispatcherItemType> disdl) {
        init(disdl);
    }

    /**
     * Clears first, so a second call replaces the contents rather than appending; the entries
     * themselves are shared with the given list, not copied.
     */
    public List<DispatcherItemType> init(List<DispatcherItemType> disdl) {

        dispDataList.clear();
        for (int i =0; i < disdl.size(); i++) dispDataList.add(disdl.get(i));

        return dispDataList;

    }


    public List<DispatcherItemType> clear() {
        dispDataList.clear();
        return dispDataList;
    }

    public void add(DispatcherItemType disidt) {
        // contains uses DispatcherItemType.equals, which compares every field, so the same
        // dispatcher with a different last-update time is added again.
        if(!dispDataList.contains(disidt))
            dispDataList.add(disidt);
    }

    public boolean isEmpty() {
        return dispDataList.isEmpty();
    }

    public List<DispatcherItemType> getWpDataList() {
        return dispDataList;
    }


    public String toStringLine() {
        String ret = "";
        for (DispatcherItemType it : dispDataList) {
            ret += it.toStringLine() + "\n";
        }
        return ret;
    }

    public String toStringCR() {

        String ret = "";
        for (DispatcherItemType it : dispDataList) {
            ret += it.toStringCR() + "\n";
        }
        return ret;
    }

    public String toStringHTML() {

        String ret = "";
        for(DispatcherItemType it : dispDataList) {
            ret += it.toStringHTML() + "\n";
        }
        return ret;
    }

    /**
     * Each item contributes only its id, in list order.
     */
    public JSONArray getJsonDescr() {
        JSONArray ret = new JSONArray();
        for(DispatcherItemType it : dispDataList) {
            ret.put(it.getId());
        }
        return ret;
    }
}
