import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's servers (apps.developer.example, apps.example, push.developer.example),
 * which stubs/hosts points at 127.0.0.1: recommended apps, click counts, ad types, app icons and
 * push registrations, from apps.txt and the icons beside this file.
 * Run with the JDK alone: java stubs/server/AppsServer.java [port, 80 if none]
 */
public class AppsServer {
	static final Path DIR = Path.of("stubs", "server");
	static final List<String[]> apps = new ArrayList<>();
	static final Map<String, String> adTypes = new HashMap<>();
	static final Map<String, Integer> clicks = new ConcurrentHashMap<>();
	static final Map<String, String> registrations = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(DIR.resolve("apps.txt"))) {
			String[] f = line.split("\t");
			if (f[0].equals("app")) {
				apps.add(f);
			} else if (f[0].equals("ad_type")) {
				adTypes.put(f[1], f[2]);
			}
		}
		apps.sort(Comparator.comparingInt(f -> Integer.parseInt(f[8])));
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AppsServer::handle);
		server.start();
		System.out.println("AppsServer on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/");
		Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String reply = null;
		if (p.length == 4 && p[1].equals("img") && p[2].equals("app_icon")) {
			Path icon = DIR.resolve("icons").resolve(Path.of(p[3]).getFileName());
			if (Files.isRegularFile(icon)) {
				send(ex, 200, "image/png", Files.readAllBytes(icon));
				return;
			}
		} else if (p.length == 4 && p[1].equals("apps")) {
			reply = apps(p[2], p[3]);
		} else if (p.length == 6 && p[1].equals("apps") && p[2].equals("click_link")) {
			reply = click(p[3], p[4], p[5]);
		} else if (p.length == 5 && p[1].equals("ad_type") && adTypes.containsKey(p[4])) {
			reply = "{\"prior\":" + adTypes.get(p[4]) + "}";
		} else if (p.length == 3 && p[1].equals("member") && p[2].equals("set_canonical_registration_id")
				&& form.containsKey("gcm_id") && form.containsKey("app_id")) {
			registrations.put(form.get("app_id"), form.get("gcm_id"));
			reply = "{\"code\":\"0\",\"app_id\":" + q(form.get("app_id")) + ",\"gcm_id\":" + q(form.get("gcm_id")) + "}";
		}
		if (reply == null) {
			send(ex, 404, "application/json", "{\"code\":\"-1\",\"message\":\"unknown request\"}".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String apps(String lang, String store) {
		StringBuilder rset = new StringBuilder();
		for (String[] f : apps) {
			if (f[1].equals(lang) && f[2].equals(store)) {
				rset.append(rset.length() == 0 ? "" : ",").append("{\"app_id\":").append(q(f[3]))
						.append(",\"app_icon\":").append(q(f[4])).append(",\"title\":").append(q(f[5]))
						.append(",\"content\":").append(q(f[6])).append(",\"store_link\":").append(q(f[7]))
						.append(",\"dp_order\":").append(q(f[8])).append("}");
			}
		}
		return rset.length() == 0 ? null
				: "{\"rset\":[" + rset + "],\"img_url\":\"http://apps.developer.example/img/app_icon/\"}";
	}

	static String click(String appId, String lang, String store) {
		for (String[] f : apps) {
			if (f[3].equals(appId) && f[1].equals(lang) && f[2].equals(store)) {
				return "{\"code\":\"0\",\"app_id\":" + q(appId) + ",\"click\":" + clicks.merge(appId, 1, Integer::sum) + "}";
			}
		}
		return null;
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
