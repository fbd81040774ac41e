/*
 * Holds a mutable list of CommHeader objects. initCommHeaderList appends entries from another list
 * and clearCommHeaderList empties it. Every method returns the same live list, so callers see all
 * later changes.
 */
package de.tordelia.wizepanel.prot.data;

import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to store headers for each resources for communication with dispatchers/panels
 */
public class CommHeaderDataList{

	public List<CommHeader> chDataList;

	
	public CommHeaderDataList() {
		super();
		this.chDataList = new ArrayList<CommHeader>();
	}
	
	
	/**
	 * Appends without clearing first, so calling it twice with the same list stores every header
	 * twice.
	 */
	public List<CommHeader> initCommHeaderList(ArrayList<CommHeader> commHList) {
		for(int i=0; i<commHList.size(); i++)
			chDataList.add(commHList.get(i));
		
		return chDataList;
	}

	
	public List<CommHeader> clearCommHeaderList() {
		chDataList.clear();
		return chDataList;
	}

	
	public List<CommHeader> getChDataList() {
		return chDataList;
	}	
}
