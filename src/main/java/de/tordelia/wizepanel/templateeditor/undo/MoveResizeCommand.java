/*
 * Records a drag of one mouse handle of an element. It keeps the handle, the position before the
 * drag, and the handle's position when the command is built, then applies either position through
 * the element's setHandle with the stored move-all flag. Successive drag steps on the same handle
 * of the same element merge into one entry.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.templates.MouseHandle;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementText;

public class MoveResizeCommand extends UndoCommand {
	private MouseHandle m_mouse_handle;
	
	private int m_old_x,m_old_y;
	private int m_new_x,m_new_y;
	
	private boolean _move_all;
	
	public MoveResizeCommand(TemplateElement elem,MouseHandle mouse_handle, int old_x, int old_y, boolean move_all) {
		super(elem);
		m_mouse_handle=mouse_handle;
		m_old_x=old_x;
		m_old_y=old_y;
		
		// A null element gets -1 coordinates; UndoCommand.undo and redo then skip this command's
		// own action.
		if (elem==null) {
			m_new_x=m_new_y=-1;	
		} else {
			m_new_x=m_mouse_handle.getX();
			m_new_y=m_mouse_handle.getY();	
		}
		_move_all=move_all;
	}
	
	/**
	 * With no element, undo and redo act only on children added through addChild.
	 */
	public MoveResizeCommand() {
		super(null);
	}
	
	protected void undoCommand() { m_elem.setHandle(m_mouse_handle,m_old_x,m_old_y,_move_all); }
	protected void redoCommand() { m_elem.setHandle(m_mouse_handle,m_new_x,m_new_y,_move_all); }

	public MouseHandle getMouseHandle() { return m_mouse_handle; } 
	public int getNewX() { return m_new_x; }
	public int getNewY() { return m_new_y; }
	
	protected String description() {
		if (m_elem==null)
			return "NULL";
		if (m_elem instanceof TemplateElementText)
			return (m_elem.toString());
		return "";
	}

	/**
	 * Keeps the original start position and takes the later end position. For example, drags
	 * (0,0)→(5,5) and (5,5)→(9,2) merge into (0,0)→(9,2).
	 */
	protected void doSingleMerge(UndoCommand other) {
		MoveResizeCommand o=((MoveResizeCommand)other);
		m_new_x=o.getNewX();
		m_new_y=o.getNewY();
	}

	/**
	 * The element and the handle are both compared by reference, so only drags of the very same
	 * handle object merge.
	 */
	protected boolean canSingleMerge(UndoCommand other) {
		if (m_elem==null || m_elem!=other.getElement())
			return false;
		if (!(other instanceof MoveResizeCommand))
			return false;
		if (((MoveResizeCommand)other).getMouseHandle()!=m_mouse_handle)
			return false;
		return true;
	}
}
