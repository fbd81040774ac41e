// Stand-in for Restlet's StringRepresentation, written for this project (Restlet is not served by Maven
// Central). A text entity, written as UTF-8: the body of a stand-in Request or Response.
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation {
	private final String text;

	public StringRepresentation(final String text, final MediaType mediaType) {
		super(mediaType);
		this.text = text;
	}

	@Override
	public void write(final OutputStream out) throws IOException {
		out.write(this.text.getBytes(StandardCharsets.UTF_8));
	}
}
