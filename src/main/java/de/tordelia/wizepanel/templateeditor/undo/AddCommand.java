/*
 * Records the insertion of an element into a template. Undo removes the element again and redo
 * re-adds it, both through the template's own add and remove calls. Add commands never merge, so
 * each insertion stays a separate undo step.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

public class AddCommand extends UndoCommand {
	private Template m_tpl;
	
	public AddCommand(Template tpl, TemplateElement elem) {
		super(elem);
		m_tpl=tpl;
	}
	
	protected void undoCommand() { m_tpl.removeElement(m_elem,false); }
	protected void redoCommand() { m_tpl.addElement(m_elem, false,true,true); }

	protected String description() {
		return WPApp.tr("undo.add",new String[] {m_elem.type()});
	}


	protected boolean canSingleMerge(UndoCommand other) { return false; }
	protected void doSingleMerge(UndoCommand other) {}
}
