// Stand-in for the app's backend; see the class comment and README.md.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's backend (the https://api.*.example hosts), which can't be had here. A
 * small working server on 127.0.0.1: its users, prays and comments come from a JSON data file,
 * it keeps what the app sends in memory, and it answers with the JSON names of Pray, User and
 * Comment, datestamps in seconds. Translation is a plain stand-in that marks the text with the
 * target language.
 */
public class BackendServer implements HttpHandler {

	public static final File DEFAULT_DATA = new File("stubs/backend/data.json");
	private static final File AVATAR = new File("stubs/backend/avatar.png");
	private static final int PAGE_SIZE = 20;

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final List<JsonObject> users = new ArrayList<JsonObject>();
	private final List<JsonObject> prays = new ArrayList<JsonObject>();
	private final List<JsonObject> comments = new ArrayList<JsonObject>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<Long, Set<Long>> prayed = new HashMap<Long, Set<Long>>();
	private long nextId = 10000;

	/**
	 * Listens on 127.0.0.1 at the port (0: any free port), with the data file's users and prays.
	 */
	public BackendServer(File data, int port) throws IOException {
		Reader reader = new InputStreamReader(new java.io.FileInputStream(data), StandardCharsets.UTF_8);
		try {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			for (JsonElement e : root.getAsJsonArray("users"))
				users.add(e.getAsJsonObject());
			for (JsonElement e : root.getAsJsonArray("prays"))
				prays.add(e.getAsJsonObject());
			for (JsonElement e : root.getAsJsonArray("comments"))
				comments.add(e.getAsJsonObject());
		} finally {
			reader.close();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static BackendServer start(int port) throws IOException {
		return new BackendServer(DEFAULT_DATA, port);
	}

	/**
	 * The base URL to give Connection's "my5.backend" setting.
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/avatars/")) {
				body = Files.readAllBytes(AVATAR.toPath());
				type = "image/png";
			} else {
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				if ("POST".equals(exchange.getRequestMethod()))
					params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
				JsonElement answer;
				synchronized (this) {
					answer = route(exchange.getRequestMethod(), path.split("/"), params);
				}
				body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Failure f) {
			status = f.status;
			JsonObject error = new JsonObject();
			error.addProperty("error", f.getMessage());
			body = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JsonElement route(String method, String[] p, Map<String, String> params) throws Failure {
		// p[0] is the empty part before the first '/'.
		boolean get = "GET".equals(method);
		if (get && p.length == 3 && p[1].equals("user") && p[2].equals("google-login"))
			return googleLogin(params);
		if (get && p.length == 2 && p[1].equals("user"))
			return me(params);
		if (get && p.length == 3 && p[1].equals("user") && p[2].equals("myfive"))
			return myFive(params);
		if (!get && p.length == 3 && p[1].equals("pray") && p[2].equals("pray"))
			return pray(params);
		if (p.length >= 3 && p[1].equals("pray")) {
			JsonObject pray = find(prays, p[2]);
			if (get && p.length == 3)
				return prayView(pray, user(params), true);
			if (get && p.length == 4 && p[3].equals("comments"))
				return commentsPage(pray, params);
			if (!get && p.length == 4 && p[3].equals("comment"))
				return addComment(pray, params);
			if (get && p.length == 4 && p[3].equals("translate"))
				return translation(pray, params);
		}
		if (p.length == 4 && p[1].equals("comments")) {
			JsonObject comment = find(comments, p[2]);
			if (!get && p[3].equals("thank")) {
				user(params);
				comment.addProperty("is_thanked", true);
				return commentView(comment);
			}
			if (get && p[3].equals("translate"))
				return translation(comment, params);
		}
		throw new Failure(404, "no such resource");
	}

	private JsonElement googleLogin(Map<String, String> params) throws Failure {
		String email = required(params, "email");
		required(params, "token");
		required(params, "telephone");
		JsonObject user = null;
		for (JsonObject u : users)
			if (email.equalsIgnoreCase(u.get("email").getAsString()))
				user = u;
		if (user == null) {
			long id = nextId++;
			String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
			user = new JsonObject();
			user.addProperty("id", id);
			user.addProperty("email", email);
			user.addProperty("name", name);
			user.addProperty("user_name", name);
			user.addProperty("avatar", "https://api.app-backend.example/avatars/" + id + ".png");
			users.add(user);
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user.get("id").getAsLong());
		JsonObject answer = new JsonObject();
		answer.addProperty("token", token);
		return answer;
	}

	private JsonElement me(Map<String, String> params) throws Failure {
		JsonObject user = user(params);
		user.addProperty("language", required(params, "language"));
		user.addProperty("timezone", required(params, "timezone"));
		return userView(user);
	}

	/**
	 * Five prays by other users, the same all day in the user's time zone and another five the
	 * next day.
	 */
	private JsonElement myFive(Map<String, String> params) throws Failure {
		JsonObject user = user(params);
		required(params, "force_refresh");
		required(params, "language");
		long day;
		try {
			day = LocalDate.now(ZoneId.of(required(params, "timezone"))).toEpochDay();
		} catch (DateTimeException e) {
			throw new Failure(400, "bad timezone");
		}
		long userId = user.get("id").getAsLong();
		List<JsonObject> others = new ArrayList<JsonObject>();
		for (JsonObject pray : prays)
			if (pray.get("author").getAsLong() != userId)
				others.add(pray);
		Collections.shuffle(others, new Random(userId * 100003L + day));
		JsonArray five = new JsonArray();
		for (JsonObject pray : others.subList(0, Math.min(5, others.size())))
			five.add(prayView(pray, user, false));
		return five;
	}

	private JsonElement pray(Map<String, String> params) throws Failure {
		JsonObject user = user(params);
		JsonObject pray = find(prays, required(params, "pray_id"));
		if (prayedBy(user).add(pray.get("id").getAsLong()))
			pray.addProperty("prays_count", pray.get("prays_count").getAsInt() + 1);
		return prayView(pray, user, false);
	}

	private JsonElement commentsPage(JsonObject pray, Map<String, String> params) throws Failure {
		user(params);
		int page;
		try {
			page = Integer.parseInt(required(params, "page"));
		} catch (NumberFormatException e) {
			throw new Failure(400, "bad page");
		}
		List<JsonObject> all = commentsOf(pray);
		JsonArray list = new JsonArray();
		for (int i = page * PAGE_SIZE; i >= 0 && i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++)
			list.add(commentView(all.get(i)));
		JsonObject answer = new JsonObject();
		answer.add("comments", list);
		return answer;
	}

	private JsonElement addComment(JsonObject pray, Map<String, String> params) throws Failure {
		JsonObject user = user(params);
		String content = required(params, "content").trim();
		if (content.isEmpty())
			throw new Failure(400, "empty content");
		JsonObject comment = new JsonObject();
		comment.addProperty("id", nextId++);
		comment.add("pray_id", pray.get("id"));
		comment.add("author", user.get("id"));
		comment.addProperty("content", content);
		comment.addProperty("language", user.has("language") ? user.get("language").getAsString() : "en");
		comment.addProperty("datestamp", System.currentTimeMillis() / 1000L);
		comment.addProperty("is_solved", false);
		comment.addProperty("is_thanked", false);
		comments.add(comment);
		return commentView(comment);
	}

	private JsonElement translation(JsonObject item, Map<String, String> params) throws Failure {
		JsonObject answer = new JsonObject();
		answer.addProperty("translation", "[" + required(params, "to") + "] " + item.get("content").getAsString());
		return answer;
	}

	private JsonObject prayView(JsonObject pray, JsonObject user, boolean withComments) throws Failure {
		JsonObject view = pray.deepCopy();
		view.add("author", userView(find(users, pray.get("author").getAsString())));
		view.addProperty("can_pray", !prayedBy(user).contains(pray.get("id").getAsLong()));
		List<JsonObject> list = commentsOf(pray);
		view.addProperty("comments_count", list.size());
		if (withComments) {
			JsonArray array = new JsonArray();
			for (JsonObject comment : list)
				array.add(commentView(comment));
			view.add("comments", array);
		}
		return view;
	}

	private JsonObject commentView(JsonObject comment) throws Failure {
		JsonObject view = comment.deepCopy();
		view.add("author", userView(find(users, comment.get("author").getAsString())));
		return view;
	}

	private static JsonObject userView(JsonObject user) {
		JsonObject view = user.deepCopy();
		view.remove("email");
		return view;
	}

	/**
	 * Oldest first.
	 */
	private List<JsonObject> commentsOf(JsonObject pray) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject comment : comments)
			if (comment.get("pray_id").getAsLong() == pray.get("id").getAsLong())
				list.add(comment);
		return list;
	}

	private Set<Long> prayedBy(JsonObject user) {
		Long id = user.get("id").getAsLong();
		if (!prayed.containsKey(id))
			prayed.put(id, new HashSet<Long>());
		return prayed.get(id);
	}

	private JsonObject user(Map<String, String> params) throws Failure {
		Long id = tokens.get(required(params, "token"));
		if (id == null)
			throw new Failure(401, "unknown token");
		return find(users, String.valueOf(id));
	}

	private static JsonObject find(List<JsonObject> list, String id) throws Failure {
		for (JsonObject item : list)
			if (item.get("id").getAsString().equals(id))
				return item;
		throw new Failure(404, "unknown id " + id);
	}

	private static String required(Map<String, String> params, String name) throws Failure {
		String value = params.get(name);
		if (value == null)
			throw new Failure(400, "missing parameter: " + name);
		return value;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			bytes.write(buffer, 0, read);
		return bytes.toByteArray();
	}
}
