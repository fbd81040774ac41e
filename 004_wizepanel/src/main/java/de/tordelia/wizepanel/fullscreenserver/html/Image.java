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

/**
 * Serves only img.png, a PNG snapshot of the current screen panel.
 */
@Path ("html/image/{file}")
public class Image {
	
	private static final String IMG = "img.png";

    @GET
    public Representation getFile (@PathParam ("file") String uri) throws JSONException {
    	
    	if (uri.equals (IMG)) {
	    	try {
				// The temp file is removed only when the JVM exits. Each request leaves one file
				// behind until then.
				File tmpFile = File.createTempFile("wpserver", "imiage");
				tmpFile.deleteOnExit();
				
				ImageIO.write(FullScreenServer.app.getRenderedImage(), "png", tmpFile);
				
				return new FileRepresentation(tmpFile, MediaType.IMAGE_PNG);
			} catch (IOException e) {/* exception is thrown below anyway */}
    	}
 	       
        // Any other name, or a failed write, ends in 404.
        throw new WebApplicationException (Response.Status.NOT_FOUND);
    }
}
