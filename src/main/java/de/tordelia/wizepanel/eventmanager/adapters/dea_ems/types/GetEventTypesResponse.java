/*
 * Builds the GetEventTypes SOAP body and parses the reply into EventType entries of ID and
 * description. parse clears the list and then adds one entry per Data element that has a usable
 * ID. A reply without Data elements, or any parse error, gives false.
 */
package de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetEventTypesResponse extends EMSResponse {

	/**
	 * Cleared, not replaced, by each parse, so a list obtained from types() sees later results.
	 */
	private List<EventType>	types	= new LinkedList<>();

	public GetEventTypesResponse() {
		super("GetEventTypesResult");
	}

	public List<EventType> types() {
		return types;
	}

	// Escapes XML special characters in values put into the request
	private static String escape(String value) {
		// & first, so the entities produced for < and > are not escaped again.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	@Override
	protected String createRequest(String user, String password) {
		// Build SOAP-XML Request
		StringBuilder soap = new StringBuilder();
		soap.append("    <GetEventTypes xmlns=\"http://DEA.EMS.API.Web.Service/\">");
		soap.append("      <UserName>" + escape(user) + "</UserName>");
		soap.append("      <Password>" + escape(password) + "</Password>");
		soap.append("      <BuildingID>-1</BuildingID>");
		soap.append("    </GetEventTypes>");
		return soap.toString();
	}

	@Override
	protected boolean parse(String response) {
		// Search Data
		this.types.clear();
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// A DOCTYPE in the reply throws and is reported as false by the catch.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final InputSource inputSource = new InputSource(new StringReader(response));
			final Document doc = db.parse(inputSource);
			final NodeList nodeList = doc.getElementsByTagName("Data");
			if (nodeList.getLength() == 0) {
				return false;
			}
			for (int i = 0; i < nodeList.getLength(); ++i) {
				final Node node = nodeList.item(i);
				String type_id = null;
				// Description is optional and defaults to empty.
				String type_description = "";
				final NodeList sub_nodes = node.getChildNodes();
				for (int n = 0; n < sub_nodes.getLength(); ++n) {
					final Node sub_node = sub_nodes.item(n);
					if (sub_node.getNodeName().equals("ID")) {
						type_id = sub_node.getTextContent();
					} else if (sub_node.getNodeName().equals("Description")) {
						type_description = sub_node.getTextContent();
					}
				}
				// Entries without an ID, or with the ID "-1", are skipped.
				if (type_id != null && !type_id.equals("-1")) {
					types.add(new EventType(type_id, type_description));
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * A non-static inner class, so each EventType keeps a reference to its response object.
	 */
	public class EventType {
		public final String id;
		public final String desc;
		
		public EventType(String id, String desc) {
			this.id = id;
			this.desc = desc;
		}
	}

}
