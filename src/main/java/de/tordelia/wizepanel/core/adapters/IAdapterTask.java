/*
 * Declares one operation, stopEverything, that every adapter task must implement.
 */
package de.tordelia.wizepanel.core.adapters;

public interface IAdapterTask {
	
	void stopEverything();

}
