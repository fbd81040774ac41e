/*
 * Records a size change. The old width and height are passed in and the new ones are read from the
 * element when the command is built, so it must be created after the new size is applied. Resizes
 * never merge.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

public class ResizeCommand extends UndoCommand {
	private int m_old_w,m_old_h;
	private int m_new_w,m_new_h;
	
	public ResizeCommand(TemplateElement elem,int old_w, int old_h) {
		super(elem);
		
		m_old_w=old_w;
		m_old_h=old_h;
		m_new_w=elem.getWidth();
		m_new_h=elem.getHeight();
		
	}
	
	protected void undoCommand() { m_elem.setSize(m_old_w,m_old_h); }
	protected void redoCommand() { m_elem.setSize(m_new_w,m_new_h); }

	protected String description() {
		return WPApp.tr("undo.resize",new String[] {m_elem.type(),Integer.toString(m_old_w),Integer.toString(m_old_h) });
	}


	protected boolean canSingleMerge(UndoCommand other) { return false; }
	protected void doSingleMerge(UndoCommand other) {}
}
