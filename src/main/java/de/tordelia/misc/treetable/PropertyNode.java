/*
 * Mirrors a tree of attributes as nodes: the constructor builds a child node for each entry of the
 * attribute's getChildren, recursively, and the child list stays null until the first addChild.
 */
package de.tordelia.misc.treetable;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.wizepanel.core.app.WPApp;

import java.util.LinkedList;

class PropertyNode {
	private PropertyNode parent;
	private AbstractAttribute prop;
	private LinkedList<PropertyNode> children;


	public PropertyNode(PropertyNode parent, AbstractAttribute prop) {
		this.parent = parent;
		this.prop   = prop;

		AbstractAttribute[] children = prop.getChildren();
		if   (children != null)
			 for (int i = 0; i < children.length; ++i)
			 	addChild( new PropertyNode(this, children[i]) );
   	}

	public String toString() {
		return WPApp.tr( prop.getName() );
	}

	public AbstractAttribute getProperty() {
		return prop;
	}
	
	public PropertyNode getParent() {
		return parent;
	}

	/** Holt die Kind-Elemente von node.
	  * @return Übergibt ein Objekt-Array aller Kindelemente oder null.
	  */
	protected Object[] getChildren() {
		if (children != null) return children.toArray();
		return null;
    }
    
    /**
     * Matches siblings by attribute name, not identity, so equal names resolve to the first; -1
     * when none matches.
     */
    public int getChildIndex(PropertyNode child) {
    	for (int i = 0; i < children.size(); ++i) {
    		if (children.get(i).getProperty().getName().equals( child.getProperty().getName() ))
    			return i;
    	}
    	return -1;
    }

    /**
     * Depth-first preorder search that tests this node first, so a name used at several levels
     * resolves to the shallowest, leftmost match.
     */
    public PropertyNode getChild(String key) {
		if (prop.getName().equals( key )) return this;
		if (children == null) return null;
		for (PropertyNode child : children) {
			PropertyNode found = child.getChild(key);
			if (found != null) return found;
		}

		return null;
    }

    public void addChild(PropertyNode child) {
    	if (children == null) children = new LinkedList<PropertyNode>();
		children.add(child);
	}

    /**
     * Resets the list to null, so getChildren again returns null.
     */
    public void killAllChildren() {
    	if (children != null) {
			children.clear();
			children = null;
		}
	}
}
