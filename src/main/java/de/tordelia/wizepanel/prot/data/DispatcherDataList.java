/*
 * Wraps one final list of DispatcherItemType entries. The list can be replaced, cleared, extended
 * without duplicates, and exported as a JSON array of dispatcher ids. Each getter returns the live
 * list itself.
 */
package de.tordelia.wizepanel.prot.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The collection of dispatchers
 */
public class DispatcherDataList{

	public final List<DispatcherItemType> dispDataList;

	
	public DispatcherDataList() {
		this.dispDataList = new ArrayList<DispatcherItemType>();
	}
	
	public DispatcherDataList(List<DispatcherItemType> initList) {
		this();
		init(initList);
	}
	
	/**
	 * Replaces the contents rather than appending, and returns the list. An empty initList leaves
	 * the list empty.
	 */
	public List<DispatcherItemType> init(List<DispatcherItemType> initList) {
		dispDataList.clear();
		for(int i=0; i<initList.size(); i++){
			dispDataList.add(initList.get(i));
		}
		return dispDataList;
	}
	
	public List<DispatcherItemType> clear() {
		dispDataList.clear();
		return dispDataList;
	}

	public void add(DispatcherItemType d) {
		// Duplicates are detected through DispatcherItemType.equals, which compares id, update
		// time, update success and params. The same id with a different update time is therefore
		// added again.
		if(dispDataList.contains(d)==false)
			dispDataList.add(d);
	}
	
	public boolean isEmpty() {
		return dispDataList.isEmpty();
	}
	
	public List<DispatcherItemType> getWpDataList() {
		return dispDataList;
	}
	
	public JSONArray getJsonDescr(){
		JSONArray result = new JSONArray();
		
		for(DispatcherItemType di: dispDataList){
			// Only ids are exported, in list order.
			result.put(di.getId());
		}
		return result;
	}
}
