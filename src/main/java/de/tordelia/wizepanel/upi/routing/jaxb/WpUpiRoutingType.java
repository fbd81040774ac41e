package de.tordelia.wizepanel.upi.routing.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root content of a V1 routing file: three flat lists written in the order servers, routers,
 * targets. Routers point to servers, and targets point to routers, by id only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WpUpiRoutingType", propOrder = { "servers", "routers",
		"targets" })
public class WpUpiRoutingType {
	// The schema marks all three children as required, yet each getter returns null when its
	// element was absent or never set.
	@XmlElement(required = true)
	protected ServerList servers;
	@XmlElement(required = true)
	protected RouterList routers;
	@XmlElement(required = true)
	protected TargetList targets;

	/**
	 * Gets the value of the servers property.
	 * 
	 * @return possible object is {@link ServerList }
	 * 
	 */
	public ServerList getServers() {
		return servers;
	}

	/**
	 * Sets the value of the servers property.
	 * 
	 * @param value
	 *            allowed object is {@link ServerList }
	 * 
	 */
	public void setServers(ServerList value) {
		this.servers = value;
	}

	/**
	 * Gets the value of the routers property.
	 * 
	 * @return possible object is {@link RouterList }
	 * 
	 */
	public RouterList getRouters() {
		return routers;
	}

	/**
	 * Sets the value of the routers property.
	 * 
	 * @param value
	 *            allowed object is {@link RouterList }
	 * 
	 */
	public void setRouters(RouterList value) {
		this.routers = value;
	}

	/**
	 * Gets the value of the targets property.
	 * 
	 * @return possible object is {@link TargetList }
	 * 
	 */
	public TargetList getTargets() {
		return targets;
	}

	/**
	 * Sets the value of the targets property.
	 * 
	 * @param value
	 *            allowed object is {@link TargetList }
	 * 
	 */
	public void setTargets(TargetList value) {
		this.targets = value;
	}
}
