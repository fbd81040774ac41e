/*
 * Serves two UPI endpoints. GET returns the firmware version string. PUT writes a base64 image
 * from the JSON body to a temporary PNG file, queues it for display on the full-screen app's
 * background screen, and replies with that screen's id.
 */
package de.tordelia.wizepanel.fullscreenserver.html;

import de.tordelia.wizepanel.fullscreenserver.gui.FullScreenServer;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.wizescreen.DispatcherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UPI calls a client makes on this port: the version check and a new image for the
 * background target, sent as base64 in a JSON object.
 */
@Path ("/")
public class HTTP {

	private static final String BACKGROUND = "background";

	@GET
	@Path ("system/version")
	@Produces (MediaType.TEXT_PLAIN)
	public String getVersion () {
		return DispatcherUtils.FIRMWARE_VERSION;
	}

	@PUT
	@Path ("target/{target}/contents/image")
	@Produces (MediaType.TEXT_PLAIN)
	public String putImage (@PathParam ("target") String target, String params) throws JSONException, IOException {

		// Any target other than "background" answers 404 before any file is created.
		if (!target.equals (BACKGROUND))
			throw new WebApplicationException (Response.Status.NOT_FOUND);

		// The id is read once on the request thread, so the reply and the queued showImage use the
		// same value.
		final int wpid = FullScreenServer.app.config ().getScreen ().background ();
		final File path = File.createTempFile ("image", ".png");
		// The file is deleted only when the JVM exits, so each PUT adds a file until then.
		path.deleteOnExit ();

		try (FileOutputStream fout = new FileOutputStream (path)) {
			// A body that is not JSON, or that lacks the RESPAR_TARGET_IMAGE key, throws
			// JSONException out of the method.
			fout.write (UpiUtils.base642data (new JSONObject (params).getString (UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString ())));
		}

		// The image is shown on the Swing event thread, and the reply is sent without waiting for
		// it to appear.
		SwingUtilities.invokeLater (new Runnable () {
			public void run () {
				FullScreenServer.app.showImage (path.getAbsolutePath (), wpid, true);
			}
		});

		return String.valueOf (wpid);
	}
}
