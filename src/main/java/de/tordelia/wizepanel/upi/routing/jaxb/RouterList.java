/*
 * Binds the router entries of the routing XML to one JAXB list field. The getter creates the list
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
@XmlType(name = "RouterList", propOrder = { "router" })
public class RouterList {

	@XmlElement(required = true)
	protected List<RouterType> router;

	public List<RouterType> getRouter() {
		if (router == null) {
			router = new ArrayList<RouterType>();
		}
		return this.router;
	}

}
