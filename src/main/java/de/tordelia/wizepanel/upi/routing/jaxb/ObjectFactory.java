/*
 * Registry that JAXB uses to create the routing types; each create method returns a new empty
 * instance. The one element declaration maps the root element WpUpiRouting, in no namespace, to
 * WpUpiRoutingType. createWpUpiRouting wraps a value under that name so it can be marshalled as a
 * root.
 */
package de.tordelia.wizepanel.upi.routing.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
	private final static QName _WpUpiRouting_QNAME = new QName("",
			"WpUpiRouting");

	public RouterList createRouterList() {
		return new RouterList();
	}

	public ServerList createServerList() {
		return new ServerList();
	}

	public TargetType createTargetType() {
		return new TargetType();
	}

	public RouterType createRouterType() {
		return new RouterType();
	}

	public TargetList createTargetList() {
		return new TargetList();
	}

	public WpUpiRoutingType createWpUpiRoutingType() {
		return new WpUpiRoutingType();
	}

	public ServerType createServerType() {
		return new ServerType();
	}

	@XmlElementDecl(namespace = "", name = "WpUpiRouting")
	public JAXBElement<WpUpiRoutingType> createWpUpiRouting(
			WpUpiRoutingType value) {
		return new JAXBElement<WpUpiRoutingType>(_WpUpiRouting_QNAME,
				WpUpiRoutingType.class, null, value);
	}

}
