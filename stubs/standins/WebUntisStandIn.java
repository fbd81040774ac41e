package standins;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a WebUntis JSON-RPC 2.0 endpoint, not part of the product. authenticate checks the
 * user and password and opens a session; getRooms, getSchoolyears and getTimetable (lessons of one
 * room, given by id or name, between two yyyymmdd dates) answer from the data it holds, only within
 * that session (cookie JSESSIONID); logout ends it.
 * Run: java standins.WebUntisStandIn PORT DATA.json USER PASSWORD, DATA being [{"rooms": [{"id",
 * "name", "longname"}], "schoolyears": [{"id", "name", "startDate", "endDate"}], "lessons": [{"id",
 * "room" (room id), "date", "startTime", "endTime" (e.g. 745), "su"/"te"/"kl": [{"name",
 * "longname"}], ...}]}].
 */
public class WebUntisStandIn extends LocalHttpStandIn {

	public final JSONArray rooms = new JSONArray();
	public final JSONArray schoolyears = new JSONArray();
	public final JSONArray lessons = new JSONArray();
	private final Set<String> sessions = new HashSet<>();
	private final String user;
	private final String password;

	public WebUntisStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		WebUntisStandIn s = new WebUntisStandIn(args[2], args[3]);
		JSONObject data = load(args[1]).getJSONObject(0);
		s.rooms.putAll(data.getJSONArray("rooms"));
		s.schoolyears.putAll(data.getJSONArray("schoolyears"));
		s.lessons.putAll(data.getJSONArray("lessons"));
		System.out.println("WebUntis stand-in on http://127.0.0.1:" + s.start(Integer.parseInt(args[0])) + "/WebUntis/jsonrpc.do");
	}

	@Override
	protected synchronized Reply answer(HttpExchange ex, String body) {
		JSONObject req = new JSONObject(body);
		JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
		String method = req.getString("method");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String session = cookie == null ? "" : cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1");
		JSONObject params = req.optJSONObject("params");
		if (method.equals("authenticate")) {
			if (user.equals(params.optString("user")) && password.equals(params.optString("password"))) {
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				return json(reply.put("result", new JSONObject().put("sessionId", id).put("personType", 0).put("personId", 0)));
			}
			return json(reply.put("error", new JSONObject().put("code", -8504).put("message", "bad credentials")));
		}
		if (!sessions.contains(session)) {
			return json(reply.put("error", new JSONObject().put("code", -8520).put("message", "not authenticated")));
		}
		if (method.equals("logout")) {
			sessions.remove(session);
			return json(reply.put("result", JSONObject.NULL));
		} else if (method.equals("getRooms")) {
			return json(reply.put("result", rooms));
		} else if (method.equals("getSchoolyears")) {
			return json(reply.put("result", schoolyears));
		} else if (method.equals("getTimetable")) {
			JSONObject o = params.getJSONObject("options");
			JSONObject element = o.getJSONObject("element");
			int room = -1;
			for (int n = 0; n < rooms.length(); ++n) {
				JSONObject r = rooms.getJSONObject(n);
				if ("name".equals(element.optString("keyType")) ? r.getString("name").equals(element.getString("id")) : r.getInt("id") == element.getInt("id")) {
					room = r.getInt("id");
				}
			}
			JSONArray result = new JSONArray();
			for (int i = 0; i < lessons.length(); ++i) {
				JSONObject l = lessons.getJSONObject(i);
				if (l.getInt("room") == room && l.getInt("date") >= o.getInt("startDate") && l.getInt("date") <= o.getInt("endDate")) {
					JSONObject lesson = new JSONObject(l.toString());
					for (int n = 0; n < rooms.length(); ++n) {
						if (rooms.getJSONObject(n).getInt("id") == room) {
							lesson.put("ro", new JSONArray().put(rooms.getJSONObject(n)));
						}
					}
					result.put(lesson);
				}
			}
			return json(reply.put("result", result));
		}
		return json(reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found")));
	}

	private static Reply json(JSONObject o) {
		return new Reply(200, "application/json", o.toString());
	}
}
