// Stand-in for Restlet's Representation, written for this project (Restlet is not served by Maven
// Central). An entity with a media type; JaxRsApplication hands it on to Jersey as a response body.
package org.restlet.representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

public abstract class Representation {
	private final MediaType mediaType;

	protected Representation(final MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaType getMediaType() {
		return this.mediaType;
	}

	public abstract void write(OutputStream out) throws IOException;

	/** Writes the entity as UTF-8 text. */
	public void write(final Writer writer) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(bytes);
		writer.write(bytes.toString(StandardCharsets.UTF_8));
	}

	/** Nothing to release: the stand-in's entities hold no stream. */
	public void release() {
	}
}
