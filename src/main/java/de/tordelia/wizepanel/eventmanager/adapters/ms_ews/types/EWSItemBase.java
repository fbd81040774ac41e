/*
 * Base for parsed EWS items: it keeps the item element name, the parent element suffix and the
 * child element names that a subclass accepts. isMe recognises the item node itself and isMine a
 * child name, while subclasses supply parsing, validation and copying.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class EWSItemBase {
	private final String parent_xml;
	private final String item_xml;
	private String[] mine_items;
	
	public EWSItemBase(final String parent_xml, final String item_xml, final String[] mine_items_xml) {
		this.parent_xml = parent_xml;
		this.item_xml = item_xml;
		this.mine_items = mine_items_xml;
	}
	
	public final boolean isMe(Node node) {
		// The element name must match exactly, but the parent only has to end with the suffix; for
		// example m:Items matches :Items.
		return this.item_xml.equals(node.getNodeName()) && node.getParentNode().getNodeName().endsWith(this.parent_xml);
	}
	
	public final boolean isMine(final String name) {
		// A null list claims no names, so the answer is false.
		if(mine_items != null) {
			for(String mine_name : mine_items) {
				if(mine_name.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public abstract boolean isValid();
	public abstract boolean doSwallow(Element element);
	public abstract EWSItemBase shallowCopy();
}
