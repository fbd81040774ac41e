package standins;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an aSc TimeTables server, not part of the product. A JSON POST {"date":
 * "yyyy-MM-dd", "days": n} gets the rooms it holds and those of its lessons dated from date to
 * date + n days. Run: java standins.AscStandIn PORT DATA.json, DATA being [{"rooms": {"id":
 * "name"}, "lessons": [{"id", "room", "date" (yyyy-MM-dd), "start", "end" (HH:mm), "subject",
 * "teachers": [], "classes": []}]}].
 */
public class AscStandIn extends LocalHttpStandIn {

	public final JSONObject rooms = new JSONObject();
	public final JSONArray lessons = new JSONArray();

	public static void main(String[] args) throws Exception {
		AscStandIn s = new AscStandIn();
		JSONObject data = load(args[1]).getJSONObject(0);
		for (String id : data.getJSONObject("rooms").keySet()) {
			s.rooms.put(id, data.getJSONObject("rooms").get(id));
		}
		s.lessons.putAll(data.getJSONArray("lessons"));
		System.out.println("aSc TimeTables stand-in on http://127.0.0.1:" + s.start(Integer.parseInt(args[0])) + "/timetable");
	}

	@Override
	protected Reply answer(HttpExchange ex, String body) {
		JSONObject req = new JSONObject(body);
		LocalDate from = LocalDate.parse(req.getString("date"));
		LocalDate to = from.plusDays(req.getInt("days"));
		JSONArray result = new JSONArray();
		for (int i = 0; i < lessons.length(); ++i) {
			LocalDate d = LocalDate.parse(lessons.getJSONObject(i).getString("date"));
			if (!d.isBefore(from) && !d.isAfter(to)) {
				result.put(lessons.getJSONObject(i));
			}
		}
		return new Reply(200, "application/json", new JSONObject().put("rooms", rooms).put("lessons", result).toString());
	}
}
