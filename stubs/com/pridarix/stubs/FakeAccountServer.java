/*
 * Stand-in for the maker's account server (the "MyJB" API under /mjb/api), for tests and local runs
 * only. A sign-in service is not rebuilt: this is a plain HTTP server on 127.0.0.1 that answers the
 * requests the app makes (companion.api: SignInSignUpRequest, DeviceRequest, AppsRequests,
 * SystemEventRequest) with the JSON the app parses, and keeps users, devices and events in memory.
 * Voice apps come from stubs/apps.json; their audio and icon URLs point back at this server.
 * start() sets the system property pridarix.api.base, which MyJbUrl reads, to this server's base.
 */
package com.pridarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

public class FakeAccountServer implements HttpHandler {
	public static final String PROPERTY = "pridarix.api.base";
	public static final String PATH = "/mjb/api";

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
	private static final int MINIMUM_PASSWORD_LENGTH = 5;

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
	private final List<String> resets = new ArrayList<String>();
	private HttpServer server;

	public static class User {
		public String email;
		public String password;
		public String xid;
		public String session_uid;
	}

	/** Binds 127.0.0.1 at a free port and points the app at it (the pridarix.api.base property). */
	public FakeAccountServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty(PROPERTY, baseUrl());
		return this;
	}

	/** Stops answering. The property keeps pointing here, so the app's requests fail as with no network. */
	public void stop() {
		server.stop(0);
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String baseUrl() {
		return rootUrl() + PATH;
	}

	public synchronized User addUser(String email, String password) {
		User u = new User();
		u.email = email;
		u.password = password;
		u.xid = UUID.randomUUID().toString();
		u.session_uid = UUID.randomUUID().toString();
		users.put(email.toLowerCase(), u);
		return u;
	}

	public synchronized User user(String email) {
		return users.get(email.toLowerCase());
	}

	/** Stores (or replaces) the record GET /device/<address> answers with. */
	public synchronized void putDevice(String btAddress, Map<String, Object> fields) {
		Map<String, Object> d = new LinkedHashMap<String, Object>(fields);
		d.put("bt_address", btAddress);
		devices.put(btAddress.toUpperCase(), d);
	}

	public synchronized Map<String, Object> device(String btAddress) {
		return devices.get(btAddress.toUpperCase());
	}

	/** The events posted to /analytics/events, in arrival order. */
	public synchronized List<Map<String, Object>> events() {
		return new ArrayList<Map<String, Object>>(events);
	}

	/** The emails a password reset was asked for. */
	public synchronized List<String> resets() {
		return new ArrayList<String>(resets);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (method.equals("GET") && path.startsWith("/files/")) {
				file(ex, path.substring("/files/".length()));
			} else if (!path.startsWith(PATH + "/")) {
				error(ex, 404, "not_found", path);
			} else if (ex.getRequestHeaders().getFirst("x-mjb-api-token") == null) {
				error(ex, 403, "invalid_api_token", "missing x-mjb-api-token");
			} else {
				route(ex, method, path.substring(PATH.length()));
			}
		} catch (RuntimeException e) {
			error(ex, 500, "server_error", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized void route(HttpExchange ex, String method, String path) throws IOException {
		if (method.equals("POST") && path.equals("/user/login")) {
			Map<String, String> form = form(ex);
			String email = form.get("email"), password = form.get("password");
			if (!checkEmail(ex, email)) return;
			if (password == null || password.length() == 0) {
				error(ex, 400, "validation_error", "missing_password");
				return;
			}
			User u = user(email);
			if (u == null || !u.password.equals(password)) {
				error(ex, 401, "authentication_failed", "auth_fail");
				return;
			}
			u.session_uid = UUID.randomUUID().toString();
			json(ex, 200, login(u));
		} else if (method.equals("POST") && path.equals("/user")) {
			Map<String, String> form = form(ex);
			String email = form.get("email"), password = form.get("password");
			if (!checkEmail(ex, email)) return;
			if (password == null || password.length() < MINIMUM_PASSWORD_LENGTH) {
				error(ex, 400, "validation_error", "invalid_password");
				return;
			}
			if (user(email) != null) {
				error(ex, 409, "email_taken", "invalid_email");
				return;
			}
			json(ex, 201, login(addUser(email, password)));
		} else if (method.equals("POST") && path.equals("/user/reset")) {
			String email = form(ex).get("email");
			if (!checkEmail(ex, email)) return;
			if (user(email) == null) {
				error(ex, 404, "not_found", "auth_fail");
				return;
			}
			resets.add(email);
			json(ex, 200, new HashMap<String, Object>());
		} else if (path.startsWith("/device/") && path.length() > "/device/".length()) {
			String address = path.substring("/device/".length());
			if (method.equals("GET")) {
				Map<String, Object> d = device(address);
				if (d == null) {
					error(ex, 404, "not_found", "device_not_found");
					return;
				}
				Map<String, Object> body = new LinkedHashMap<String, Object>();
				body.put("error", null);
				body.put("device", d);
				json(ex, 200, body);
			} else if (method.equals("PUT")) {
				Map<String, Object> fields = jsonBody(ex);
				if (fields == null) {
					error(ex, 400, "validation_error", "invalid_json");
					return;
				}
				Map<String, Object> d = device(address);
				if (d != null) {
					d.putAll(fields);
				} else {
					putDevice(address, fields);
				}
				json(ex, 200, new HashMap<String, Object>());
			} else {
				error(ex, 405, "method_not_allowed", method);
			}
		} else if (method.equals("GET") && path.equals("/app/all")) {
			Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
			List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> app : apps()) {
				if ((query.get("type") == null || query.get("type").equals(app.get("type")))
						&& (query.get("device_type") == null || query.get("device_type").equals(app.get("device_type")))) {
					apps.add(app);
				}
			}
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("apps", apps);
			json(ex, 200, body);
		} else if (method.equals("POST") && path.equals("/analytics/events")) {
			Map<String, Object> body = jsonBody(ex);
			if (body == null || !(body.get("events") instanceof List)) {
				error(ex, 400, "validation_error", "missing_events");
				return;
			}
			for (Object e : (List<?>) body.get("events")) {
				events.add((Map<String, Object>) e);
			}
			json(ex, 200, new HashMap<String, Object>());
		} else {
			error(ex, 404, "not_found", method + " " + path);
		}
	}

	private boolean checkEmail(HttpExchange ex, String email) throws IOException {
		if (email == null || email.length() == 0) {
			error(ex, 400, "validation_error", "missing_email");
			return false;
		}
		if (!EMAIL.matcher(email).matches()) {
			error(ex, 400, "validation_error", "invalid_email");
			return false;
		}
		return true;
	}

	private Map<String, Object> login(User u) {
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("xid", u.xid);
		user.put("first", "");
		user.put("last", "");
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("session_uid", u.session_uid);
		body.put("user", user);
		return body;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> apps() throws IOException {
		File f = new File(System.getProperty("basedir", "."), "stubs/apps.json");
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{base}", rootUrl());
		return (List<Map<String, Object>>) mapper.readValue(text, Map.class).get("apps");
	}

	/** A short silent WAV for *.wav, a one-colour PNG for anything else. */
	private void file(HttpExchange ex, String name) throws IOException {
		byte[] data;
		String type;
		if (name.endsWith(".wav")) {
			int rate = 8000, samples = 800;
			java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
					.put("data".getBytes()).putInt(samples);
			while (b.hasRemaining()) b.put((byte) 128);
			data = b.array();
			type = "audio/wav";
		} else {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x3366CC);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			data = out.toByteArray();
			type = "image/png";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		send(ex, 200, data);
	}

	private Map<String, String> form(HttpExchange ex) throws IOException {
		return decode(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
	}

	private Map<String, String> decode(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null || s.length() == 0) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> jsonBody(HttpExchange ex) {
		try {
			return mapper.readValue(read(ex.getRequestBody()), Map.class);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private void error(HttpExchange ex, int code, String type, String detail) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("error_type", type);
		error.put("error_detail", detail);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("error", error);
		json(ex, code, body);
	}

	private void json(HttpExchange ex, int code, Object body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, code, mapper.writeValueAsBytes(body));
	}

	private void send(HttpExchange ex, int code, byte[] data) throws IOException {
		// One request per connection, so a stopped server leaves no kept-alive socket behind.
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
