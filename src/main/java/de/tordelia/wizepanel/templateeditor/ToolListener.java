/*
 * Callback interface that receives a tool name as a string through toolChanged.
 */
package de.tordelia.wizepanel.templateeditor;

public interface ToolListener {
	public void toolChanged(String tool_name);
}
