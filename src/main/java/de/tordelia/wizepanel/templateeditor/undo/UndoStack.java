/*
 * Keeps a linear undo history for one template: commands before m_head are applied and those from
 * m_head on can be redone. A push drops the redo tail and may merge into the last applied command.
 * Undo and redo move the head one step and select that command's element in the template.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.templates.Template;

import java.util.LinkedList;
import java.util.List;

public class UndoStack {
	private List<UndoCommand> m_stack;
	/**
	 * Index of the next command to redo. 0 means there is nothing to undo, and a value equal to
	 * the stack size means there is nothing to redo.
	 */
	private int m_head;
	private final Template tpl;
	private boolean enabled = true;
	
	public UndoStack(Template t) {
		m_stack = new LinkedList<UndoCommand>();
		m_head=0;
		tpl=t;
	}
	
	public void clear() {
		m_head=0;
		m_stack.clear();
	}
	
	public void setEnabled(boolean enable) { enabled=enable; }
	
	/**
	 * While the stack is disabled, pushes are dropped entirely, but undo and redo still work.
	 */
	public void push(UndoCommand cmd, boolean merge) {
		
		if (!enabled)
			return;
		
		// Example: with 5 commands and a head of 3 after two undos, a push removes entries 3 and
		// 4, so they can no longer be redone.
		if (m_head < m_stack.size()) {
			while (m_stack.size() != m_head) {
				m_stack.remove(m_head);
			}
		}			
		if (merge && 
				(m_stack.size()!=0)) {
			// After truncation the head equals the size, so head-1 is the latest applied command.
			if (m_stack.get(m_head-1).mergeWith(cmd))
				return; // Merged
		}
		
		m_stack.add(cmd);
		m_head=m_stack.size();
	}
	
	public boolean canUndo() {
		return m_head!=0;	
	}
			
	public void undo() {
		if (m_head==0)
			return;
		m_head--;
		UndoCommand cmd = m_stack.get(m_head);
		cmd.undo();
		tpl.selectElement(cmd.getElement());
	}
	
	public boolean canRedo() {
		return m_head<m_stack.size();
	}
	
	public void redo() {
		if (m_head<m_stack.size()) {
			UndoCommand cmd = m_stack.get(m_head);
			cmd.redo();
			tpl.selectElement(cmd.getElement());
			m_head++;
		}	
	}

	/**
	 * The arrow line is printed before the entry at the head, or after the last entry when
	 * everything is applied.
	 */
	public void print_undo_stack() {
		System.out.println("UNDO STACK [head:"+m_head+"]");
		System.out.println("=====================");
		for (int i=0;i<m_stack.size();i++) {
			if (i==m_head)
				System.out.println(" -> ");
			System.out.println("   + "+m_stack.get(i).toString());
		}
		if (m_head==m_stack.size())
			System.out.println(" -> ");
		System.out.println("=====================");
	}

}
