/*
 * Stand-in for the app's zone backend (http://backend.zonemap.example) and for the connectivity
 * probe (http://www.google.com), which can't be had here. stubs/hosts points both names at this
 * machine; this server answers them on port 80 from the data in stubs/zones.json and the pictures
 * in stubs/images. Zones added through it live in memory for the server's life.
 * Standalone: see the README; it needs the android-all jar on the class path.
 */
package com.app.streetparking.stubs;

import android.location.Location;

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
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneServer {
	static final String BASE = "http://backend.zonemap.example";
	static final Path DATA = Paths.get("stubs");
	static final double RADIUS_METRES = 3000;

	public static final List<JSONObject> zones = new CopyOnWriteArrayList<JSONObject>();
	public static final Map<String, byte[]> addedImages = new ConcurrentHashMap<String, byte[]>();
	static final Map<Integer, JSONObject> types = new HashMap<Integer, JSONObject>();
	static final Map<Integer, JSONObject> times = new HashMap<Integer, JSONObject>();
	private static HttpServer server;

	public static void main(String[] args) throws IOException, JSONException {
		start();
		System.out.println("Zone backend stand-in listening on port 80");
	}

	/** Starts the server unless it runs already. */
	public static synchronized void start() throws IOException, JSONException {
		if (server != null) {
			return;
		}
		JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.resolve("zones.json")), StandardCharsets.UTF_8));
		zones.clear();
		addedImages.clear();
		for (int i = 0; i < data.getJSONArray("zones").length(); i++) {
			zones.add(data.getJSONArray("zones").getJSONObject(i));
		}
		for (int i = 0; i < data.getJSONArray("types").length(); i++) {
			JSONObject type = data.getJSONArray("types").getJSONObject(i);
			types.put(type.getInt("id"), type);
		}
		for (int i = 0; i < data.getJSONArray("times").length(); i++) {
			JSONObject time = data.getJSONArray("times").getJSONObject(i);
			times.put(time.getInt("id"), time);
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
		} catch (RuntimeException | JSONException e) {
			send(exchange, 400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The zones with a type and a time whose centre lies within RADIUS_METRES of the point, as {"records":[...]}. */
	static String list(Map<String, String> query) throws JSONException {
		double latitude = Double.parseDouble(query.get("Latitude"));
		double longitude = Double.parseDouble(query.get("longitude"));
		String parkingType = query.getOrDefault("parking_type", "");
		String parkingTime = query.getOrDefault("parking_time", "");
		JSONArray records = new JSONArray();
		for (JSONObject zone : zones) {
			JSONObject type = types.get(zone.optInt("type_id"));
			JSONObject time = times.get(zone.optInt("time_id"));
			if (type == null || time == null
					|| (!parkingType.isEmpty() && type.getInt("id") != Integer.parseInt(parkingType))
					|| (!parkingTime.isEmpty() && time.getInt("id") != Integer.parseInt(parkingTime))) {
				continue;
			}
			JSONArray points = zone.getJSONArray("points");
			double centreLat = 0, centreLng = 0;
			JSONArray cordinates = new JSONArray();
			for (int i = 0; i < points.length(); i++) {
				JSONArray latLng = points.getJSONArray(i);
				centreLat += latLng.getDouble(0) / points.length();
				centreLng += latLng.getDouble(1) / points.length();
				cordinates.put(new JSONObject().put("lat", latLng.getDouble(0)).put("lng", latLng.getDouble(1)));
			}
			float[] metres = new float[1];
			Location.distanceBetween(latitude, longitude, centreLat, centreLng, metres);
			if (metres[0] > RADIUS_METRES) {
				continue;
			}
			records.put(new JSONObject().put("id", zone.getInt("id"))
					.put("catalogue_id", zone.getString("catalogue_id"))
					.put("name", zone.getString("name"))
					.put("street", zone.getString("street"))
					.put("suburb", zone.getString("suburb"))
					.put("state", zone.getString("state"))
					.put("postcode", zone.getInt("postcode"))
					.put("type_id", type.getInt("id"))
					.put("type_name", type.getString("name"))
					.put("type_image", BASE + "/images/" + type.getString("image"))
					.put("time_id", time.getInt("id"))
					.put("time_name", time.getString("name"))
					.put("time_color", time.getString("color"))
					.put("latitude", centreLat)
					.put("longitude", centreLng)
					.put("parking_image", BASE + "/images/" + zone.getString("image"))
					.put("cordinates", cordinates));
		}
		return new JSONObject().put("records", records).toString();
	}

	/** Stores a zone from the app's JSON array of {"latitude","longitude"} strings and its Base64 picture; it has no type and no time yet. */
	static synchronized int add(String cordinates, String picture) throws JSONException {
		if (cordinates == null || picture == null || picture.isEmpty()) {
			throw new IllegalArgumentException("cordinates and parking_zone_pic are required");
		}
		JSONArray given = new JSONArray(cordinates);
		JSONArray points = new JSONArray();
		for (int i = 0; i < given.length(); i++) {
			points.put(new JSONArray().put(given.getJSONObject(i).getDouble("latitude")).put(given.getJSONObject(i).getDouble("longitude")));
		}
		int id = 0;
		for (JSONObject zone : zones) {
			id = Math.max(id, zone.getInt("id"));
		}
		id++;
		JSONObject zone = new JSONObject().put("id", id).put("points", points).put("image", "zone_" + id + ".png");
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
}
