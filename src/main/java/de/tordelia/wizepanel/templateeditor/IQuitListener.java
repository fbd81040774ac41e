/*
 * Callback interface whose implementers get a single call with no arguments.
 */
package de.tordelia.wizepanel.templateeditor;

public interface IQuitListener {
	public void called();
}
