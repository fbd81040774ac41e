package de.tordelia.wizepanel.eventmanager.adapters.asc_timetables;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
 * The timetable an aSc TimeTables export serves for some days: GET url?date=yyyy-MM-dd&days=n
 * answers JSON {"rooms": {id: name}, "lessons": [{"room", "start", "end", "subject", "teacher",
 * "classes"}]} with times as "yyyy-MM-dd HH:mm".
 */
public class AscServerReply {
	public static class Lesson {
		public String room;
		public Date start;
		public Date end;
		public String subject;
		public String teacher;
		public String classes;
	}

	private final Map<String, String> rooms = new TreeMap<>();
	private final List<Lesson> lessons = new LinkedList<>();

	/**
	 * Reads the rooms and lessons of date and the days after it.
	 */
	public void get(String url, Date date, int days) throws Exception {
		String query = (url.contains("?") ? "&" : "?") + "date=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd").format(date), "UTF-8") + "&days=" + days;
		HttpURLConnection con = (HttpURLConnection) new URL(url + query).openConnection();
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
		JSONObject json;
		try (InputStream in = con.getInputStream()) {
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		rooms.clear();
		lessons.clear();
		JSONObject r = json.optJSONObject("rooms");
		if (r != null)
			for (String id : r.keySet())
				rooms.put(id, r.getString(id));
		JSONArray l = json.optJSONArray("lessons");
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int i = 0; l != null && i < l.length(); i++) {
			JSONObject o = l.getJSONObject(i);
			Lesson lesson = new Lesson();
			lesson.room = o.getString("room");
			lesson.start = fmt.parse(o.getString("start"));
			lesson.end = fmt.parse(o.getString("end"));
			lesson.subject = o.optString("subject");
			lesson.teacher = o.optString("teacher");
			lesson.classes = o.optString("classes");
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
