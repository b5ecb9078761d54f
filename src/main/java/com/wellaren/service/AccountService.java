/*
 * Each public call resolves the module with getModule, sends a request to forumUrl plus a path and
 * reads the JSON answer, storing loaded config, user and statistics back on the module. Sign-in
 * keeps the cookie the server sets in the session fields, and open adds it to every later
 * connection. getModule also records lastModule, which signIn relies on, so a lookup of the module
 * must happen before signIn.
 */
package com.wellaren.service;

import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Talks HTTP with JSON to the module's forum; the session's cookies go with each request once signed in. */
public class AccountService {
	public String session;
	/**
	 * The first name=value pair of the Set-Cookie header, sent back unchanged as the Cookie
	 * header.
	 */
	public String sessionCookies;

	private final ForumModule module;
	/**
	 * Updated by each successful getModule; signIn has no module id and uses this one.
	 */
	private ForumModule lastModule;

	public AccountService(ForumModule module) {
		this.module = module;
	}

	public ForumModule getModule(long moduleId) {
		// Only one module exists, so any other id gives null and leaves lastModule unchanged.
		if (module.id != moduleId) {
			return null;
		}
		lastModule = module;
		return module;
	}

	public boolean hasSession() {
		return session != null;
	}

	public void loadForumConfig(long moduleId) throws IOException, JSONException {
		ForumModule forum = getModule(moduleId);
		JSONObject answer = request(forum, "/config", null);
		// A refused answer keeps any earlier config, so a config that is still null makes
		// prepareModule fetch again.
		if (answer.optBoolean("success")) {
			ForumModule.ForumConfig config = new ForumModule.ForumConfig();
			config.signUpFlag = answer.optString("signUpFlag", null);
			config.guestPeopleFlag = answer.optString("guestPeopleFlag", null);
			forum.forumConfig = config;
		}
	}

	/** Signs in to the forum of the module last loaded; without a user name and password there is no session. */
	public ServiceResult<Void> signIn(String userName, String password) throws IOException, JSONException {
		ServiceResult<Void> result = new ServiceResult<Void>();
		if (userName == null || password == null) {
			// No request is made; the result has success false and no message.
			return result;
		}
		HttpURLConnection connection = open(lastModule, "/signin");
		JSONObject answer = exchange(connection, "user=" + URLEncoder.encode(userName, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8"));
		result.success = answer.optBoolean("success");
		result.message = answer.optString("message", null);
		String cookie = connection.getHeaderField("Set-Cookie");
		if (result.success && cookie != null) {
			// For example, "SID=abc; Path=/" gives sessionCookies "SID=abc" and session "abc"; a
			// failed sign-in leaves any earlier session as it was.
			sessionCookies = cookie.split(";", 2)[0];
			session = sessionCookies.substring(sessionCookies.indexOf('=') + 1);
		}
		return result;
	}

	/** Fills module.user: null when not signed in. */
	public void loadUser(long moduleId) throws IOException, JSONException {
		ForumModule forum = getModule(moduleId);
		// Cleared first, so an exception or refusal below leaves the module signed out rather than
		// holding a stale user.
		forum.user = null;
		if (!hasSession()) {
			return;
		}
		JSONObject answer = request(forum, "/user", null);
		if (answer.optBoolean("success")) {
			ForumModule.User user = new ForumModule.User();
			// userId and userName must be present or JSONException is thrown and user stays null;
			// avatarUrl may be missing.
			user.userId = answer.getLong("userId");
			user.userName = answer.getString("userName");
			user.avatarUrl = answer.optString("avatarUrl", null);
			forum.user = user;
		}
	}

	/** Ends the session on the server; returns whether it did. */
	public boolean signOut(long moduleId) {
		try {
			// The empty body turns this into a POST; session and sessionCookies are not cleared
			// here.
			return request(getModule(moduleId), "/signout", "").optBoolean("success");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}

	public void prepareModule(long moduleId) throws IOException, JSONException {
		if (getModule(moduleId).forumConfig == null) {
			loadForumConfig(moduleId);
		}
	}

	public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
		ForumModule forum = getModule(moduleId);
		JSONObject answer = request(forum, "/statistics", null);
		ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
		result.success = answer.optBoolean("success");
		result.message = answer.optString("message", null);
		if (result.success) {
			ForumStatistics data = new ForumStatistics();
			data.totalThreads = figure(answer, "threads");
			data.totalPosts = figure(answer, "posts");
			data.totalMembers = figure(answer, "members");
			data.activeMembers = figure(answer, "activeMembers");
			data.totalOnline = figure(answer, "online");
			data.guestOnline = figure(answer, "guestsOnline");
			result.data = data;
			forum.statistics = data;
		}
		return result;
	}

	/**
	 * A key that is absent or JSON null gives null; for {"online":0}, totalOnline is 0 while the
	 * other figures are null.
	 */
	private static Long figure(JSONObject answer, String name) throws JSONException {
		return answer.isNull(name) ? null : answer.getLong(name);
	}

	/** A GET without a body, else a POST of the form-encoded body. */
	private JSONObject request(ForumModule forum, String path, String body) throws IOException, JSONException {
		return exchange(open(forum, path), body);
	}

	private HttpURLConnection open(ForumModule forum, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(forum.forumUrl + path).openConnection();
		if (sessionCookies != null) {
			connection.setRequestProperty("Cookie", sessionCookies);
		}
		return connection;
	}

	private static JSONObject exchange(HttpURLConnection connection, String body) throws IOException, JSONException {
		if (body != null) {
			// setDoOutput makes HttpURLConnection send a POST and has to come before
			// getOutputStream.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// From status 400 up, the error body is read so the server's JSON message still reaches
		// the caller; with no body at all the text is empty and new JSONObject throws
		// JSONException.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			text.write(buffer, 0, n);
		}
		if (in != null) {
			in.close();
		}
		return new JSONObject(text.toString("UTF-8"));
	}

	public static class ServiceResult<T> {
		public boolean success;
		public T data;
		/** The server's own message when it refused. */
		public String message;
	}
}
