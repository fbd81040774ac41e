/*
 * Builds the SOAP body asking for one room's bookings in a date window and parses the reply into
 * Booking objects, which DeaEmsTask reads through bookings(). parse keeps only bookings that have
 * not yet ended and for which isBooked holds. An empty reply is a success with an empty list.
 */
package de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types;

import java.io.StringReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetAllRoomBookingsResponse extends EMSResponse {

	private final String room_id;
	private final Date from;
	private final Date to;

	/**
	 * Null until parse runs, then a fresh list on each parse.
	 */
	private List<Booking> bookings;

	public GetAllRoomBookingsResponse(String room_id, Date from, Date to) {
		super("GetAllRoomBookingsResponse");
		this.room_id = room_id;
		this.from = from;
		this.to = to;
	}

	// Escapes XML special characters in values put into the request
	private static String escape(String value) {
		// & goes first, so the entities added for < and > are not escaped twice.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	protected String createRequest(String user, String password) {
		// Build SOAP-XML Request
		StringBuilder soap = new StringBuilder();
		soap.append("    <GetAllRoomBookings xmlns=\"http://DEA.EMS.API.Web.Service/\">");
		soap.append("      <UserName>" + escape(user) + "</UserName>");
		soap.append("      <Password>" + escape(password) + "</Password>");
		soap.append("      <StartDate>" + date2str(from) + "</StartDate>");
		soap.append("      <EndDate>" + date2str(to) + "</EndDate>");
		soap.append("      <RoomID>" + room_id + "</RoomID>");
		soap.append("      <ViewComboRoomComponents>false</ViewComboRoomComponents>");
		soap.append("    </GetAllRoomBookings>");
		return soap.toString();
	}

	@Override
	protected boolean parse(String response) {
		// Search Data
		bookings = new LinkedList<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Rejects any DOCTYPE; the resulting exception turns into a false result below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inputSource = new InputSource(new StringReader(response));
			Document doc = db.parse(inputSource);
			NodeList nodeList = doc.getElementsByTagName("Data");
			if (nodeList.getLength() == 0) {
				// No Data elements means the room has no bookings, so DeaEmsTask stores an empty
				// list instead of reusing the previous bookings.
				return true;
			}
			Date now = new Date();

			for (int i = 0; i < nodeList.getLength(); ++i) {
				final Node node = nodeList.item(i);
				final Booking booking = new Booking(node.getChildNodes());
				// Bookings that ended before the parse time are dropped; a missing end time throws
				// here and fails the parse.
				if (booking.getEnd().before(now)) {
					LogManager.getLogger(GetAllRoomBookingsResponse.class).debug("Fetched expired booking. Ignoring.");
				} else if (booking.isBooked()) {
					bookings.add(booking);
				}
			}
			return true;
		} catch (Exception e) {
			// A false result makes DeaEmsTask log the error and fall back to the room's previous
			// list.
			e.printStackTrace();
			return false;
		}
	}


	public List<Booking> bookings() {
		return bookings;
	}
}
