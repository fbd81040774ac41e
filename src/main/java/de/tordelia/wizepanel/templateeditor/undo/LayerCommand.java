/*
 * Records a change to the stacking order of a template's elements. It stores the layer map from
 * before the change and the map the template reports when the command is built. Undo and redo each
 * put a whole map back into the template.
 */
package de.tordelia.wizepanel.templateeditor.undo;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

import java.util.HashMap;

public class LayerCommand extends UndoCommand {
	private Template m_tpl;
	private HashMap<Integer,TemplateElement> old_values;
	private HashMap<Integer,TemplateElement> new_values;
	
	/**
	 * Build this only after the reordering is applied, since the new state is read from the
	 * template here. The first value of old_layers becomes the command's element, and an empty map
	 * makes next() throw NoSuchElementException.
	 */
	public LayerCommand(Template tpl, HashMap<Integer,TemplateElement> old_layers) {
		super(old_layers.values().iterator().next());
		System.out.println("LAYER:"+m_elem);
		m_tpl=tpl;
		new_values = new HashMap<Integer,TemplateElement>();
		old_values=old_layers;
		new_values=m_tpl.getLayers();		
	}
	
	protected void undoCommand() { m_tpl.setLayers(old_values); }
	protected void redoCommand() { m_tpl.setLayers(new_values); }

	protected String description() {
		if (m_elem == null )
				return "NULL";
		return WPApp.tr("undo.layer",new String[] { Integer.toString(old_values.size()),Integer.toString(-1) });
	}


	protected boolean canSingleMerge(UndoCommand other) { return false; }
	protected void doSingleMerge(UndoCommand other) {}
}
