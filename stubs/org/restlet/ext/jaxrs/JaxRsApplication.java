// Stand-in for Restlet's JaxRsApplication, written for this project (Restlet is not served by Maven
// Central). Joins the added JAX-RS applications into one javax.ws.rs Application that the stand-in Server
// hands on to Jersey, plus a writer that lets resources return a Representation as the response body.
package org.restlet.ext.jaxrs;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.restlet.Context;
import org.restlet.representation.Representation;

public class JaxRsApplication extends Application {
	private final Set<Class<?>> classes = new HashSet<Class<?>>();
	private final Set<Object> singletons = new HashSet<Object>();

	public JaxRsApplication(final Context context) {
		this.singletons.add(new RepresentationWriter());
	}

	public void add(final Application application) {
		this.classes.addAll(application.getClasses());
		this.singletons.addAll(application.getSingletons());
	}

	@Override
	public Set<Class<?>> getClasses() {
		return this.classes;
	}

	@Override
	public Set<Object> getSingletons() {
		return this.singletons;
	}

	static class RepresentationWriter implements MessageBodyWriter<Representation> {
		@Override
		public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
				final javax.ws.rs.core.MediaType mediaType) {
			return Representation.class.isAssignableFrom(type);
		}

		@Override
		public void writeTo(final Representation rep, final Class<?> type, final Type genericType,
				final Annotation[] annotations, final javax.ws.rs.core.MediaType mediaType,
				final MultivaluedMap<String, Object> headers, final OutputStream out) throws IOException {
			if (rep.getMediaType() != null) {
				headers.putSingle(HttpHeaders.CONTENT_TYPE, rep.getMediaType().getName());
			}
			rep.write(out);
		}
	}
}
