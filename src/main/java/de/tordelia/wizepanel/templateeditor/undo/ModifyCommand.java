/*
 * Records a change to one attribute of an element. The new value is read from the element when the
 * command is built, so it must be created after the change is applied. Consecutive changes to the
 * same attribute of the same element merge into one undo step.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

public class ModifyCommand extends UndoCommand {
	private String m_attr_name;
	private String m_old_value;
	private String m_new_value;
	
	public ModifyCommand(TemplateElement elem, String attr_name, String old_value) {
		super(elem);
		m_attr_name=attr_name;
		m_old_value=old_value;
		m_new_value=elem.getAttribute(m_attr_name);
		
	}
	
	protected void undoCommand() {
		m_elem.setAttribute(m_attr_name, m_old_value);
	}
	protected void redoCommand() {
		m_elem.setAttribute(m_attr_name, m_new_value);
	}

	public String getAttributeName() { return m_attr_name; }
	public String getNewValue() { return m_new_value; }
	

	protected String description() {
		return m_elem.name()+": "+WPApp.tr("undo.modify",new String[] { m_elem.type(),m_attr_name,m_old_value });
	}


	protected boolean canSingleMerge(UndoCommand other) {
		if (m_elem!=other.getElement())
			return false;
		if (!(other instanceof ModifyCommand))
			return false;
		if (!(((ModifyCommand)other).getAttributeName()).equals(m_attr_name))
			return false;
		return true;
	}


	/**
	 * Keeps this command's old value and takes the later command's new value. For example, edits
	 * A→B and B→C merge so that undo restores A and redo sets C.
	 */
	protected void doSingleMerge(UndoCommand other) {
		m_new_value=((ModifyCommand)other).getNewValue();
	}
}
