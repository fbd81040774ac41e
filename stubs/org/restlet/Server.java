// Stand-in for Restlet's HTTP Server connector, written for this project (Restlet is not served by Maven
// Central). Hands on to Jersey on the JDK HTTP server (JdkHttpServerFactory), bound to all interfaces of
// its port. The "maxThreads" parameter becomes a fixed thread pool; "maxTotalConnections" has no
// per-server setting in the JDK HTTP server and is not applied.
package org.restlet;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class Server {
	private final int port;
	private final Context context = new Context();
	private HttpServer http;
	private ExecutorService executor;

	Server(final int port) {
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}

	public Context getContext() {
		return this.context;
	}

	void start(final Application application) {
		this.http = JdkHttpServerFactory.createHttpServer(URI.create("http://0.0.0.0:" + this.port + "/"),
				ResourceConfig.forApplication(application), false);
		final String maxThreads = this.context.getParameters().get("maxThreads");
		if (maxThreads != null) {
			this.executor = Executors.newFixedThreadPool(Integer.parseInt(maxThreads));
			this.http.setExecutor(this.executor);
		}
		this.http.start();
	}

	void stop() {
		if (this.http != null) {
			this.http.stop(0);
			this.http = null;
		}
		if (this.executor != null) {
			this.executor.shutdown();
			this.executor = null;
		}
	}
}
