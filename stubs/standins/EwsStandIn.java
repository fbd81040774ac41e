/*
 * Answers EWS SOAP calls from the bookings array it holds. answer() names the operation from the
 * first element inside Body, and takes the mailbox from the first EmailAddress in the types
 * namespace, or else from a FolderId's Id with its calendar: prefix dropped, which is the form
 * GetFolder returns. FindItem keeps that mailbox's items (compared without regard to case) that
 * overlap the CalendarView, or all of them if there is no view. GetItem gives one response message
 * per ItemId. No credentials are checked, unlike a real Exchange server, which requires
 * authentication.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for an Exchange Web Services endpoint (SOAP 1.1), not part of the product. It serves the
 * calendar items it holds in "bookings" to the ms-ews task (FindItem with a CalendarView, GetItem)
 * and to the EWS Java API of the ms-ews-online task (GetFolder, FindItem, GetItem): FindItem
 * returns the items of the asked mailbox that overlap the view.
 * Run: java standins.EwsStandIn PORT BOOKINGS.json, a booking being {"id", "changeKey", "mailbox",
 * "subject", "location", "body", "start", "end" (UTC, 2024-05-02T08:30:00Z), "organizer",
 * "organizerMail", "sensitivity" (Normal/Private), "reminder" (minutes)}.
 */
public class EwsStandIn extends LocalHttpStandIn {

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

	public final JSONArray bookings = new JSONArray();

	public static void main(String[] args) throws Exception {
		EwsStandIn s = new EwsStandIn();
		s.bookings.putAll(load(args[1]));
		System.out.println("EWS stand-in on http://127.0.0.1:" + s.start(Integer.parseInt(args[0])) + "/EWS/Exchange.asmx");
	}

	@Override
	protected Reply answer(HttpExchange ex, String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
		Node op = doc.getElementsByTagNameNS(SOAP, "Body").item(0).getFirstChild();
		while (op != null && op.getNodeType() != Node.ELEMENT_NODE) {
			op = op.getNextSibling();
		}
		String name = op == null ? "" : op.getLocalName();
		NodeList mail = doc.getElementsByTagNameNS(T, "EmailAddress");
		String mailbox = mail.getLength() > 0 ? mail.item(0).getTextContent() : null;
		NodeList fid = doc.getElementsByTagNameNS(T, "FolderId");
		if (mailbox == null && fid.getLength() > 0) {
			mailbox = ((Element) fid.item(0)).getAttribute("Id").replaceFirst("^calendar:", "");
		}

		StringBuilder sb = new StringBuilder();
		if (name.equals("GetFolder")) {
			message(sb, name, "<m:Folders><t:CalendarFolder><t:FolderId Id=\"calendar:" + xml(mailbox) + "\" ChangeKey=\"1\"/>"
					+ "<t:DisplayName>Calendar</t:DisplayName></t:CalendarFolder></m:Folders>");
		} else if (name.equals("FindItem")) {
			Element view = (Element) doc.getElementsByTagNameNS(M, "CalendarView").item(0);
			StringBuilder items = new StringBuilder();
			int n = 0;
			for (int i = 0; i < bookings.length(); ++i) {
				JSONObject b = bookings.getJSONObject(i);
				if (b.getString("mailbox").equalsIgnoreCase(mailbox) && (view == null
						|| (Instant.parse(b.getString("start")).isBefore(Instant.parse(view.getAttribute("EndDate")))
						&& Instant.parse(b.getString("end")).isAfter(Instant.parse(view.getAttribute("StartDate")))))) {
					items.append(item(b));
					n++;
				}
			}
			message(sb, name, "<m:RootFolder TotalItemsInView=\"" + n + "\" IncludesLastItemInRange=\"true\"><t:Items>" + items + "</t:Items></m:RootFolder>");
		} else if (name.equals("GetItem")) {
			NodeList ids = doc.getElementsByTagNameNS(T, "ItemId");
			for (int i = 0; i < ids.getLength(); ++i) {
				JSONObject b = byId(((Element) ids.item(i)).getAttribute("Id"));
				if (b != null) {
					message(sb, name, "<m:Items>" + item(b) + "</m:Items>");
				} else {
					sb.append("<m:GetItemResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified object was not found in the store.</m:MessageText>"
							+ "<m:ResponseCode>ErrorItemNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey><m:Items/></m:GetItemResponseMessage>");
				}
			}
		} else {
			return new Reply(500, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault>"
					+ "<faultcode>s:Client</faultcode><faultstring>Not served by this stand-in: " + xml(name) + "</faultstring></s:Fault></s:Body></s:Envelope>");
		}
		return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header></s:Header><s:Body>"
				+ "<m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>" + sb
				+ "</m:ResponseMessages></m:" + name + "Response></s:Body></s:Envelope>");
	}

	private static void message(StringBuilder sb, String op, String content) {
		sb.append("<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + op + "ResponseMessage>");
	}

	private JSONObject byId(String id) {
		for (int i = 0; i < bookings.length(); ++i) {
			if (bookings.getJSONObject(i).getString("id").equals(id)) {
				return bookings.getJSONObject(i);
			}
		}
		return null;
	}

	private static String item(JSONObject b) {
		return "<t:CalendarItem><t:ItemId Id=\"" + xml(b.getString("id")) + "\" ChangeKey=\"" + xml(b.getString("changeKey")) + "\"/>"
				+ "<t:Subject>" + xml(b.getString("subject")) + "</t:Subject>"
				+ "<t:Sensitivity>" + b.optString("sensitivity", "Normal") + "</t:Sensitivity>"
				+ "<t:Body BodyType=\"Text\">" + xml(b.optString("body")) + "</t:Body>"
				+ "<t:ReminderMinutesBeforeStart>" + b.optInt("reminder", 0) + "</t:ReminderMinutesBeforeStart>"
				+ "<t:LastModifiedTime>" + b.optString("modified", b.getString("start")) + "</t:LastModifiedTime>"
				+ "<t:Start>" + b.getString("start") + "</t:Start><t:End>" + b.getString("end") + "</t:End>"
				+ "<t:LegacyFreeBusyStatus>Busy</t:LegacyFreeBusyStatus>"
				+ "<t:Location>" + xml(b.optString("location")) + "</t:Location>"
				+ "<t:Organizer><t:Mailbox><t:Name>" + xml(b.optString("organizer")) + "</t:Name><t:EmailAddress>"
				+ xml(b.optString("organizerMail")) + "</t:EmailAddress></t:Mailbox></t:Organizer></t:CalendarItem>";
	}
}
