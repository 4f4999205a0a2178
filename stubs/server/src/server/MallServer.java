package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the mall's HTTP backend (the real one can't be had). Plain JDK HttpServer with Gson;
 * state is in memory, loaded at start from the JSON seed files in stubs/server/seed. Paths are matched
 * case-insensitively; query values may arrive raw or %-encoded; POST bodies are form-encoded.
 * Each area registers its handlers from its own *Api class.
 */
public class MallServer {
	public interface Handler {
		/** Returns a String (sent as is), a JsonElement, or null for 404. */
		Object handle(Req r) throws Exception;
	}

	/** One request: lower-cased path, its segments, query and form values merged. */
	public static class Req {
		public String path, body = "";
		public String[] seg;
		public final Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		public String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		public int num(String k, int def) {
			try {
				return Integer.parseInt(get(k).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Path segment i (0-based) in its original case, decoded; "" when absent. */
		public String seg(int i) {
			return i < seg.length ? seg[i] : "";
		}
	}

	public static final Gson GSON = new Gson();
	public final JsonObject db = new JsonObject();
	private final Map<String, List<Handler>> exact = new LinkedHashMap<>();
	private final Map<String, List<Handler>> prefix = new LinkedHashMap<>();
	private HttpServer http;
	private java.util.concurrent.ExecutorService pool;
	private int seq = 1000;

	/** Several areas may handle one path: the first handler that answers non-null wins. */
	public void on(String path, Handler h) {
		exact.computeIfAbsent(path.toLowerCase(), k -> new ArrayList<>()).add(h);
	}

	/** Handles every path under this prefix (longest prefix wins). */
	public void onPrefix(String path, Handler h) {
		prefix.computeIfAbsent(path.toLowerCase(), k -> new ArrayList<>()).add(h);
	}

	public synchronized int nextId() {
		return ++seq;
	}

	public JsonArray list(String name) {
		if (!db.has(name)) {
			db.add(name, new JsonArray());
		}
		return db.getAsJsonArray(name);
	}

	/** The first object of collection name whose field equals value (case-insensitive), or null. */
	public JsonObject find(String name, String field, String value) {
		for (JsonElement e : list(name)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && o.get(field).getAsString().equalsIgnoreCase(value)) {
				return o;
			}
		}
		return null;
	}

	public List<JsonObject> all(String name, String field, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : list(name)) {
			JsonObject o = e.getAsJsonObject();
			if (value == null || (o.has(field) && o.get(field).getAsString().equalsIgnoreCase(value))) {
				out.add(o);
			}
		}
		return out;
	}

	public static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	public static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	public static JsonArray arr(List<? extends JsonElement> items) {
		JsonArray a = new JsonArray();
		items.forEach(a::add);
		return a;
	}

	public static MallServer start(int port) throws Exception {
		MallServer s = new MallServer();
		File[] seeds = seedDir().listFiles((d, n) -> n.endsWith(".json"));
		java.util.Arrays.sort(seeds);
		for (File f : seeds) {
			try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
					s.db.add(e.getKey(), e.getValue());
				}
			}
		}
		CommonApi.register(s);
		HomeApi.register(s);
		CatalogApi.register(s);
		AccountApi.register(s);
		OrderApi.register(s);
		SecondHandApi.register(s);
		AgriApi.register(s);
		JobApi.register(s);
		LocalApi.register(s);
		MarriageApi.register(s);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::serve);
		s.pool = java.util.concurrent.Executors.newFixedThreadPool(4);
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	static File seedDir() {
		for (String p : new String[] {"stubs/server/seed", "../stubs/server/seed"}) {
			if (new File(p).isDirectory()) {
				return new File(p);
			}
		}
		throw new IllegalStateException("seed folder stubs/server/seed not found");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void serve(HttpExchange ex) {
		try {
			Req r = new Req();
			String raw = ex.getRequestURI().getRawPath();
			r.path = URLDecoder.decode(raw, "UTF-8").toLowerCase();
			String[] parts = raw.split("/");
			r.seg = new String[Math.max(0, parts.length - 1)];
			for (int i = 1; i < parts.length; i++) {
				r.seg[i - 1] = decode(parts[i]);
			}
			parse(ex.getRequestURI().getRawQuery(), r);
			if ("POST".equals(ex.getRequestMethod())) {
				r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				parse(r.body, r);
			}
			List<Handler> hs = exact.get(r.path);
			if (hs == null) {
				String best = null;
				for (String k : prefix.keySet()) {
					if (r.path.startsWith(k) && (best == null || k.length() > best.length())) {
						best = k;
					}
				}
				hs = best == null ? new ArrayList<>() : prefix.get(best);
			}
			Object out = null;
			synchronized (this) {
				for (int i = 0; i < hs.size() && out == null; i++) {
					out = hs.get(i).handle(r);
				}
			}
			byte[] b = out == null ? "not found".getBytes(StandardCharsets.UTF_8)
					: (out instanceof String ? (String) out : GSON.toJson((JsonElement) out)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(out == null ? 404 : 200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void parse(String s, Req r) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			if (!k.isEmpty()) {
				r.p.put(decode(k), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}
	}

	/** %-decodes and turns '+' into a space; a lone '%' is kept as it is. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		in.transferTo(bos);
		return bos.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		MallServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("mall stand-in on http://127.0.0.1:" + s.port());
	}
}
