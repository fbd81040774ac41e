/*
 * Serves a PNG snapshot of the running screen over REST. A GET for html/image/img.png renders the
 * window through FullScreenServer.app into a temp file and returns it as a file representation
 * that deletes itself after sending. Any other name, or a failure to create or write the file,
 * answers 404.
 */
package de.tordelia.wizepanel.fullscreenserver.html;

import de.tordelia.wizepanel.fullscreenserver.gui.FullScreenServer;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;

@Path ("html/image/{file}")
public class Image {
	
	private static final String IMG = "img.png";

    @GET
    public Representation getFile (@PathParam ("file") String uri) throws JSONException {
    	
    	// The match is exact and case-sensitive; any other name goes straight to the 404.
    	if (uri.equals (IMG)) {
	    	try {
				// The temp file is removed once the representation is released after sending,
				// or at once if writing the image fails.
				File tmpFile = File.createTempFile("wpserver", "imiage");
				
				boolean written = false;
				try {
					// Needs FullScreenServer.app to be set, so a request that arrives before the
					// window is constructed cannot render.
					ImageIO.write(FullScreenServer.app.getRenderedImage(), "png", tmpFile);
					written = true;
				} finally {
					if (!written) {
						tmpFile.delete();
					}
				}
				
				FileRepresentation rep = new FileRepresentation(tmpFile, MediaType.IMAGE_PNG);
				rep.setAutoDeleting(true);
				return rep;
			} catch (IOException e) {/* exception is thrown below anyway */}
    	}
 	       
        throw new WebApplicationException (Response.Status.NOT_FOUND);
    }
}
