/*
 * JAXB binding for one server entry: an id with the IP address and port it is reached at, bound by
 * field in the order id, ip, port.
 */
package de.tordelia.wizepanel.upi.routing.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerType", propOrder = { "id", "ip", "port" })
/**
 * A server in the routing file.
 */
public class ServerType {

	@XmlElement(required = true)
	protected String id;
	@XmlElement(required = true)
	protected String ip;
	// An int, so a missing port element leaves 0 rather than null.
	@XmlElement(required = true)
	protected int port;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String value) {
		this.ip = value;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int value) {
		this.port = value;
	}
}
