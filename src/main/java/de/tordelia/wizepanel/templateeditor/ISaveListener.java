/*
 * Callback interface that receives one boolean, is_saved, when notified.
 */
package de.tordelia.wizepanel.templateeditor;

public interface ISaveListener {
	public void saved(boolean is_saved);
}
