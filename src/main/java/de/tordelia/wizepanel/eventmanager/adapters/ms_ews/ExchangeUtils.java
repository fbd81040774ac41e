/*
 * Builds the XML bodies of Exchange Web Services requests as plain strings and runs the calendar
 * folder lookup. get_folder_id calls get_all_folders, which builds a FindFolder body with
 * get_findfolder_request, wraps it in a SOAPRequest and sends it through
 * ExchangeService.makeRequest. The FindItem and GetItem builders can return either a bare element
 * or a complete envelope that carries an Exchange2007_SP1 version header. print_debug_events
 * writes an event list to standard output with a count for each id. No method keeps state between
 * calls.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews;

import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSCalendarEvent;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSCalendarFolder;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSItemBase;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSUTCTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ExchangeUtils {

    private static final String NEWLINE = "\n";
    private static final String TAB = "\t";

    private static final Logger m_logger = LogManager.getLogger(ExchangeUtils.class);
    
    /**
     * Names a distinguished EWS folder; getXML gives the exact value placed in the Id attribute of
     * DistinguishedFolderId, so the string must match the Exchange spelling.
     */
    public enum FolderType {
        Calendar   ("calendar"),
        Root       ("root");

        private final String xml_string;

        private FolderType(String xml) {
            this.xml_string = xml;
        }

        public String getXML() {
            return this.xml_string;
        }
    };

    /**
     * Asks for every folder below the given distinguished folder, at any depth (Deep traversal),
     * returning only ids plus the display name. The element sets the messages namespace itself but
     * uses the t: prefix without declaring it, so the body only parses inside an envelope that
     * declares t, as the non-raw SOAPRequest envelope does.
     */
    private static String get_findfolder_request(FolderType folder) {
        StringBuilder string_builder = new StringBuilder();
        string_builder.append("<FindFolder Traversal=\"Deep\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" + NEWLINE);
        string_builder.append("<FolderShape>" + NEWLINE);
        string_builder.append(TAB + "<t:BaseShape>IdOnly</t:BaseShape>" + NEWLINE);
        string_builder.append(TAB + "<t:AdditionalProperties>" + NEWLINE);
        string_builder.append(TAB + TAB + "<t:FieldURI FieldURI=\"folder:DisplayName\" />" + NEWLINE);
        string_builder.append(TAB + "</t:AdditionalProperties>" + NEWLINE);
        string_builder.append("</FolderShape>" + NEWLINE);
        string_builder.append("<ParentFolderIds>" + NEWLINE);
        string_builder.append(TAB + "<t:DistinguishedFolderId Id=\"" + folder.getXML() + "\"/>" + NEWLINE);
        string_builder.append("</ParentFolderIds>" + NEWLINE);
        string_builder.append("</FindFolder>" + NEWLINE);
        return string_builder.toString();
    }

    /**
     * Prints each event's id, subject, location, body, start and end, then a summary of how often
     * each id appeared. A null list prints a single line and returns before the loop.
     */
    public static void print_debug_events(List<EWSCalendarEvent> events) {
        if (events == null) {
            System.out.println("" + "#events: null");
            return;
        }
        System.out.println("#events: " + events.size());
        
        // Counts occurrences per id so duplicates show up in the summary; for example, an id seen
        // twice prints as " + [#2] id". The summary follows HashMap order, not list order.
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (EWSCalendarEvent ev : events) {
            int cnt = 0;
            if (map.containsKey(ev.getId())) {
                cnt = map.get(ev.getId());
            }
            map.put(ev.getId(), cnt+1);
            System.out.println("+ " + ev.getId());
            System.out.println("  - " + ev.getSubject());
            System.out.println("  - " + ev.getLocation());
            System.out.println("  - " + ev.getBody());
            System.out.println("  - " + ev.getStart());
            System.out.println("  - " + ev.getEnd());
        }
        
        System.out.println();
        System.out.println("Summary:");
        Set<String> keys = map.keySet();
        for (String key : keys) {
            System.out.println(" + [#" + map.get(key) + "] " + key);
        }
    }

    /**
     * Returns the id of the first folder whose display name equals folderName exactly
     * (case-sensitive). It returns null both when the folder list could not be fetched and when no
     * name matches, so callers cannot tell these cases apart.
     */
    public static String get_folder_id(ExchangeService ews, String folderName) {
        List<EWSCalendarFolder> l = get_all_folders(ews);
        // folder list could not be fetched
        if (l == null) {
            return null;
        }
        for (EWSCalendarFolder f : l) {
            if (f.getDisplayName().equals(folderName)) {
                return f.getId();
            }
        }
        return null;
    }

    /**
     * Sends the FindFolder request without impersonation, because the one-argument SOAPRequest
     * leaves the email address null. Only an IOException is caught; it is logged and turned into a
     * null result. Any other failure from makeRequest reaches the caller.
     */
    public static List<EWSCalendarFolder> get_all_folders(ExchangeService ews) {
        EWSResponse resp;
        SOAPRequest soap = new SOAPRequest(get_findfolder_request(FolderType.Calendar));
        try {
            resp = ews.makeRequest(soap);
            m_logger.debug("resp.err.string: " + resp.getErrorString());
            m_logger.debug("resp.folderlist: #" + resp.getItems().size());
        }
        catch (IOException e) {
            m_logger.error(e);
            e.printStackTrace();
            m_logger.debug("get-all-folders: returned null");
            return null;
        }
        List<EWSCalendarFolder> ret = new ArrayList<EWSCalendarFolder>();
        // Every returned item is cast to EWSCalendarFolder; an item of any other type throws
        // ClassCastException here.
        for (EWSItemBase base : resp.getItems()) {
            EWSCalendarFolder cf = (EWSCalendarFolder)base;
            ret.add(cf);

            m_logger.debug("         folder: " + cf.getDisplayName());
        }
        return ret;
    }

    /**
     * Builds a FindItem request over the calendar of the given mailbox that returns ids with start
     * and end times only. The full event data is then fetched per item with the GetItem builder.
     */
    public static String get_find_items_SP1_request(String mailbox, boolean useCalenderView, EWSUTCTime start, EWSUTCTime end, boolean fullEnvelope) {
        StringBuilder builder = new StringBuilder();

        // With fullEnvelope the output declares the m, t, xsi and soap prefixes and the SP1
        // version header. Without it, only the m:FindItem element is returned, and whatever wraps
        // it must declare both m and t.
        if (fullEnvelope) {
            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            builder.append(
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"" + 
                                       " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            builder.append("<soap:Header>");
            builder.append("<t:RequestServerVersion Version=\"Exchange2007_SP1\" />");
            builder.append("</soap:Header>");
            builder.append("<soap:Body>");
        }
        builder.append("<m:FindItem Traversal=\"Shallow\">");
        builder.append("<m:ItemShape>");
        builder.append("<t:BaseShape>IdOnly</t:BaseShape>");
        builder.append("<t:AdditionalProperties>");
        builder.append("<t:FieldURI FieldURI=\"calendar:Start\" />");
        builder.append("<t:FieldURI FieldURI=\"calendar:End\" />");
        builder.append("</t:AdditionalProperties>");
        builder.append("</m:ItemShape>");
        
        // CalendarView is used only when requested and when both bounds are given. If either bound
        // is null, the code falls back to the paged view below with no date restriction, so all
        // items are listed.
        if (useCalenderView && start != null && end != null) {
            builder.append("<m:CalendarView StartDate=\"" + start.toString() + "\" EndDate=\"" + end.toString() + "\" />");
        }
        else {
            // The paged view starts at offset 0. When both bounds exist, the restriction keeps
            // items whose start lies in the half-open interval [start, end): an item starting
            // exactly at end is excluded.
            builder.append("<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\" />");
            if (start != null && end != null) {
                builder.append("<m:Restriction>");
                builder.append("<t:And>");
                builder.append("<t:IsGreaterThanOrEqualTo>");
                builder.append("<t:FieldURI FieldURI=\"calendar:Start\" />");
                builder.append("<t:FieldURIOrConstant>");
                builder.append("<t:Constant Value=\"" + start.toString() + "\" />");
                builder.append("</t:FieldURIOrConstant>");
                builder.append("</t:IsGreaterThanOrEqualTo>");
                builder.append("<t:IsLessThan>");
                builder.append("<t:FieldURI FieldURI=\"calendar:Start\" />");
                builder.append("<t:FieldURIOrConstant>");
                builder.append("<t:Constant Value=\"" + end.toString() + "\" />");
                builder.append("</t:FieldURIOrConstant>");
                builder.append("</t:IsLessThan>");
                builder.append("</t:And>");
                builder.append("</m:Restriction>");
            }
            // Sorts by start time ascending. This element is only added on the paged path, because
            // CalendarView returns expanded occurrences without a sort order.
            builder.append("<m:SortOrder>");
            builder.append("  <t:FieldOrder Order=\"Ascending\">");
            builder.append("    <t:FieldURI FieldURI=\"calendar:Start\" />");
            builder.append("  </t:FieldOrder>");
            builder.append("</m:SortOrder>");
        }
        
        // The mailbox address inside DistinguishedFolderId makes the search target that mailbox's
        // calendar instead of the caller's own.
        builder.append("<m:ParentFolderIds>");
        builder.append("  <t:DistinguishedFolderId Id=\"calendar\">");
        builder.append("    <t:Mailbox>");
        builder.append("      <t:EmailAddress>" + mailbox + "</t:EmailAddress>");
        builder.append("    </t:Mailbox>");
        builder.append("  </t:DistinguishedFolderId>");
        builder.append("</m:ParentFolderIds>");
        builder.append("</m:FindItem>");

        if (fullEnvelope) {
            builder.append("</soap:Body>");
            builder.append("</soap:Envelope>");
        }
        return builder.toString();
    }
    
    /**
     * Builds a GetItem request for one item that returns the fields create_event in MSEWSTask
     * reads, such as subject, location, body, start, end, organizer and reminder minutes. The
     * envelope handling matches the FindItem builder.
     */
    public static String get_getitem_SP1_request(String itemId, String changeKey, boolean fullEnvelope) {
        StringBuilder builder = new StringBuilder();

        if (fullEnvelope) {
            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            builder.append(
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"" + 
                                       " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        }
        
        if (fullEnvelope) {
            builder.append("<soap:Header>");
            builder.append("<t:RequestServerVersion Version=\"Exchange2007_SP1\" />");
            builder.append("</soap:Header>");
            builder.append("<soap:Body>");
        }
        builder.append("<m:GetItem>");
        builder.append("<m:ItemShape>");
        builder.append("<t:BaseShape>IdOnly</t:BaseShape>");
        builder.append("<t:AdditionalProperties>\n");
        builder.append("<t:FieldURI FieldURI=\"item:Subject\" />");
        builder.append("<t:FieldURI FieldURI=\"calendar:Location\" />");
        builder.append("<t:FieldURI FieldURI=\"item:Body\" />");
        builder.append("<t:FieldURI FieldURI=\"calendar:Start\" />");
        builder.append("<t:FieldURI FieldURI=\"calendar:End\" />");
        builder.append("<t:FieldURI FieldURI=\"calendar:Organizer\" />");
        builder.append("<t:FieldURI FieldURI=\"item:Sensitivity\" />");
        builder.append("<t:FieldURI FieldURI=\"item:ReminderMinutesBeforeStart\" />");
        builder.append("<t:FieldURI FieldURI=\"calendar:LegacyFreeBusyStatus\" />");
        builder.append("</t:AdditionalProperties>\n");
        builder.append("</m:ItemShape>");

        builder.append("<m:ItemIds>");
        // The id and change key are inserted verbatim; the change key identifies the item version
        // being requested.
        builder.append("<t:ItemId Id=\"" + itemId + "\" ChangeKey=\"" + changeKey + "\" />");
        builder.append("</m:ItemIds>");

        builder.append("</m:GetItem>");
        if (fullEnvelope) {
            builder.append("</soap:Body>");
            builder.append("</soap:Envelope>");
        }
        
        return builder.toString();
    }
}
