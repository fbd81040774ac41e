/*
 * JAXB binding for one router entry: an id, the id of its server and a params string, all bound by
 * field.
 */
package de.tordelia.wizepanel.upi.routing.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the fields directly, and propOrder fixes the output
 * element order as id, serverid, routerparams.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RouterType", propOrder = { "id", "serverid", "routerparams" })
/**
 * A router in the routing file, with its parameters as one string.
 */
public class RouterType {

	@XmlElement(required = true)
	protected String id;
	@XmlElement(required = true)
	protected String serverid;
	@XmlElement(required = true)
	protected String routerparams;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String value) {
		this.serverid = value;
	}

	// Null when the element was absent.
	public String getRouterparams() {
		return routerparams;
	}

	public void setRouterparams(String value) {
		this.routerparams = value;
	}
}
