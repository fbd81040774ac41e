package de.tordelia.wizepanel.upi.routing;

import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.jaxb.ObjectFactory;
import de.tordelia.wizepanel.upi.routing.jaxb.RouterType;
import de.tordelia.wizepanel.upi.types.RouterParameters;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upi router item represents an instance of a router within the vaves system.
 * 
 *
 */
public class UpiRouterItem extends AWpUpiRoutingItem implements IUpiJsonable {
	/**
	 * Replaced by the parameters from JSON or jaxb input, or shared with the copied item.
	 */
	private RouterParameters params = new RouterParameters();
	
	/**
	 * The list of target items registered for this router.
	 */
	private List<UpiTargetItem> targets = new LinkedList<UpiTargetItem>();
	
	/**
     * Creates an initialized WpUpiRouter item.
     */
    public UpiRouterItem() {
        super();
    }
	
	 /**
     * Creates an initialized WpUpiRouter Item.
     *
     * @param id The id of the router.
     */
    public UpiRouterItem(String id) {
        super(id);
    }
	
	/**
     * Copy constructor of the item type.
     *
     * @param other Other item of the same type to copy data from.
     */
    public UpiRouterItem(UpiRouterItem other) {
        InitItemByCopy(other);
    }
    
    /**
     * Constructor receiving an jaxb generated router type reference representing an un/marshalled router type.
     * 
     * @param rt The reference to the jaxb type.
     */
    public UpiRouterItem(RouterType rt) {
    	InitItemByJaxbType(rt);
    }
    
    /**
     * Constructor receiving an JSON object to interpret.
     * 
     * @param json The JSON object to read from.
     * @throws JSONException Thrown if the passed string cannot be interpreted.
     */
    public UpiRouterItem(JSONObject json) throws JSONException {
    	fromJson(json);
    }
    
    /**
     * Initializes the internal data structure by copying another router item.
     * 
     * @param oRef The router item to copy from; anything else is ignored.
     */
    @Override
    public void InitItemByCopy(Object oRef) {
    	if (oRef == null || !(oRef instanceof UpiRouterItem))
    		return;
    	
    	UpiRouterItem other = (UpiRouterItem) oRef;
    	
    	super.InitItemByCopy(other);
    	setId(other.getId());
    	
    	// local reference
    	params = other.params;
    }
    
    /**
     * Initializes the internal data structure by its jaxb type.
     * 
     * @param jbt The jaxb type object to interpert.
     */
    public void InitItemByJaxbType(RouterType jbt) {
    	if (null == jbt)
    		return;
    	
    	setId(jbt.getId());
    	// Targets are not read from the jaxb type; the list stays as initialized.
    	params = new RouterParameters(jbt.getRouterparams());
    }
    
    /**
     * Method to assign the elements value to a new jaxb type object.
     * 
     * @return The new jaxb router type.
     */
	public RouterType assignItemValuesToJaxbTypeRoot() {
        ObjectFactory objf = new ObjectFactory();
        RouterType routert = objf.createRouterType();
        
        routert.setId(this.getId());
        // Parameters are stored in the jaxb type as their string form.
        routert.setRouterparams(this.params.toString());
        
        return routert;
	}
    
    @Override
    public int hashCode() {
    	// Hash and equality use only params and targets; the id is ignored, so routers with
    	// different ids but equal content compare equal.
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + ((params == null) ? 0 : params.hashCode());
    	result = prime * result + ((targets == null) ? 0 : targets.hashCode());
    	return result;
    }
    
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		UpiRouterItem other = (UpiRouterItem) obj;
		if (params == null) {
			if (other.params != null)
				return false;
		} else if (!params.equals(other.params))
			return false;
		
		// Target lists compare in order, element by element.
		if (targets == null) {
			if (other.targets != null)
				return false;
		} else if (!targets.equals(other.targets))
			return false;
		
		return true;
	}

    public void setParams(RouterParameters params) {
		this.params = params;
	}
    
    public RouterParameters getParams() {
		return params;
	}
    
    public List<UpiTargetItem> getTargets() {
		// Returns the list itself; changes to it change this router.
		return targets;
	}
    
    public UpiTargetItem getTargetById(String id) {
    	// The first target with a matching id wins. A target with a null id throws.
    	for (UpiTargetItem t : targets)
    		if (t.getId().equals(id))
    			return t;
    	
    	return null;
    }
    
    @XmlElementWrapper(name="targetList")
    @XmlElement(name="target")
	public UpiRouterItem setTargets(List<UpiTargetItem> targets) {
		// Keeps the passed list itself and returns this for chaining.
		this.targets = targets;
		
		return this;
	}
	
	@Override
	public void fromJson(JSONObject json) throws JSONException {
		// A missing id or params key throws JSONException. Targets are not part of the JSON form.
		setId(json.getString(UpiRoutingNaming.UpiRoutingRouterParams.ID.toString()));
		params = new RouterParameters(json.getString(UpiRoutingNaming.UpiRoutingRouterParams.SERVER_PARAMS.toString()));
	}
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put(UpiRoutingNaming.UpiRoutingRouterParams.ID.toString(), getId());
		// Parameters are written as a string, matching the getString read in fromJson.
		json.put(UpiRoutingNaming.UpiRoutingRouterParams.SERVER_PARAMS.toString(), params.toString());
		
		return json;
	}
	
	/**
	 * Add a target item to the targets list.
	 * 
	 * @param t The item to add.
	 */
	public void addTarget(UpiTargetItem t) {
		// Duplicates are allowed; ids are not checked.
		targets.add(t);
	}
	
	/**
	 * Removes the passed target item from the targets list.
	 * 
	 * @param t The target item to remove.
	 */
	public void removeTarget(UpiTargetItem t) {
		// Removes only the first equal element; does nothing if absent.
		targets.remove(t);
	}
	
	public String getFormattedId() {
		// Comes from the parameters' name, not from getId.
		return params.getName();
	}
	
	@Override
	public String toString() {
		try {
			// Falls back to the plain id when JSON conversion fails.
			return toJson().toString();
		} catch (JSONException ex) { return getId(); }
	}
}
