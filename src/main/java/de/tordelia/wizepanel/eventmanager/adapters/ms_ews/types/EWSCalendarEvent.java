/*
 * Holds one calendar item read from an EWS XML response, filled field by field as a parser hands
 * it child elements. The no-argument constructor registers the parent node suffix, the item
 * element name and the accepted child element names with the base class, whose isMe and isMine let
 * a caller pick out the nodes that belong here before passing each one to doSwallow. isValid then
 * requires only an id and a subject. shallowCopy builds a new instance through the full
 * constructor with the same field values. Equality and hashing use only the id and the change key.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types;

import java.util.Date;
import java.util.Objects;

import org.w3c.dom.Element;

public class EWSCalendarEvent extends EWSItemBase {

	/**
	 * Compared with endsWith in isMe, so any namespace prefix before the colon is accepted, for
	 * example m:Items.
	 */
	private static final String XML_PARENT_NODE							= ":Items";
	private static final String XML_CALENDAR_ITEM 						= "t:CalendarItem";
	private static final String XML_ITEM_ID 							= "t:ItemId";
	private static final String XML_PARENT_FOLDER_ID 					= "t:ParentFolderId";
	private static final String XML_SUBJECT 							= "t:Subject";
	private static final String XML_LOCATION 							= "t:Location";
	private static final String XML_BODY 								= "t:Body";
	private static final String XML_START 								= "t:Start";
	private static final String XML_END 								= "t:End";
	private static final String XML_REMINDER_MINUTES_BEFORE_START 		= "t:ReminderMinutesBeforeStart";
	private static final String XML_SENSITIVITY 						= "t:Sensitivity";
	private static final String XML_FREE_BUSY_STATUS					= "t:LegacyFreeBusyStatus";
	private static final String XML_ORGANIZER_NAME						= "t:Name";
	private static final String XML_ORGANIZER_MAIL						= "t:EmailAddress";
	
	/**
	 * Attribute names read from t:ItemId; Id is also read from t:ParentFolderId.
	 */
	private static final String XML_ATTR_ID								= "Id";
	private static final String XML_ATTR_CHANGEKEY						= "ChangeKey";
	
	/* MANDATORY VALUES */
	private String id;
	private String change_key;
	private String parent_folder_id;
	private String subject;
	private String location;
	private String body;
	private EWSUTCTime start;
	private EWSUTCTime end;
	/**
	 * Stays 0 when no t:ReminderMinutesBeforeStart element is swallowed.
	 */
	private int reminder_minutes_before_start;
	
	/* OPTIONAL VALUE */
	private boolean is_private						= false;
	private boolean is_preliminary					= false;
	private String organizer_name					= "";
	private String organizer_mail					= "";
	
	/**
	 * Only registers element names with the base class; string and time fields stay null until
	 * doSwallow fills them.
	 */
	public EWSCalendarEvent() {
		super(XML_PARENT_NODE, XML_CALENDAR_ITEM, new String[] {
				XML_ITEM_ID, XML_PARENT_FOLDER_ID, XML_SUBJECT, XML_LOCATION,
				XML_BODY, XML_START, XML_END, XML_REMINDER_MINUTES_BEFORE_START,
				XML_ORGANIZER_NAME, XML_ORGANIZER_MAIL, XML_SENSITIVITY,
				XML_FREE_BUSY_STATUS
				});
	}
	/**
	 * Calls this() first so the base class gets the same element names as a parsed instance; every
	 * value is stored as given, without checks.
	 */
	public EWSCalendarEvent(final String id, final String change_key,
			final String parent_folder_id, final String subject,
			final String location, final String body, final EWSUTCTime start,
			final EWSUTCTime end, final int reminder_minutes_before_start,
			final String organizer_name, final String organizer_mail,
			final boolean is_private, final boolean is_preliminary) {
		this();
		
		this.id 								= id;
		this.change_key 						= change_key;
		this.parent_folder_id 					= parent_folder_id;
		this.subject 							= subject;
		this.location 							= location;
		this.body 								= body;
		this.start 								= start;
		this.end 								= end;
		this.reminder_minutes_before_start 		= reminder_minutes_before_start;
		this.organizer_name 					= organizer_name;
		this.organizer_mail 					= organizer_mail;
		this.is_private							= is_private;
		this.is_preliminary						= is_preliminary;
	}
	public String getId() {
		return id;
	}
	public String getChangeKey() {
		return change_key;
	}
	public String getParentFolderId() {
		return parent_folder_id;
	}
	public String getSubject() {
		return subject;
	}
	public String getLocation() {
		return location;
	}
	public String getBody() {
		return body;
	}
	/**
	 * start must have been set by a swallowed t:Start or by the constructor, otherwise calling
	 * toJavaTime throws NullPointerException; the same holds for getEnd.
	 */
	public Date getStart() {
		return this.start.toJavaTime();
	}
	public Date getEnd() {
		return this.end.toJavaTime();
	}
	public int getReminderMinutesBeforeStart() {
		return reminder_minutes_before_start;
	}
	public String getOrganizerName() {
		return organizer_name;
	}
	public String getOrganizerMail() {
		return organizer_mail;
	}
	public boolean isPrivate() {
		return this.is_private;
	}
	public boolean isPreliminary() {
		return this.is_preliminary;
	}
	@Override
	public boolean isValid() {
		return this.id != null && this.subject != null;
	}
	@Override
	public boolean doSwallow(Element element) {
		if(!element.getParentNode().getNodeName().equals(XML_PARENT_NODE)) { }
		
		// Counts as consumed even if neither attribute is present, leaving id and change_key
		// unchanged.
		if(element.getNodeName().equals(XML_ITEM_ID)) {
			if(element.hasAttribute(XML_ATTR_ID)) {
				this.id = element.getAttribute(XML_ATTR_ID);
			}
			if(element.hasAttribute(XML_ATTR_CHANGEKEY)) {
				this.change_key = element.getAttribute(XML_ATTR_CHANGEKEY);
			}
			return true;
		}
		else if(element.getNodeName().equals(XML_PARENT_FOLDER_ID)) {
			if(element.hasAttribute(XML_ATTR_ID)) {
				this.parent_folder_id = element.getAttribute(XML_ATTR_ID);
				return true;
			}
		}
		else if(element.getNodeName().equals(XML_SUBJECT)) {
			this.subject = element.getTextContent();
			return true;
		}
		else if(element.getNodeName().equals(XML_SENSITIVITY)) {
			// Any text other than exactly Normal, such as Private or Personal, marks the event
			// private.
			this.is_private = element.getTextContent().equals("Normal") ? false : true;
			return true;
		}
		else if(element.getNodeName().equals(XML_FREE_BUSY_STATUS)) {
			// Only the exact text Tentative sets preliminary; Busy, Free and other values set it
			// to false.
			this.is_preliminary = element.getTextContent().equals("Tentative");
			return true;
		}
		else if(element.getNodeName().equals(XML_LOCATION)) {
			this.location = element.getTextContent();
			return true;
		}
		else if(element.getNodeName().equals(XML_BODY)) {
			this.body = element.getTextContent();
			return true;
		}
		else if(element.getNodeName().equals(XML_START)) {
			// The raw element text goes to EWSUTCTime; getStart and getEnd turn it into a Date
			// through toJavaTime.
			this.start = new EWSUTCTime(element.getTextContent());
			return true;
		}
		else if(element.getNodeName().equals(XML_END)) {
			this.end = new EWSUTCTime(element.getTextContent());
			return true;
		}
		else if(element.getNodeName().equals(XML_REMINDER_MINUTES_BEFORE_START)) {
			// Integer.parseInt throws NumberFormatException on empty or non-integer text; 15
			// parses, 15.5 does not.
			this.reminder_minutes_before_start = Integer.parseInt(element.getTextContent());
			return true;
		}
		else if(element.getNodeName().equals(XML_ORGANIZER_NAME)) {
			this.organizer_name = element.getTextContent();
			return true;
		}
		else if(element.getNodeName().equals(XML_ORGANIZER_MAIL)) {
			this.organizer_mail = element.getTextContent();
			return true;
		}
		
		return false;
	}
	@Override
	public EWSItemBase shallowCopy() {
		// The new instance receives the same EWSUTCTime references, so both copies share their
		// start and end objects.
		return new EWSCalendarEvent(this.id, this.change_key, this.parent_folder_id, this.subject, this.location, this.body, this.start, this.end, this.reminder_minutes_before_start, this.organizer_name, this.organizer_mail, this.is_private, this.is_preliminary);
	}
	public String toICS() {
		return "";
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof EWSCalendarEvent) {
			final EWSCalendarEvent other_event = (EWSCalendarEvent) other;
			return Objects.equals(other_event.getId(), this.id) && Objects.equals(other_event.getChangeKey(), this.change_key);
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal events get equal hashes.
		return Objects.hash(this.id, this.change_key);
	}
}
