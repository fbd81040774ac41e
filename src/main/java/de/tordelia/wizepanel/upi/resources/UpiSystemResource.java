/*
 * Holds a system resource path fixed at construction, rejecting null or empty input with an
 * exception.
 */
package de.tordelia.wizepanel.upi.resources;

public class UpiSystemResource extends UpiResource {
	private final String resource_path;
	
	public UpiSystemResource(String path) throws Exception {
		// The null test comes first so isEmpty is never called on a null path.
		if (null == path || path.isEmpty())
			throw new Exception("Resource path null or empty.");
		resource_path = path;
	}
	
	@Override
	public String getPath() {
		return resource_path;
	}

}
