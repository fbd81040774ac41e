/*
 * JAXB binding for one target entry, read and written by field in the order id, routerid, name,
 * latency, type, params; latency is the only element not marked required.
 */
package de.tordelia.wizepanel.upi.routing.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TargetType", propOrder = { "id", "routerid", "name", "latency", "type", "params" })
/**
 * A target in the routing file; its latency may be left out.
 */
public class TargetType {

	@XmlElement(required = true)
	protected String id;
	@XmlElement(required = true)
	protected String routerid;
	@XmlElement(required = true)
	protected String name;
	// Without required it is an Integer, which is null when the element is absent, so callers must
	// check it before unboxing.
	protected Integer latency;
	// Unlike latency, type is an int and reads as 0 if the element is missing.
	@XmlElement(required = true)
	protected int type;
	@XmlElement(required = true)
	protected String params;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getRouterid() {
		return routerid;
	}

	public void setRouterid(String value) {
		this.routerid = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	// May return null, as the field may.
	public Integer getLatency() {
		return latency;
	}

	public void setLatency(Integer value) {
		this.latency = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int value) {
		this.type = value;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String value) {
		this.params = value;
	}
}
