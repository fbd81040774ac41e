/*
 * Records the removal of an element from a template, the mirror of the add command: undo re-adds
 * the element and redo removes it. It never merges with other commands, so each deletion is its
 * own undo step, described by the element type.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

public class DeleteCommand extends UndoCommand {
	Template m_tpl;
	
	public DeleteCommand(Template tpl, TemplateElement elem) { 
		super(elem); 
		m_tpl=tpl;
	}
	
	protected void undoCommand() { m_tpl.addElement(m_elem, false,true,true); }
	protected void redoCommand() { m_tpl.removeElement(m_elem,false); }

	protected String description() {
		return WPApp.tr("undo.delete",new String[] {m_elem.type()});
	}

	protected boolean canSingleMerge(UndoCommand other) { return false; }
	protected void doSingleMerge(UndoCommand other) {}
}
