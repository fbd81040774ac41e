// Stand-in for Restlet's FileRepresentation, written for this project (Restlet is not served by Maven
// Central). Hands the file's bytes on to the output stream (java.nio.file.Files).
package org.restlet.representation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.restlet.data.MediaType;

public class FileRepresentation extends Representation {
	private final File file;
	private boolean autoDeleting;

	public FileRepresentation(final File file, final MediaType mediaType) {
		super(mediaType);
		this.file = file;
	}

	@Override
	public void write(final OutputStream out) throws IOException {
		Files.copy(this.file.toPath(), out);
		if (this.autoDeleting) {
			this.file.delete();
		}
	}

	/** The file is deleted once it has been written out. */
	public void setAutoDeleting(final boolean autoDeleting) {
		this.autoDeleting = autoDeleting;
	}
}
