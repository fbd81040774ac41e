/*
 * Binds the server entries of the routing XML to one JAXB list field. The getter creates the list
 * on first use, so it never returns null, and entries are added by changing the returned list.
 */
package de.tordelia.wizepanel.upi.routing.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerList", propOrder = { "server" })
public class ServerList {

	@XmlElement(required = true)
	protected List<ServerType> server;

	public List<ServerType> getServer() {
		if (server == null) {
			server = new ArrayList<ServerType>();
		}
		return this.server;
	}

}
