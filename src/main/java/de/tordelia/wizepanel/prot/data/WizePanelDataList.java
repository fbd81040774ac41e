/*
 * Holds a mutable list of WizePanelItemType entries. The list can be refilled from another list,
 * searched by serial number, and cleared or extended in place. The getters and init methods return
 * the live list itself.
 */
package de.tordelia.wizepanel.prot.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Data list of WizePanel
 */
public class WizePanelDataList{

	public List<WizePanelItemType> wpDataList;
	
	public WizePanelDataList() {
		super();
		this.wpDataList = new ArrayList<WizePanelItemType>();
	}
	
	
	public WizePanelDataList(List<WizePanelItemType> initList) {
		super();
		
		this.wpDataList = new ArrayList<WizePanelItemType>();
		initWizePanelDataList(initList);
	}
	
	public List<WizePanelItemType> initWizePanelDataList(List<WizePanelItemType> initList) {
		wpDataList.clear();
		for(int i=0; i<initList.size(); i++){
			wpDataList.add(initList.get(i));
		}
		
		return wpDataList;
	}
	
	
	/**
	 * A linear search returns the first item whose serial number matches, or null when none does.
	 * add does not check for duplicates, so later matches are never reached.
	 */
	public WizePanelItemType getById(int wizepanel_id) {
		for(WizePanelItemType wpt: wpDataList){
			if(wpt.getSerialNo()==wizepanel_id)
				return wpt;
		}
		return null;
	}
	
	public List<WizePanelItemType> clear() {
		wpDataList.clear();
		return wpDataList;
	}

	
	public void add(WizePanelItemType wp) {
		wpDataList.add(wp);
	}	
	
	public List<WizePanelItemType> getWpDataList() {
		return wpDataList;
	}
}
