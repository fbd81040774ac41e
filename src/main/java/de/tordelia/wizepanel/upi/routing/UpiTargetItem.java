/*
 * Holds one routing target as an id plus a TargetParameters object. It converts the target to and
 * from a JAXB TargetType and a JSON object, and both carry the parameters as a single string.
 * Equality and hashing look only at the parameters, and ordering looks at the name, which comes
 * from the parameters. The id matters only in ordering, when neither target has a name.
 */
package de.tordelia.wizepanel.upi.routing;

import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.jaxb.ObjectFactory;
import de.tordelia.wizepanel.upi.routing.jaxb.TargetType;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural order follows the target name; items without a name come first, ordered by id.
 */
public class UpiTargetItem extends AWpUpiRoutingItem implements IUpiJsonable, Comparable<UpiTargetItem> {

	public static final int MIN_BATTERY_WARNING_LEVEL = 15;
	public static final int MIN_FIELDSTRENGTH_LEVEL = 15;
	
	private TargetParameters params = new TargetParameters();

	public UpiTargetItem() {
	}

	public UpiTargetItem(String id) {
		setId(id);
	}
	
	public UpiTargetItem(String id, TargetParameters params) {
		setId(id);
		this.params.fullCopyFrom(params);
	}

	public UpiTargetItem(UpiTargetItem other) {
		InitItemByCopy(other);
	}

	public UpiTargetItem(TargetType tt) {
		InitItemByJaxbType(tt);
	}

	public UpiTargetItem(JSONObject tj) throws JSONException {
		this.fromJson(tj);
	}

	/**
	 * A null or non-target argument is ignored, leaving id and parameters unchanged; otherwise the
	 * other's parameters are copied into this item's own params object.
	 */
	@Override
	public void InitItemByCopy(Object other) {
		if (other != null && other instanceof UpiTargetItem) {
			final UpiTargetItem p = (UpiTargetItem) other;
			setId(p.getId());
			this.params.fullCopyFrom(p.params);
		}
	}

	public void InitItemByJaxbType(TargetType tt) {
		if (null == tt)
			return;
		setId(tt.getId());
		this.params.fullCopyFrom(
				new TargetParameters(tt.getParams()));
	}

	public TargetType assignItemValuesToJaxbTypeRoot() {
		final ObjectFactory factory = new ObjectFactory();
		TargetType tt = factory.createTargetType();
		// An id that is null or empty yields a TargetType with neither id nor params set.
		if (getId() != null && !getId().isEmpty() ) {
			tt.setId(this.getId());
			tt.setParams( this.params.toString() );
		}
		return tt;
	}

	/**
	 * The id is left out, matching equals, so two targets with different ids but equal parameters
	 * are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((params == null) ? 0 : params.hashCode());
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
		UpiTargetItem other = (UpiTargetItem) obj;
		if (params == null) {
			if (other.params != null)
				return false;
		} else if (!params.equals(other.params))
			return false;
		return true;
	}

	public TargetParameters getParams() {
		return params;
	}

	public void setParams(TargetParameters params) {
		this.params = params;
	}

	@Override
	public void fromJson(JSONObject j) throws JSONException {
        // getString throws JSONException when the id key is missing, while optString turns a
        // missing params key into an empty string.
        this.setId(j.getString(UpiRoutingNaming.UpiRoutingTargetParams.ID.toString()));
		this.params.fullCopyFrom(
				new TargetParameters(
						j.optString(UpiRoutingNaming.UpiRoutingTargetParams.PARAMS.toString())));
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject j = new JSONObject();
		j.put(UpiRoutingNaming.UpiRoutingTargetParams.ID.toString(),
				this.getId());
		j.put(UpiRoutingNaming.UpiRoutingTargetParams.PARAMS.toString(),
				this.params.toString());
		return j;
	}

	@Override
	public int compareTo(UpiTargetItem t) {
		// Ids are compared only when neither item has a name; unnamed items come first.
		final String n = params.getName(), o = t.params.getName();
		// Example: unnamed targets with ids "t2" and "t10" compare by String order, so "t10" sorts
		// first; an unnamed target against one named "Hall" gives -1.
		if (n == null && o == null)
			return getId().compareTo(t.getId());
		if (n == null)
			return -1;
		if (o == null)
			return 1;
		return n.compareTo(o);
	}

}
