/*
 * Represents one router in the routing tree: an id, a params string and an ordered list of
 * targets. It can be built empty, from an id, by copying another router, from a JAXB RouterType,
 * or from JSON, and it converts back to RouterType and to JSON. Only the id and params take part
 * in these conversions, in copying, and in equals and hashCode. Targets are attached separately
 * with addTarget or setTargets.
 */
package de.tordelia.wizepanel.upi.routing.old;

import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.AWpUpiRoutingItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingNaming;
import de.tordelia.wizepanel.upi.routing.jaxb.ObjectFactory;
import de.tordelia.wizepanel.upi.routing.jaxb.RouterType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * version: 2
 * 
 */
public class UpiRouterItemV2 extends AWpUpiRoutingItem implements IUpiJsonable {
	private String routerParams = null;
	private List<UpiTargetItemV2> targets = new LinkedList<UpiTargetItemV2>();

	public UpiRouterItemV2() {
	}

	public UpiRouterItemV2(String id) {
		super(id);
	}

	/**
	 * Only the id and params are copied. The new router starts with its own empty target list.
	 */
	public UpiRouterItemV2(UpiRouterItemV2 routerItem) {
		InitItemByCopy(routerItem);
	}

	public UpiRouterItemV2(RouterType jaxbRouter) {
		InitItemByJaxbType(jaxbRouter);
	}

	public UpiRouterItemV2(JSONObject jsonObj) throws JSONException {
		fromJson(jsonObj);
	}

	@Override
	public void InitItemByCopy(Object basis) {
		// Anything that is not a UpiRouterItemV2, including null, leaves this item unchanged.
		if (null == basis || !(basis instanceof UpiRouterItemV2)) {
			return;
		}
		UpiRouterItemV2 routerItem = (UpiRouterItemV2) basis;
		super.InitItemByCopy(routerItem);
		setId(routerItem.getId());
		routerParams = routerItem.routerParams;
	}

	/**
	 * Targets are not read from the RouterType. The old-table import attaches them afterwards,
	 * matching them to routers by id.
	 */
	public void InitItemByJaxbType(RouterType value) {
		if (null == value) {
			return;
		}
		setId(value.getId());
		routerParams = value.getRouterparams();
	}

	public RouterType assignItemValuesToJaxbTypeRoot() {
		ObjectFactory factory = new ObjectFactory();
		// The resulting RouterType carries only the id and params; nothing else is filled in here.
		RouterType jaxbRouter = factory.createRouterType();
		jaxbRouter.setId(getId());
		jaxbRouter.setRouterparams(routerParams);

		return jaxbRouter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses only the id and params, matching equals. Two routers that differ only in their
		// targets therefore hash the same and compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		result = prime * result
				+ ((routerParams == null) ? 0 : routerParams.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This is an exact class check, so a subclass instance never equals a plain
		// UpiRouterItemV2.
		if (getClass() != obj.getClass())
			return false;
		UpiRouterItemV2 other = (UpiRouterItemV2) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		if (routerParams == null) {
			if (other.routerParams != null)
				return false;
		} else if (!routerParams.equals(other.routerParams))
			return false;
		return true;
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public UpiRouterItemV2 setRouterParams(String routerParams) {
		this.routerParams = routerParams;
		return this;
	}

	public String getRouterParams() {
		return routerParams;
	}

	public List<UpiTargetItemV2> getTargets() {
		return targets;
	}

	// ---------------------------------------- accessors

	public UpiTargetItemV2 getTargetById(String id) {
		// Returns the first target with an equal id, or null if there is none.
		for (UpiTargetItemV2 target : targets) {
			if (target.getId().equals(id)) {
				return target;
			}
		}

		return null;
	}

	@XmlElementWrapper(name = "targetList")
	@XmlElement(name = "target")
	public UpiRouterItemV2 setTargets(List<UpiTargetItemV2> targets) {
		this.targets = targets;
		return this;
	}

	// ---------------------------------------- implement UpiJsonable

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		// getString throws JSONException when either key is absent. The params value is read under
		// the SERVER_PARAMS key.
		setId(json.getString(UpiRoutingNaming.UpiRoutingRouterParams.ID
				.toString()));
		routerParams = json
				.getString(UpiRoutingNaming.UpiRoutingRouterParams.SERVER_PARAMS
						.toString());
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();

		jsonObj.put(UpiRoutingNaming.UpiRoutingRouterParams.ID.toString(),
				getId());
		jsonObj.put(
				UpiRoutingNaming.UpiRoutingRouterParams.SERVER_PARAMS
						.toString(), routerParams);

		return jsonObj;
	}

	public void addTarget(UpiTargetItemV2 targetItem) {
		targets.add(targetItem);
	}

	public void removeTarget(UpiTargetItemV2 targetItem) {
		targets.remove(targetItem);
	}

	/**
	 * Sorts the list in place by the targets' natural order.
	 */
	public void sort() {
		Collections.sort(targets);
	}
}
