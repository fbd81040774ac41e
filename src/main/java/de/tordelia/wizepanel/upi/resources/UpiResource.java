/*
 * Base type for resources whose only exposed value is a path.
 */
package de.tordelia.wizepanel.upi.resources;

public abstract class UpiResource {
	public abstract String getPath();
}
