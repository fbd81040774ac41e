// Stand-in for Restlet's HTTP Client connector, written for this project (Restlet is not served by Maven
// Central). Hands each request on to java.net.HttpURLConnection; the response body is read as UTF-8 text.
// A failed connection gives status 1001 with the error as description, as no HTTP status exists then.
package org.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;

public class Client {
	public Client(final Protocol protocol) {
	}

	public Response handle(final Request request) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(request.uri).openConnection();
			con.setRequestMethod(request.method.name());
			if (request.entity != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", request.entity.getMediaType().getName());
				try (OutputStream out = con.getOutputStream()) {
					request.entity.write(out);
				}
			}
			final int code = con.getResponseCode();
			StringRepresentation entity = null;
			try (InputStream in = (code < 400) ? con.getInputStream() : con.getErrorStream()) {
				final byte[] body = (in == null) ? new byte[0] : in.readAllBytes();
				if (body.length > 0) {
					entity = new StringRepresentation(new String(body, StandardCharsets.UTF_8), null);
				}
			}
			return new Response(new Status(code, con.getResponseMessage()), entity);
		} catch (final IOException e) {
			return new Response(new Status(1001, e.toString()), null);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/** Nothing to stop: each request's connection is closed in handle. */
	public void stop() throws Exception {
	}
}
