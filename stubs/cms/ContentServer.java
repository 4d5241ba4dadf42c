/*
 * Stand-in for the festival content server, which can't be had here: a small HTTP server that
 * serves one sample festival. GET /v1/<api> answers the data file data/<api>.json (with ${BASE}
 * replaced by this server's address), GET /v1/checkins the check-ins posted to it, POST
 * /v1/checkins stores one, GET /v1/user/<fbid> a user's picture, GET /images/... a placeholder
 * PNG and GET /kml/... a route. It is not the real server.
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ContentServer {
	public static final int DEFAULT_PORT = 8089;

	private final HttpServer server;
	private final File root;
	private final String base;
	// identitySource:identityId -> the check-in's fields, in the order they came
	private final Map<String, Map<String, String>> checkins = new LinkedHashMap<String, Map<String, String>>();
	private int nextCheckinId = 1;

	public ContentServer(int port, File root) throws IOException {
		this.root = root;
		this.base = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/images/")) {
				String name = path.substring("/images/".length()).split("[.-]")[0];
				File image = new File(root, "images/" + name + ".png");
				send(ex, 200, "image/png", Files.readAllBytes((image.exists() ? image : new File(root, "images/placeholder.png")).toPath()));
			}
			else if (path.startsWith("/kml/")) {
				send(ex, 200, "application/vnd.google-earth.kml+xml", Files.readAllBytes(new File(root, path.substring(1)).toPath()));
			}
			else if (path.equals("/v1/checkins") && ex.getRequestMethod().equals("POST")) {
				storeCheckin(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equals("/v1/checkins")) {
				send(ex, 200, "application/json", checkinsJson().getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/v1/user/")) {
				String pic = "{\"pic\": \"" + base + "/images/user.png\"}";
				send(ex, 200, "application/json", pic.getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/v1/") && new File(root, "data/" + path.substring(4) + ".json").isFile()) {
				String data = new String(Files.readAllBytes(new File(root, "data/" + path.substring(4) + ".json").toPath()), StandardCharsets.UTF_8);
				send(ex, 200, "application/json", data.replace("${BASE}", base).getBytes(StandardCharsets.UTF_8));
			}
			else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * A check-in or a new position replaces that identity's entry; CHECKOUT removes it.
	 */
	private synchronized void storeCheckin(Map<String, String> post) {
		String identity = post.get("identitySource") + ":" + post.get("identityId");
		if ("CHECKOUT".equals(post.get("message"))) {
			checkins.remove(identity);
			return;
		}
		Map<String, String> row = checkins.get(identity);
		if (row == null) {
			row = new LinkedHashMap<String, String>();
			row.put("id", String.valueOf(nextCheckinId++));
			checkins.put(identity, row);
		}
		row.put("label", String.valueOf(post.get("identityId")));
		row.put("identitySource", post.get("identitySource"));
		row.put("identityId", post.get("identityId"));
		row.put("latitude", post.get("latitude"));
		row.put("longitude", post.get("longitude"));
		row.put("share", post.get("share"));
	}

	private synchronized String checkinsJson() {
		StringBuilder json = new StringBuilder("{\"checkins\": [");
		String rowSep = "";
		for (Map<String, String> row : checkins.values()) {
			json.append(rowSep).append('{');
			String sep = "";
			for (Map.Entry<String, String> field : row.entrySet()) {
				json.append(sep).append('"').append(field.getKey()).append("\": \"")
					.append(String.valueOf(field.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				sep = ", ";
			}
			json.append('}');
			rowSep = ", ";
		}
		return json.append("]}").toString();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
