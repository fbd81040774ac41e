/*
 * Builds the GetAllRooms SOAP body and parses the reply into Room entries holding ID, name and
 * building. parse clears the list first and then adds one Room per usable Data element. DeaEmsTask
 * issues this request on its first run and stops the job when it fails.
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

public class GetAllRoomsResult extends EMSResponse {
	
	/**
	 * Final and reused: parse clears it rather than replacing it, so a list obtained from rooms()
	 * sees later parses.
	 */
	private final List<Room> rooms = new LinkedList<>();
		
	public GetAllRoomsResult() {
		super("GetAllRoomsResult");
	}

	// Escapes XML special characters in values put into the request
	private static String escape(String value) {
		// & is replaced before < and >, so their entities stay intact.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	protected String createRequest(String user, String password) {
		// Build SOAP-XML Request
		StringBuilder soap = new StringBuilder();
		soap.append("    <GetAllRooms xmlns=\"http://DEA.EMS.API.Web.Service/\">");
		soap.append("      <UserName>" + escape(user) + "</UserName>");
		soap.append("      <Password>" + escape(password) + "</Password>");
		soap.append("      <BuildingID>-1</BuildingID>");
		soap.append("    </GetAllRooms>");
		return soap.toString();
	}

	@Override
	protected boolean parse(String response) {
		// Search Data
		this.rooms.clear();
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final InputSource inputSource = new InputSource(new StringReader(response));
			final Document doc = db.parse(inputSource);
			final NodeList nodeList = doc.getElementsByTagName("Data");
			// An empty result counts as a failure, which makes DeaEmsTask log and stop.
			if (nodeList.getLength() == 0) {
				return false;
			}
			for (int i = 0; i < nodeList.getLength(); ++i) {
				final Node node = nodeList.item(i);
				String room_id = null;
				String room_name = null;
				// Building is optional and defaults to empty, while name and ID must both be
				// present.
				String building = "";
				final NodeList sub_nodes = node.getChildNodes();
				for (int n = 0; n < sub_nodes.getLength(); ++n) {
					final Node sub_node = sub_nodes.item(n);
					if (sub_node.getNodeName().equals("Room")) {
						room_name = sub_node.getTextContent();
					} else if (sub_node.getNodeName().equals("ID")) {
						room_id = sub_node.getTextContent();
					} else if (sub_node.getNodeName().equals("Building")) {
						building = sub_node.getTextContent();
					}
				}
				// Entries with the ID "-1" are skipped as well.
				if (room_name != null && room_id != null && !room_id.equals("-1")) {
					rooms.add(new Room(room_id, room_name, building));
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
		
	public List<Room> rooms() {
		return rooms;
	}
	
	/**
	 * A non-static inner class, so each Room keeps a reference to the GetAllRoomsResult that made
	 * it.
	 */
	public class Room {
		public final String id;
		public final String name;
		public final String building;
		
		public Room(String id, String name, String building) {
			this.id = id;
			this.name = name;
			this.building = building;
		}
	}
}
