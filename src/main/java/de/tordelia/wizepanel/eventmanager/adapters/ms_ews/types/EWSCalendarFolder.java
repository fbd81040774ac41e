/*
 * Holds one calendar folder's id and display name parsed from an EWS Folders response. The
 * no-argument constructor registers the parent suffix, the t:CalendarFolder element and its two
 * child names with the base class. doSwallow then copies the Id attribute or the display-name text
 * as elements arrive, and isValid requires both values.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types;

import org.w3c.dom.Element;

public class EWSCalendarFolder extends EWSItemBase {
	private static final String XML_PARENT_NODE							= ":Folders";
	private static final String XML_FOLDER_ITEM							= "t:CalendarFolder";
	private static final String XML_FOLDER_ID							= "t:FolderId";
	private static final String XML_DISPLAY_NAME						= "t:DisplayName";
	private static final String XML_ATTR_ID								= "Id";
	
	private String display_name;
	private String id;
	
	public EWSCalendarFolder() {
		super(XML_PARENT_NODE, XML_FOLDER_ITEM, new String[] {
				XML_FOLDER_ID, XML_DISPLAY_NAME
		});
	}
	public EWSCalendarFolder(final String id, final String display_name) {
		this();
		this.id = id;
		this.display_name = display_name;
	}
	
	public String getId() {
		return this.id;
	}
	public String getDisplayName() {
		return this.display_name;
	}
	@Override
	public boolean doSwallow(Element element) {
		// A t:FolderId without an Id attribute falls through to false and leaves id unchanged.
		if(element.getNodeName().equals(XML_FOLDER_ID)) {
			if(element.hasAttribute(XML_ATTR_ID)) {
				this.id = element.getAttribute(XML_ATTR_ID);
				return true;
			}
		}
		else if(element.getNodeName().equals(XML_DISPLAY_NAME)) {
			this.display_name = element.getTextContent();
			return true;
		}
		return false;
	}
	@Override
	public boolean isValid() {
		return this.id != null && this.display_name != null;
	}
	@Override
	public EWSItemBase shallowCopy() {
		// The copy is built through the two-argument constructor, so its base registration matches
		// a parsed instance.
		return new EWSCalendarFolder(this.id, this.display_name);
	}
	
	
}
