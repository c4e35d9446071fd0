/*
 * Stand-in for the app's zone backend (http://backend.zonemap.example) and for the connectivity
 * probe (http://www.google.com), which can't be had here. stubs/hosts points both names at this
 * machine; this server answers them on port 80 from the data in stubs/zones.json and the pictures
 * in stubs/images. Zones added through it live in memory for the server's life.
 * Standalone: java stubs/host/com/app/streetparking/stubs/ZoneServer.java (from the project root).
 */
package com.app.streetparking.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZoneServer {
	static final String BASE = "http://backend.zonemap.example";
	static final Path DATA = Paths.get("stubs");
	static final double RADIUS_METRES = 3000;

	public static final List<Map<String, Object>> zones = new CopyOnWriteArrayList<Map<String, Object>>();
	public static final Map<String, byte[]> addedImages = new ConcurrentHashMap<String, byte[]>();
	static final Map<Integer, Map<String, Object>> types = new HashMap<Integer, Map<String, Object>>();
	static final Map<Integer, Map<String, Object>> times = new HashMap<Integer, Map<String, Object>>();
	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Zone backend stand-in listening on port 80");
	}

	/** Starts the server unless it runs already. */
	@SuppressWarnings("unchecked")
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		Map<String, Object> data = (Map<String, Object>) parse(new String(Files.readAllBytes(DATA.resolve("zones.json")), StandardCharsets.UTF_8));
		zones.clear();
		addedImages.clear();
		for (Object zone : (List<Object>) data.get("zones")) {
			zones.add((Map<String, Object>) zone);
		}
		for (Object type : (List<Object>) data.get("types")) {
			types.put(number(((Map<String, Object>) type).get("id")), (Map<String, Object>) type);
		}
		for (Object time : (List<Object>) data.get("times")) {
			times.put(number(((Map<String, Object>) time).get("id")), (Map<String, Object>) time);
		}
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", ZoneServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] image = path.startsWith("/images/") ? image(path.substring(8)) : null;
		try {
			if (path.equals("/")) {
				send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/index.php/parking_list/ws_parkingZoneList")) {
				Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
				send(exchange, 200, "application/json", list(query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/index.php/parking_list/ws_addParkingZone") && exchange.getRequestMethod().equals("POST")) {
				Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				int id = add(fields.get("cordinates"), fields.get("parking_zone_pic"));
				send(exchange, 200, "text/plain", ("OK " + id).getBytes(StandardCharsets.UTF_8));
			} else if (image != null) {
				send(exchange, 200, "image/png", image);
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The zones with a type and a time whose centre lies within RADIUS_METRES of the point, as {"records":[...]}. */
	@SuppressWarnings("unchecked")
	static String list(Map<String, String> query) {
		double latitude = Double.parseDouble(query.get("Latitude"));
		double longitude = Double.parseDouble(query.get("longitude"));
		String parkingType = query.getOrDefault("parking_type", "");
		String parkingTime = query.getOrDefault("parking_time", "");
		StringBuilder out = new StringBuilder("{\"records\":[");
		for (Map<String, Object> zone : zones) {
			Map<String, Object> type = types.get(number(zone.get("type_id")));
			Map<String, Object> time = times.get(number(zone.get("time_id")));
			if (type == null || time == null
					|| (!parkingType.isEmpty() && number(zone.get("type_id")) != Integer.parseInt(parkingType))
					|| (!parkingTime.isEmpty() && number(zone.get("time_id")) != Integer.parseInt(parkingTime))) {
				continue;
			}
			List<Object> points = (List<Object>) zone.get("points");
			double centreLat = 0, centreLng = 0;
			StringBuilder cordinates = new StringBuilder();
			for (Object point : points) {
				List<Object> latLng = (List<Object>) point;
				centreLat += (Double) latLng.get(0) / points.size();
				centreLng += (Double) latLng.get(1) / points.size();
				cordinates.append(cordinates.length() == 0 ? "" : ",")
						.append("{\"lat\":").append(latLng.get(0)).append(",\"lng\":").append(latLng.get(1)).append("}");
			}
			if (metres(latitude, longitude, centreLat, centreLng) > RADIUS_METRES) {
				continue;
			}
			out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
					.append("{\"id\":").append(number(zone.get("id")))
					.append(",\"catalogue_id\":").append(quote(zone.get("catalogue_id")))
					.append(",\"name\":").append(quote(zone.get("name")))
					.append(",\"street\":").append(quote(zone.get("street")))
					.append(",\"suburb\":").append(quote(zone.get("suburb")))
					.append(",\"state\":").append(quote(zone.get("state")))
					.append(",\"postcode\":").append(number(zone.get("postcode")))
					.append(",\"type_id\":").append(number(type.get("id")))
					.append(",\"type_name\":").append(quote(type.get("name")))
					.append(",\"type_image\":").append(quote(BASE + "/images/" + type.get("image")))
					.append(",\"time_id\":").append(number(time.get("id")))
					.append(",\"time_name\":").append(quote(time.get("name")))
					.append(",\"time_color\":").append(quote(time.get("color")))
					.append(",\"latitude\":").append(centreLat)
					.append(",\"longitude\":").append(centreLng)
					.append(",\"parking_image\":").append(quote(BASE + "/images/" + zone.get("image")))
					.append(",\"cordinates\":[").append(cordinates).append("]}");
		}
		return out.append("]}").toString();
	}

	/** Stores a zone from the app's JSON array of {"latitude","longitude"} strings and its Base64 picture; it has no type and no time yet. */
	@SuppressWarnings("unchecked")
	static synchronized int add(String cordinates, String picture) {
		if (cordinates == null || picture == null || picture.isEmpty()) {
			throw new IllegalArgumentException("cordinates and parking_zone_pic are required");
		}
		List<Object> points = new ArrayList<Object>();
		for (Object point : (List<Object>) parse(cordinates)) {
			Map<String, Object> latLng = (Map<String, Object>) point;
			points.add(List.of(Double.valueOf(latLng.get("latitude").toString()), Double.valueOf(latLng.get("longitude").toString())));
		}
		int id = 0;
		for (Map<String, Object> zone : zones) {
			id = Math.max(id, number(zone.get("id")));
		}
		id++;
		Map<String, Object> zone = new LinkedHashMap<String, Object>();
		zone.put("id", id);
		zone.put("points", points);
		zone.put("image", "zone_" + id + ".png");
		addedImages.put("zone_" + id + ".png", Base64.getMimeDecoder().decode(picture));
		zones.add(zone);
		return id;
	}

	static byte[] image(String name) throws IOException {
		if (addedImages.containsKey(name)) {
			return addedImages.get(name);
		}
		Path file = DATA.resolve("images").resolve(name);
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static int number(Object value) {
		return ((Number) value).intValue();
	}

	static String quote(Object value) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
	static Object parse(String json) {
		return value(json, new int[] { 0 });
	}

	private static Object value(String s, int[] at) {
		skip(s, at);
		char c = s.charAt(at[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> object = new LinkedHashMap<String, Object>();
			List<Object> array = new ArrayList<Object>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == (c == '{' ? '}' : ']')) {
				at[0]++;
			} else {
				do {
					if (c == '{') {
						String key = (String) value(s, at);
						skip(s, at);
						at[0]++; // the colon
						object.put(key, value(s, at));
					} else {
						array.add(value(s, at));
					}
					skip(s, at);
				} while (s.charAt(at[0]++) == ',');
			}
			return c == '{' ? object : array;
		}
		if (c == '"') {
			StringBuilder out = new StringBuilder();
			at[0]++;
			while ((c = s.charAt(at[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(at[0]++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
						at[0] += 4;
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					} else if (c == 'r') {
						c = '\r';
					}
				}
				out.append(c);
			}
			return out.toString();
		}
		int start = at[0];
		while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0) {
			at[0]++;
		}
		String word = s.substring(start, at[0]);
		return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : (Object) Double.valueOf(word);
	}

	private static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
			at[0]++;
		}
	}
}
