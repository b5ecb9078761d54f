/*
 * Stand-in for the forum's server, which can't be had here: a small HTTP server (the JDK's com.sun.net.httpserver)
 * that reads its forum from a data file (forum.properties beside this file: its flags, members with passwords,
 * threads and posts), checks sign-ins, keeps sessions by cookie and computes the statistics from its data and its
 * sessions. Every answer is JSON with "success", and a "message" that says why when it refuses.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {
	public static final int DEFAULT_PORT = 8077;
	/** A guest counts as online this long after its last request. */
	private static final long GUEST_ONLINE_MILLIS = 15 * 60 * 1000;

	private final Properties data = new Properties();
	private final Path dataFile;
	private final HttpServer http;
	/** session id to member name */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** guest address to the time of its last request */
	private final Map<String, Long> guests = new ConcurrentHashMap<>();

	public ForumServer(int port, Path dataFile) throws IOException {
		this.dataFile = dataFile;
		try (Reader in = Files.newBufferedReader(dataFile)) {
			data.load(in);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	/** Starts serving and returns the port. */
	public int start() {
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String sid = cookie != null && cookie.startsWith("sid=") ? cookie.substring(4) : null;
		String member = sid == null ? null : sessions.get(sid);
		if (member == null) {
			guests.put(exchange.getRemoteAddress().getAddress().getHostAddress(), System.currentTimeMillis());
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		Path file = dataFile.resolveSibling(path.substring(1));
		int status = 200;
		if (path.equals("/config")) {
			answer.put("signUpFlag", data.getProperty("signUpFlag"));
			answer.put("guestPeopleFlag", data.getProperty("guestPeopleFlag"));
		} else if (path.equals("/signin")) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String name = form.get("user");
			String[] account = name == null ? null : member(name);
			if (account == null || !account[1].equals(form.get("password"))) {
				status = 403;
				answer.put("message", "Wrong user name or password");
			} else {
				String newSid = UUID.randomUUID().toString();
				sessions.put(newSid, name);
				exchange.getResponseHeaders().add("Set-Cookie", "sid=" + newSid + "; Path=/; HttpOnly");
			}
		} else if (path.equals("/user") || path.equals("/signout")) {
			if (member == null) {
				status = 401;
				answer.put("message", "Not signed in");
			} else if (path.equals("/signout")) {
				sessions.remove(sid);
			} else {
				String[] account = member(member);
				answer.put("userId", Long.parseLong(account[0]));
				answer.put("userName", member);
				if (account.length > 2 && !account[2].isEmpty()) {
					answer.put("avatarUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + account[2]);
				}
			}
		} else if (path.equals("/statistics")) {
			statistics(answer);
		} else if (path.startsWith("/avatars/") && Files.isRegularFile(file)) {
			send(exchange, 200, "image/png", Files.readAllBytes(file));
			return;
		} else {
			status = 404;
			answer.put("message", "No such page: " + path);
		}
		answer.put("success", status == 200);
		send(exchange, status, "application/json", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The member's id, password and avatar path, or null for no such member. */
	private String[] member(String name) {
		String line = data.getProperty("member." + name);
		return line == null ? null : line.split(",", -1);
	}

	private void statistics(Map<String, Object> answer) {
		long threads = 0, posts = 0, members = 0;
		Set<String> posters = new HashSet<>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("thread.")) {
				threads++;
			} else if (key.startsWith("member.")) {
				members++;
			} else if (key.startsWith("post.")) {
				posts++;
				posters.add(data.getProperty(key).split(",")[1]);
			}
		}
		long now = System.currentTimeMillis();
		guests.values().removeIf(seen -> seen < now - GUEST_ONLINE_MILLIS);
		answer.put("threads", threads);
		answer.put("posts", posts);
		answer.put("members", members);
		answer.put("activeMembers", posters.size());
		answer.put("online", new HashSet<>(sessions.values()).size());
		answer.put("guestsOnline", guests.size());
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
