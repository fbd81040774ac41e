package de.tordelia.misc.treetable;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.RootProperty;
import de.tordelia.wizepanel.core.app.WPApp;

import javax.swing.event.TreeModelEvent;

/** TreeTableModel für die Anzeige der Eigenschaften.
  */
public class PropertiesModel 
	extends AbstractTreeTableModel
	implements TreeTableModel {

	/** Namen der Spalten.
	  */
	protected static String[]  cNames = { WPApp.tr("Property"), WPApp.tr("Value") };
	/** Typen der Spalten.
	  */
	protected static Class<?>[] cTypes = { TreeTableModel.class, AbstractAttribute.class };


	/** Ctor from TreeTableModel.
	  */
	public PropertiesModel() {
		// The root wraps a RootProperty. Its subtree is built from RootProperty.getChildren at
		// construction, and addProperty appends further top-level nodes.
		super(new PropertyNode(null, new RootProperty()));
	}


	/** Holt Property *obj.
	  * @return Gibt die Property zurück die dem PropNode *obj entspricht.
	  */
	protected AbstractAttribute getProperty(Object obj){
		// Any object that is not a PropertyNode throws ClassCastException here. A null node yields
		// null.
		PropertyNode node = (PropertyNode) obj;
		if (node == null) return null;
		return node.getProperty();
	}

	/** Holt die Kindelemente von node.
	  */
	protected Object[] getChildren(Object node){
		PropertyNode nd = (PropertyNode) node;
		if (nd == null) return null;
		return nd.getChildren();
    }

	// --- TreeModel interface implementation ------------------------------

    /** Anzahl der Kind-Elemente für *node.
	  */
    public int getChildCount(Object node) {
		// A node that has no child list counts as having zero children. This also covers the root
		// after clear.
		Object [] children = getChildren(node);
		return (children == null) ? 0 : children.length;
    }

    /** Das row.te Kind von node.
	  * @param node
	  * @param row
	  */
    public Object getChild(Object node, int row) {
		Object[] res = getChildren(node);
		// A row outside the child range is logged to stderr and answered with null instead of an
		// exception.
		if (row < 0 || row >= res.length) {
			PropertyNode prop = (PropertyNode) node;
			System.err.println("PropertiesModel.getChild(node,row) ROW out of range");
			System.err.println("  |-- row:                 " + row);
			System.err.println("  |-- prop.name:           " + prop.getProperty().getName());
			System.err.println("  `-- prop.children.count: " + prop.getChildren().length);
			return null;
		}
		return res[row];
    }


	/** Prüfen ob Element node ein Blatt ist (d.h. Kind-Elemente haben == false).
	  */
    public boolean isLeaf(Object node) {
		// Properties are leaves. Group attributes, whose isProperty is false, are expandable.
		return getProperty(node).isProperty();
    }

    // --- TreeTableModel interface implementation --------------------------

	/** Anzahl der Spalten.
	  */
    public int getColumnCount() {
		return cNames.length;
    }

    /** Namen der Spalten.
	  */
    public String getColumnName(int column) {
		return cNames[column];
    }

    /** Datentyp der Spalten.
	  */
    public Class<?> getColumnClass(int column) {
		return cTypes[column];
    }

	/** Repräsentant für node holen.
	  * Aktuell wird bei jedem Node einfach die Info dahinter geholt.
	  * Die Angabe der Spalte wird nicht benötigt.
	  */
    public Object getValueAt(Object node, int column) {
		// The column is ignored, so both columns receive the same attribute object.
		return getProperty(node);
    }

	/** Setzen des Werts *aValue für Element node.
	  */
    public void setValueAt(String aValue, Object node, int column) {
		// The value is stored before the event fires, so listeners already read the new value.
		getProperty(node).setValue(aValue);

		/* Event für veränderte Daten schicken für das veränderte Element und dessen Eltern.
		*/
		PropertyNode sub    = (PropertyNode) node;
		PropertyNode parent = sub.getParent();
		Object[] parents  = new Object[] { parent };
		Object[] childs   = new Object[] { node };
		// The index comes from a name match, so the first sibling with the same name is reported.
		int[] indices     = new int[] { parent.getChildIndex(sub) };
		this.fireTreeNodesChanged( new TreeModelEvent(root, parents, indices, childs) );
    }
    
    
	/** Setze wert/value für ein Property oder einer Kategorie
	  * @param key
	  * @param value
	  */
    public void setValue(String key, String value) {
   		// getChild returns the node with that name at any depth, or null. Column -1 is accepted
   		// because setValueAt ignores the column.
   		PropertyNode node = root.getChild(key);
   		if (node == null) return;
   		setValueAt(value, node, -1);
   		System.err.println(" ... " + node);
	}
    
    public void addProperty(AbstractAttribute prop) {
   		PropertyNode node = new PropertyNode(root, prop);
   		root.addChild(node);
	
		/* Event für das eingefügte Element schicken.
		*/
		Object[] parents  = new Object[] { root };
		Object[] childs   = new Object[] { node };
		// The node was just appended at the end, so its index is count minus one. For example, the
		// fourth top-level property gets index 3.
		int[] indices     = new int[] { getChildCount(root) - 1};
		this.fireTreeNodesInserted( new TreeModelEvent(root, parents, indices, childs) );
	}

    /** Setze Wert/Values für alle Kind-Eigenschaften von prop.
	  */
    public void setProperty(AbstractAttribute prop) {
   		// Only groups already present in the tree are updated. Children whose values already match
   		// are skipped, so no change event fires for them.
   		PropertyNode root_node = root.getChild(prop.getName());
   		if (root_node == null) return;
   		AbstractAttribute[] children = prop.getChildren();
   		if (children == null) return;
   		
   		for (int i = 0; i < children.length; ++i) {
   			PropertyNode node = root_node.getChild(children[i].getName());
   			if (node == null) continue;
   			AbstractAttribute attr = (AbstractAttribute)getValueAt(node, 1);
   			if (!attr.getValue().equals( children[i].getValue() ))
   				setValueAt(children[i].getValue(), node, -1);
   		}
   	}
    
    
    
	/** Prüfen ob das Element *node veränderbar ist.
	  * @return Merkmal ob das Element node veränderbar ist.
	  */
    public boolean isCellEditable(Object node, int column) {
		// Column 0 reports editable for every node. The value column is editable only for
		// properties, never for groups.
		return column == 0 ? true : getProperty(node).isProperty();
    }
    
    
    /** Entferne alle Nodes aus dem Model und löse ein
      * TreeStructureChanged Event aus.
      */
    public void clear() {
    	// Afterwards the root has no child list and reports 0 children. The whole structure is
    	// announced as changed because every node is gone.
    	root.killAllChildren();
   		Object[] parents  = new Object[] { root };
    	this.fireTreeStructureChanged( new TreeModelEvent(root, parents) );
    }
}
