/*
 * Answers SOAP calls from the rooms and bookings arrays it holds. answer() takes the request's
 * envelope namespace (one containing 2003/05 counts as SOAP 1.2) to choose the reply's content
 * type and the form of the credential fault, and names the operation from the first element inside
 * Body. Credentials are compared before the operation is looked at. Booking calls keep bookings
 * that start before EndDate and end after StartDate, and match on RoomID unless the call is
 * GetAllBookings. The inner Rooms or Bookings XML is escaped once more, so it travels as text in
 * the Result element.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.time.LocalDateTime;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for a DEA EMS API web service (SOAP 1.1 and 1.2), not part of the product. It answers
 * GetAllRooms, GetAllRoomBookings and GetAllBookings from the rooms and bookings it holds, after
 * checking UserName/Password; the result is XML text inside the XxxResult element, as the dea-ems
 * task reads it. Run: java standins.DeaEmsStandIn PORT DATA.json USER PASSWORD, DATA being
 * [{"rooms": [{"id", "name", "building"}], "bookings": [{"bookingId", "reservationId", "roomId",
 * "eventName", "start", "end" (local, 2024-05-02T08:30:00), "addedBy", "changed", "status"
 * (-14 = booked), "eventType"}]}].
 */
public class DeaEmsStandIn extends LocalHttpStandIn {

	public final JSONArray rooms = new JSONArray();
	public final JSONArray bookings = new JSONArray();
	private final String user;
	private final String password;

	public DeaEmsStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		DeaEmsStandIn s = new DeaEmsStandIn(args[2], args[3]);
		JSONObject data = load(args[1]).getJSONObject(0);
		s.rooms.putAll(data.getJSONArray("rooms"));
		s.bookings.putAll(data.getJSONArray("bookings"));
		System.out.println("DEA EMS stand-in on http://127.0.0.1:" + s.start(Integer.parseInt(args[0])) + "/EMSAPI/Service.asmx");
	}

	@Override
	protected Reply answer(HttpExchange ex, String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
		String soap = doc.getDocumentElement().getNamespaceURI();
		String type = soap.contains("2003/05") ? "application/soap+xml" : "text/xml";
		Node op = doc.getElementsByTagNameNS(soap, "Body").item(0).getFirstChild();
		while (op != null && op.getNodeType() != Node.ELEMENT_NODE) {
			op = op.getNextSibling();
		}
		String name = op == null ? "" : op.getLocalName();
		if (!user.equals(param(doc, "UserName")) || !password.equals(param(doc, "Password"))) {
			return new Reply(500, type, envelope(soap, "<soap:Fault>" + (type.equals("text/xml")
					? "<faultcode>soap:Client</faultcode><faultstring>Invalid user name or password.</faultstring>"
					: "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">Invalid user name or password.</soap:Text></soap:Reason>")
					+ "</soap:Fault>"));
		}
		StringBuilder data = new StringBuilder();
		if (name.equals("GetAllRooms")) {
			for (int i = 0; i < rooms.length(); ++i) {
				JSONObject r = rooms.getJSONObject(i);
				data.append("<Data><ID>" + xml(r.getString("id")) + "</ID><Room>" + xml(r.getString("name")) + "</Room><Building>"
						+ xml(r.optString("building")) + "</Building></Data>");
			}
		} else if (name.equals("GetAllRoomBookings") || name.equals("GetAllBookings")) {
			LocalDateTime from = LocalDateTime.parse(param(doc, "StartDate"));
			LocalDateTime to = LocalDateTime.parse(param(doc, "EndDate"));
			for (int i = 0; i < bookings.length(); ++i) {
				JSONObject b = bookings.getJSONObject(i);
				String room = b.getString("roomId");
				if ((name.equals("GetAllBookings") || room.equals(param(doc, "RoomID")))
						&& LocalDateTime.parse(b.getString("start")).isBefore(to) && LocalDateTime.parse(b.getString("end")).isAfter(from)) {
					data.append("<Data><BookingID>" + b.get("bookingId") + "</BookingID><ReservationID>" + b.get("reservationId") + "</ReservationID>"
							+ "<EventName>" + xml(b.getString("eventName")) + "</EventName><TimeEventStart>" + b.getString("start")
							+ "</TimeEventStart><TimeEventEnd>" + b.getString("end") + "</TimeEventEnd><Room>" + xml(roomName(room))
							+ "</Room><RoomID>" + xml(room) + "</RoomID><AddedBy>" + xml(b.optString("addedBy")) + "</AddedBy><DateChanged>"
							+ b.optString("changed") + "</DateChanged><StatusTypeID>" + b.optString("status", "-14") + "</StatusTypeID>"
							+ "<EventTypeDescription>" + xml(b.optString("eventType")) + "</EventTypeDescription></Data>");
				}
			}
		} else {
			return new Reply(500, type, envelope(soap, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Not served by this stand-in: "
					+ xml(name) + "</faultstring></soap:Fault>"));
		}
		String root = name.equals("GetAllRooms") ? "Rooms" : "Bookings";
		return new Reply(200, type, envelope(soap, "<" + name + "Response xmlns=\"http://DEA.EMS.API.Web.Service/\"><" + name + "Result>"
				+ xml("<" + root + ">" + data + "</" + root + ">") + "</" + name + "Result></" + name + "Response>"));
	}

	private static String param(Document doc, String name) {
		Node n = doc.getElementsByTagNameNS("*", name).item(0);
		return n == null ? null : n.getTextContent();
	}

	private String roomName(String id) {
		for (int i = 0; i < rooms.length(); ++i) {
			if (rooms.getJSONObject(i).getString("id").equals(id)) {
				return rooms.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	private static String envelope(String soap, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soap + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}
}
