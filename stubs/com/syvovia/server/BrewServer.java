package com.syvovia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the app's recipe server, which can't be had: accounts (a plain sign-in stand-in),
 * the ingredient lists from stubs/ingredients.json, and recipe sync. It listens on 127.0.0.1 and
 * keeps its state in memory.
 *
 * Run: java -cp target/classes:android-all.jar com.syvovia.server.BrewServer [port] [data file]
 */
public class BrewServer {
	private final HttpServer http;
	private final JSONObject ingredients;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	// user -> app_id -> the newest copy of that recipe
	private final Map<String, Map<String, JSONObject>> recipes = new HashMap<String, Map<String, JSONObject>>();

	private BrewServer(int port, File data) throws IOException, JSONException {
		ingredients = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server; port 0 takes a free one. */
	public static BrewServer start(int port, File data) throws IOException, JSONException {
		return new BrewServer(port, data);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/ingredients.json");
		System.out.println("Recipe server on http://127.0.0.1:" + start(port, data).getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject reply;
		String body;
		try {
			if (path.startsWith("/ingredients/")) {
				JSONArray list = ingredients.optJSONArray(path.substring("/ingredients/".length()));
				body = (list == null) ? "[]" : list.toString();
			} else {
				JSONObject request = new JSONObject(read(exchange.getRequestBody()));
				if (path.equals("/login")) {
					reply = login(request);
				} else if (path.equals("/create_account")) {
					reply = createAccount(request);
				} else if (path.equals("/sync")) {
					reply = sync(request);
				} else {
					reply = refuse("Unknown request " + path);
				}
				body = reply.toString();
			}
		} catch (JSONException e) {
			body = "{\"success\":false,\"reason\":\"Unreadable request\"}";
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; ) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}

	private static JSONObject refuse(String reason) throws JSONException {
		return new JSONObject().put("success", false).put("reason", reason);
	}

	private synchronized JSONObject signIn(String username) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, username);
		return new JSONObject().put("success", true).put("token", token);
	}

	private synchronized JSONObject createAccount(JSONObject request) throws JSONException {
		String username = request.optString("username"), password = request.optString("password"),
				email = request.optString("email");
		if (username.isEmpty() || password.isEmpty() || email.isEmpty()) {
			return refuse("Username, password and email are all needed.");
		}
		if (accounts.containsKey(username)) {
			return refuse("That username is taken.");
		}
		accounts.put(username, new String[] {password, email});
		return signIn(username);
	}

	private synchronized JSONObject login(JSONObject request) throws JSONException {
		String[] account = accounts.get(request.optString("username"));
		if (account == null || !account[0].equals(request.optString("password"))) {
			return refuse("Wrong username or password.");
		}
		return signIn(request.optString("username"));
	}

	/** Keeps the newer copy of each app_id, delete marks included, and answers all of them. */
	private synchronized JSONObject sync(JSONObject request) throws JSONException {
		String username = tokens.get(request.optString("token"));
		if (username == null) {
			return refuse("Unknown user. Please log in again.");
		}
		Map<String, JSONObject> stored = recipes.get(username);
		if (stored == null) {
			stored = new LinkedHashMap<String, JSONObject>();
			recipes.put(username, stored);
		}
		JSONArray sent = request.optJSONArray("recipes");
		for (int i = 0; sent != null && i < sent.length(); i++) {
			JSONObject recipe = sent.getJSONObject(i);
			JSONObject current = stored.get(recipe.getString("app_id"));
			if (current == null || seconds(recipe.optString("Update_Timestamp")) > seconds(current.optString("Update_Timestamp"))) {
				stored.put(recipe.getString("app_id"), recipe);
			}
		}
		return new JSONObject().put("success", true).put("recipes", new JSONArray(stored.values()));
	}

	/** Whole seconds, or the free edition's date text. */
	private static long seconds(String stamp) {
		try {
			return Long.parseLong(stamp);
		} catch (NumberFormatException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS").parse(stamp).getTime() / 1000;
			} catch (Exception notADate) {
				return 0;
			}
		}
	}
}
