/*
 * Builds the SOAP body for a GetAllBookings call over a date window and parses the reply into
 * Booking objects. createRequest supplies the element with credentials and dates. parse then reads
 * every Data element, drops bookings whose end is already past, and keeps only those for which
 * isBooked holds. bookings() returns null until parse has run.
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

public class GetAllBookingsResponse extends EMSResponse {

	private final Date from;
	private final Date to;

	/**
	 * Null until parse runs; each parse replaces it with a new list.
	 */
	private List<Booking> bookings;

	public GetAllBookingsResponse(Date from, Date to) {
		super("GetAllBookingsResponse");
		this.from = from;
		this.to = to;
	}

	// Escapes XML special characters in values put into the request
	private static String escape(String value) {
		// Escapes element text; & is replaced first, so the entities added for < and > are not
		// escaped again.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns only the GetAllBookings element, with the dates formatted by the inherited date2str.
	 */
	@Override
	protected String createRequest(String user, String password) {
		// Build SOAP-XML Request
		StringBuilder soap = new StringBuilder();
		soap.append("    <GetAllBookings xmlns=\"http://DEA.EMS.API.Web.Service/\">");
		soap.append("      <UserName>" + escape(user) + "</UserName>");
		soap.append("      <Password>" + escape(password) + "</Password>");
		soap.append("      <StartDate>" + date2str(from) + "</StartDate>");
		soap.append("      <EndDate>" + date2str(to) + "</EndDate>");
		soap.append("      <BuildingID>-1</BuildingID>");
		soap.append("      <ViewComboRoomComponents>false</ViewComboRoomComponents>");
		soap.append("    </GetAllBookings>");
		return soap.toString();
	}

	@Override
	protected boolean parse(String response) {
		// Search Data
		bookings = new LinkedList<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE in the reply makes parse throw, which ends in the catch and a false
			// result.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inputSource = new InputSource(new StringReader(response));
			Document doc = db.parse(inputSource);
			NodeList nodeList = doc.getElementsByTagName("Data");
			// A reply without Data elements counts as a failure here, unlike the per-room request,
			// which treats it as an empty result.
			if (nodeList.getLength() == 0) {
				return false;
			}
			// Taken once, so every booking is compared against the same instant.
			Date now = new Date();

			for (int i = 0; i < nodeList.getLength(); ++i) {
				final Node node = nodeList.item(i);
				final Booking booking = new Booking(node.getChildNodes());
				// A booking with no TimeEventEnd has a null end, so this throws and fails the
				// whole parse.
				if (booking.getEnd().before(now)) {
					LogManager.getLogger(GetAllRoomBookingsResponse.class).debug("Fetched expired booking. Ignoring.");
				} else if (booking.isBooked()) {
					bookings.add(booking);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	public List<Booking> bookings() {
		return bookings;
	}
}
