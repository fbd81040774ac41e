/*
 * Adds table columns to the Swing TreeModel: each row is a tree node, and the column index selects
 * what a cell shows or edits for that node.
 */
package de.tordelia.misc.treetable;

import javax.swing.tree.TreeModel;

/** TreeTableModel interface definiert Modell für eine Property-Übersicht.
  */
interface TreeTableModel extends TreeModel {

    public int getColumnCount();

    public String getColumnName(int column);

    public Class<?> getColumnClass(int column);

    public Object getValueAt(Object node, int column);

    public boolean isCellEditable(Object node, int column);

    public void setValueAt(String aValue, Object node, int column);
}
