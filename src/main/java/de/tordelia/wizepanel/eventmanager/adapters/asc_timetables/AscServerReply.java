package de.tordelia.wizepanel.eventmanager.adapters.asc_timetables;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The timetable an aSc TimeTables server publishes for some days: its rooms (id to name) and the
 * lessons held in them. The request is a JSON POST {"date": "yyyy-MM-dd", "days": n}.
 */
public class AscServerReply {

	/**
	 * One lesson in one room; start and end are local times of the lesson's day.
	 */
	public static class Lesson {
		public String id;
		public String room;
		public String subject;
		public Date start;
		public Date end;
		public List<String> teachers = new LinkedList<>();
		public List<String> classes = new LinkedList<>();
	}

	private final Map<String, String> rooms = new TreeMap<>();
	private final List<Lesson> lessons = new LinkedList<>();

	/**
	 * Reads the timetable of date and the following days; throws when the server cannot be read
	 * or its reply is no timetable.
	 */
	public void get(String url, Date date, int days) throws Exception {
		rooms.clear();
		lessons.clear();

		JSONObject request = new JSONObject();
		request.put("date", new SimpleDateFormat("yyyy-MM-dd").format(date));
		request.put("days", days);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Connection returned HTTP code: " + conn.getResponseCode() + " with message: " + conn.getResponseMessage());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				in.transferTo(body);
			}
			parse(new JSONObject(body.toString(StandardCharsets.UTF_8)));
		} finally {
			conn.disconnect();
		}
	}

	private void parse(JSONObject reply) throws Exception {
		JSONObject r = reply.getJSONObject("rooms");
		for (String id : r.keySet()) {
			rooms.put(id, r.getString(id));
		}
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		JSONArray cards = reply.getJSONArray("lessons");
		for (int i = 0; i < cards.length(); ++i) {
			JSONObject card = cards.getJSONObject(i);
			Lesson lesson = new Lesson();
			lesson.id = card.getString("id");
			lesson.room = card.getString("room");
			lesson.subject = card.optString("subject", "");
			lesson.start = time.parse(card.getString("date") + " " + card.getString("start"));
			lesson.end = time.parse(card.getString("date") + " " + card.getString("end"));
			JSONArray t = card.optJSONArray("teachers");
			for (int n = 0; t != null && n < t.length(); ++n) {
				lesson.teachers.add(t.getString(n));
			}
			JSONArray c = card.optJSONArray("classes");
			for (int n = 0; c != null && n < c.length(); ++n) {
				lesson.classes.add(c.getString(n));
			}
			lessons.add(lesson);
		}
	}

	public Map<String, String> rooms() {
		return rooms;
	}

	public List<Lesson> lessons() {
		return lessons;
	}
}
