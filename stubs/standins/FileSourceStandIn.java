package standins;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for a web source of the file adapters (CSV, iCalendar/Google calendar ICS, http-general
 * JSON), not part of the product: GET /NAME answers the current content of the file NAME in the
 * given directory, 404 for anything else. Run: java standins.FileSourceStandIn PORT DIR.
 */
public class FileSourceStandIn extends LocalHttpStandIn {

	private final Path dir;

	public FileSourceStandIn(String dir) {
		this.dir = Paths.get(dir).toAbsolutePath().normalize();
	}

	@Override
	protected Reply answer(HttpExchange ex, String body) throws Exception {
		Path f = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!f.startsWith(dir) || !Files.isRegularFile(f))
			return new Reply(404, "text/plain", "not found");
		String name = f.getFileName().toString();
		String type = name.endsWith(".ics") ? "text/calendar" : name.endsWith(".json") ? "application/json" : "text/plain";
		return new Reply(200, type, new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		System.out.println("File source stand-in on http://127.0.0.1:" + new FileSourceStandIn(args[1]).start(Integer.parseInt(args[0])) + "/");
	}
}
