/*
 * Holds WizePanelItemType entries in insertion order, with lookup by serial number and export as a
 * JSON array of each item's description. Unlike the dispatcher list, add appends without any
 * duplicate check.
 */
package de.tordelia.wizepanel.prot.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// list of WizePanel items
public class WizePanelDataList {

    public List<WizePanelItemType> wpDataList = new ArrayList<>();

    public WizePanelDataList() {

    }

    public WizePanelDataList(List<WizePanelItemType> ildstd) {
        initWizePanelDataList(ildstd);
    }

    /**
     * Clears before copying, so the list then holds exactly the given entries, as shared
     * references.
     */
    public List<WizePanelItemType> initWizePanelDataList(List<WizePanelItemType> ildstd) {
        wpDataList.clear();

        for(int i = 0; i < ildstd.size(); ++i) {
            this.wpDataList.add(ildstd.get(i));
        }

        return wpDataList;
    }

    /**
     * Linear scan that returns the first item whose serial number equals id, or null if none does;
     * among duplicate serial numbers only the first is ever found.
     */
    public WizePanelItemType getById(int id) {
        for(WizePanelItemType wp : this.wpDataList) {
            if(wp.getSerialNo() == id) {
                return wp;
            }
        }
        return null;
    }

    public List<WizePanelItemType> clearWizePanelDataList() {
        this.wpDataList.clear();
        return wpDataList;
    }

    public void add(WizePanelItemType ildtype) {
        this.wpDataList.add(ildtype);
    }

    public List<WizePanelItemType> getWpDataList() {
        return this.wpDataList;
    }

    public JSONArray getJsonDescr() {
        JSONArray ret = new JSONArray();
        for(WizePanelItemType wp : wpDataList) {
            ret.put(wp.getJsonUpiDescription());
        }
        return ret;
    }

}
