package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;

/**
 * Stand-in helper, not part of the product: the JDK's HTTP server on 127.0.0.1 only, handing every
 * request body to answer(); the adapter stand-ins below build on it.
 */
public abstract class LocalHttpStandIn {

	private HttpServer server;

	/** An answer: HTTP status, content type and body. */
	protected static final class Reply {
		final int code;
		final String type;
		final String body;

		Reply(int code, String type, String body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	protected abstract Reply answer(HttpExchange ex, String body) throws Exception;

	/** Starts on 127.0.0.1:port (0 picks a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			Reply r;
			try (InputStream in = ex.getRequestBody()) {
				r = answer(ex, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				r = new Reply(500, "text/plain", e.toString());
			}
			byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", r.type + "; charset=utf-8");
			ex.sendResponseHeaders(r.code, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** For the mains: the data file is a JSON array. */
	protected static JSONArray load(String file) throws IOException {
		return new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	protected static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
