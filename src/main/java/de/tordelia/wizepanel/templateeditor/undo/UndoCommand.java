/*
 * Base of all undoable edits. Each command acts on one element and may hold child commands keyed
 * by element, forming a composite that is undone and redone as one step. mergeWith first tries to
 * fold the other command directly into this one, and otherwise tries to merge the two composites
 * child by child.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

import java.util.Collection;
import java.util.HashMap;

public abstract class UndoCommand {
	protected TemplateElement m_elem;
	
	/**
	 * Holds at most one child per element, so adding a second child for the same element replaces
	 * the first. It stays null until addChild is first called.
	 */
	private HashMap<TemplateElement,UndoCommand> _children=null;
	
	public UndoCommand(TemplateElement elem) { 
		m_elem=elem;
	}

	public TemplateElement getElement() { return m_elem; }
	
	/**
	 * Returns true if other was absorbed. A composite merge needs both sides to hold children for
	 * the same set of elements, with each pair allowing a single merge. For example, a group drag
	 * of two elements merges with the next group drag of the same two elements on the same
	 * handles.
	 */
	public final boolean mergeWith(UndoCommand other) {
		if (canSingleMerge(other)) {
			doSingleMerge(other);
			return true;
		}
		// other.children() returns null for a command with no children, and canCompositeMerge
		// returns false in that case.
		if (canCompositeMerge(other.children())) {
			for (UndoCommand child: other.children()) {
				_children.get(child.getElement()).mergeWith(child);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The command's own action runs first, then the children in HashMap iteration order, which is
	 * the same order for undo and redo.
	 */
	public final void undo() {
		if (m_elem!=null) {
			undoCommand();
		}
		
		if (_children!=null) {
			for (UndoCommand child: _children.values())
				child.undo();
		}
	}
	
	public final void redo() {
		if (m_elem!=null) {
			redoCommand();
		}
		
		if (_children!=null) {
			for (UndoCommand child: _children.values())
				child.redo();
		}
	}

	protected abstract void undoCommand();
	protected abstract void redoCommand();
	
	protected abstract String description();
	
	public String toString() {
		String s="";

		if (m_elem==null) {
			s+="FIXME:COMPOSITE ";
		} else {			
			s+=(WPApp.tr(m_elem.type())+":"+description());
		}
		
		if (_children!=null) {
			boolean first=true;
			s+="[";
			for (UndoCommand child: _children.values()) {
				if (!first)
					s+=",";
				s+=child.description();
				
				first = false;
			}
			s+="]";
		}
		
		return s;
	}
	
	public void addChild(UndoCommand child) {
		
		if (_children==null) 
			_children = new HashMap<TemplateElement,UndoCommand>();
		
		_children.put(child.getElement(),child);
	}
	
	// null when the command has no children
	public Collection<UndoCommand> children() {
		if (_children==null)
			return null;
		return _children.values();
	}
	
	/**
	 * Checking equal sizes and that every incoming element is present means both sides hold
	 * children for exactly the same elements.
	 */
	private boolean canCompositeMerge(Collection<UndoCommand> children) {
		if (_children==null || children==null || _children.size()!=children.size())
			return false;
		for (UndoCommand child: children) {
			if (!_children.containsKey(child.getElement()))
				return false;
			if (!_children.get(child.getElement()).canSingleMerge(child))
				return false;
		}
		return true;
	}
	
	protected abstract boolean canSingleMerge(UndoCommand other);
	protected abstract void doSingleMerge(UndoCommand other);
}
