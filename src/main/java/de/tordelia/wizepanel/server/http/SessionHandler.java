package de.tordelia.wizepanel.server.http;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.server.WPServerConstants;
import de.tordelia.wizepanel.core.users.UserData;
import de.tordelia.wizepanel.core.users.UserManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The client sessions: login/{uid}/{sha1 user}/{sha1 password}/{version}, action/{uid} with the
 * command line as body, logout/{uid}. Only a logged-in session reaches AdminCmdParser, and only
 * an ADMIN one with the commands in ADMIN_COMMANDS.
 */
@Path("/")
public class SessionHandler {
	private static final Logger m_logger = LogManager.getLogger(SessionHandler.class);

	private static final Map<String, UserData> sessions = new ConcurrentHashMap<String, UserData>();
	private static final Set<String> ADMIN_COMMANDS = Set.of("USERS_GET", "USERS_PUT", "SYSTEM_EXPORT", "SYSTEM_IMPORT");

	/**
	 * With a user, logs the session in and returns its group ("superGroup" for an admin, else the
	 * assigned groups). Without one, returns the group of the session already logged in.
	 */
	static String accept(String uid, String user_sha1, String password_sha1, String version) throws Exception {
		if (user_sha1 == null) {
			return session(uid).assignedGroup;
		}
		if (!WPServerConstants.VERSION.equals(version)) {
			throw new Exception("Wrong version: " + version + ", server speaks " + WPServerConstants.VERSION);
		}
		for (UserData u : UserManager.getManager().getUsers()) {
			if (WpUtils.sha1(u.name).equals(user_sha1) && WpUtils.sha1(u.password).equals(password_sha1)) {
				sessions.put(uid, u);
				return u.assignedGroup;
			}
		}
		throw new Exception("Wrong user or password");
	}

	static String getMainGroup(String uid) throws Exception {
		return session(uid).mainGroup;
	}

	private static UserData session(String uid) throws Exception {
		UserData u = sessions.get(uid);
		if (u == null) {
			throw new Exception("Not logged in");
		}
		return u;
	}

	@PUT
	@Path("login/{uid}/{user}/{password}/{version}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response login(@PathParam("uid") String uid, @PathParam("user") String user, @PathParam("password") String password, @PathParam("version") String version) {
		try {
			return Response.ok(accept(uid, user, password, version)).build();
		} catch (Exception e) {
			m_logger.warn("Login refused: {}", e.getMessage());
			return Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build();
		}
	}

	@PUT
	@Path("action/{uid}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response action(@PathParam("uid") String uid, String body) {
		final UserData u = sessions.get(uid);
		if (u == null) {
			return Response.status(Response.Status.UNAUTHORIZED).entity("Not logged in").build();
		}
		// The users (also inside a whole system export or import) are for an ADMIN only.
		if (u.role.internal && ADMIN_COMMANDS.contains(body.split(" ", 2)[0])) {
			return Response.status(Response.Status.FORBIDDEN).entity("Not allowed").build();
		}
		return Response.ok(new AdminCmdParser().exec(body)).build();
	}

	@PUT
	@Path("logout/{uid}")
	@Produces(MediaType.TEXT_PLAIN)
	public String logout(@PathParam("uid") String uid) {
		sessions.remove(uid);
		return "";
	}
}
