/*
 * Base for tree table models that holds the root node and the listener list. Subclasses supply
 * getChild and getChildCount, from which isLeaf and getIndexOfChild are derived. Subclasses call
 * the fire methods to send a TreeModelEvent to every registered listener, in the order the
 * listeners were added.
 */
package de.tordelia.misc.treetable;

import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeTableModel implements TreeTableModel
{
	protected PropertyNode			root;
	protected Vector<TreeModelListener>	listeners;

	public AbstractTreeTableModel(PropertyNode root)
	{
		listeners = new Vector<TreeModelListener>();
		this.root = root;
	}

	public Object getRoot()
	{
		return root;
	}

	public boolean isLeaf(Object node)
	{
		return getChildCount(node) == 0;
	}

	/**
	 * Edits made through a tree path are only logged here, not stored.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		System.out.println("AbstractTreeTableModel.valueForPathChanged()");
	}

	/**
	 * Compares with equals and returns -1 when no child matches; getChildCount is called again on
	 * each pass.
	 */
	public int getIndexOfChild(Object parent, Object child)
	{
		for (int i = 0; i < getChildCount(parent); i++)
		{
			if (getChild(parent, i).equals(child))
				return i;
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		// A listener added twice is notified twice, and one remove drops only one occurrence.
		listeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		listeners.remove(l);
	}

	protected void fireTreeNodesChanged(TreeModelEvent e)
	{
		for (TreeModelListener listener : listeners)
		{
			listener.treeNodesChanged(e);
		}
	}

	protected void fireTreeNodesInserted(TreeModelEvent e)
	{
		for (TreeModelListener listener : listeners)
		{
			listener.treeNodesInserted(e);
		}
	}

	protected void fireTreeNodesRemoved(TreeModelEvent e)
	{
		for (TreeModelListener listener : listeners)
		{
			listener.treeNodesRemoved(e);
		}
	}

	protected void fireTreeStructureChanged(TreeModelEvent e)
	{
		for (TreeModelListener listener : listeners)
		{
			listener.treeStructureChanged(e);
		}
	}

	public Class<?> getColumnClass(int column)
	{
		return Object.class;
	}
}
