package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's API server; not part of the app. It serves the one path the app calls,
 * {@code /api.php?method=…} (GET or POST, form-urlencoded or multipart/form-data), and hands every
 * call to {@link Api}, which keeps all state in memory; uploaded and seed pictures are served back
 * from {@code /files/<name>}. Tests start one per test on a free port; {@link #main} runs it alone on
 * the port the app's default Config.API_URL names.
 */
public final class StubApiServer {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

	private final HttpServer mHttp;
	private final Api mApi;

	private StubApiServer(HttpServer http) throws IOException {
		mHttp = http;
		mApi = new Api(baseUrl());
		http.createContext("/api.php", this::handleApi);
		http.createContext("/files/", this::handleFile);
		http.start();
	}

	/** Starts a server with fresh state on 127.0.0.1; port 0 picks a free port. */
	public static StubApiServer start(int port) throws IOException {
		return new StubApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
	}

	/** The value for Config.API_URL: the method name is appended to it. */
	public String apiUrl() {
		return baseUrl() + "api.php?method=";
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
	}

	public void stop() {
		mHttp.stop(0);
	}

	/** What ApiCommon.feedback kept, as "uid: content" (no API reads it back). */
	public List<String> feedback() {
		return mApi.kept(mApi.feedback);
	}

	/** What ApiUser.reportUser kept, as "uid>userid" (no API reads it back). */
	public List<String> reports() {
		return mApi.kept(mApi.reports);
	}

	public static void main(String[] args) throws IOException {
		StubApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8866);
		System.out.println("Stub API server: " + server.apiUrl());
	}

	private void handleApi(HttpExchange ex) throws IOException {
		Api.Req req = new Api.Req();
		parseForm(ex.getRequestURI().getRawQuery(), req);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher m = BOUNDARY.matcher(type);
			if (type.toLowerCase().startsWith("multipart/form-data") && m.find()) {
				parseMultipart(body, m.group(1), req);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), req);
			}
		}
		byte[] out = mApi.call(req.str("method"), req).toString().getBytes(StandardCharsets.UTF_8);
		send(ex, "application/json; charset=utf-8", out);
	}

	private void handleFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		byte[] data = mApi.file(name);
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		send(ex, "image/" + (ext.equals("jpg") ? "jpeg" : ext), data);
	}

	private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	private static void parseForm(String s, Api.Req req) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			req.fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Parts are "--boundary CRLF headers CRLF CRLF content CRLF", closed by "--boundary--". */
	private static void parseMultipart(byte[] body, String boundary, Api.Req req) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(head, "name");
			String file = attr(head, "filename");
			if (file != null && content.length > 0) {
				req.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Api.Upload(file, content));
			} else if (name != null && file == null) {
				req.fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
