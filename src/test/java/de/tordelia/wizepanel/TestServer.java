package de.tordelia.wizepanel;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Test helper: the server program (WPServer --nogui) in its own JVM on a copy of home/ with a free port of 127.0.0.1. */
public class TestServer {

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Copies home/ (without its job store) to dir/home, with the server port and the job store moved there. */
	public static Path copyHome(Path dir, int port) throws Exception {
		Path home = dir.resolve("home");
		try (Stream<Path> s = Files.walk(Path.of("home"))) {
			for (Path p : (Iterable<Path>) s::iterator)
				if (!p.toString().contains("/db/"))
					Files.copy(p, home.resolve(Path.of("home").relativize(p).toString()));
		}
		Path props = home.resolve("conf/wpserver.properties"), cfg = home.resolve("conf/hibernate.cfg.xml");
		Files.writeString(props, Files.readString(props).replace("server_port=8182", "server_port=" + port));
		Files.writeString(cfg, Files.readString(cfg).replace("file:home/", "file:" + home + "/"));
		return home;
	}

	/** Starts WPServer --nogui in dir on that home, named relative to dir; its output goes to dir/server.log. */
	public static Process start(Path dir, Path home) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), de.tordelia.wizepanel.server.WPServer.class.getName(), "--nogui")
				.redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).directory(dir.toFile());
		pb.environment().put("WIZEPANEL_HOME", dir.relativize(home).toString());
		return pb.start();
	}
}
