/*
 * Holds a router resource path fixed at construction; null and empty paths are stored as given.
 */
package de.tordelia.wizepanel.upi.resources;

public class UpiRouterResource extends UpiResource {
	private final String path;
	
	public UpiRouterResource(String resource_path) {
		path = resource_path;
	}
	
	@Override
	public String getPath() {
		return path;
	}
}
