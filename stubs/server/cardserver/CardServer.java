// Stand-in for the card server (a game's server, not rebuilt), for the tests and the start command: serves
// AppInfo.aspx and GetUIBundle.aspx on 127.0.0.1 from a folder of UI files per language (ui/<languageId>/...).
package cardserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CardServer {
	private final Path mRoot;
	private final HttpServer mServer;

	public CardServer(Path root, int port) throws IOException {
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/AppInfo.aspx", exchange -> send(exchange, appInfo()));
		mServer.createContext("/GetUIBundle.aspx", exchange -> send(exchange, bundle(query(exchange))));
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private List<Path> files(Path dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir)) {
			return paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	// The bundle time is the newest UI file's time, in milliseconds
	private long bundleTime() throws IOException {
		long time = 0;
		for (Path file : files(mRoot))
			time = Math.max(time, file.toFile().lastModified());
		return time;
	}

	private byte[] appInfo() throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AppInfo>\n");
		xml.append("  <Time>").append(bundleTime()).append("</Time>\n");
		try (Stream<Path> languages = Files.list(mRoot)) {
			for (Path language : (Iterable<Path>) languages.sorted()::iterator) {
				Locale locale = new Locale(language.getFileName().toString());
				xml.append(String.format("  <Language id=\"%s\" name=\"%s\"/>\n", locale, locale.getDisplayLanguage(locale)));
			}
		}
		return xml.append("</AppInfo>\n").toString().getBytes(UTF_8);
	}

	// The bundle time, then for each file newer than the timestamp and not excluded: its name, time and content
	private byte[] bundle(Map<String, String> query) throws IOException {
		long since = Long.parseLong(query.get("timestamp"));
		List<PathMatcher> excluded = new ArrayList<>();
		for (String glob : query.get("excludeFilter").split(","))
			excluded.add(FileSystems.getDefault().getPathMatcher("glob:" + glob.trim()));
		Path dir = mRoot.resolve(query.get("languageId"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(number(8).putLong(bundleTime()).array());
		for (Path file : files(dir)) {
			Path name = dir.relativize(file);
			long time = file.toFile().lastModified();
			if (time <= since || excluded.stream().anyMatch(glob -> glob.matches(name)))
				continue;
			block(body, name.toString().replace(File.separatorChar, '/').getBytes(UTF_8));
			body.write(number(8).putLong(time).array());
			block(body, Files.readAllBytes(file));
		}
		return body.toByteArray();
	}

	private static ByteBuffer number(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void block(ByteArrayOutputStream body, byte[] data) throws IOException {
		body.write(number(4).putInt(data.length).array());
		body.write(data);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
		}
		return query;
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("X-Original-Length", String.valueOf(body.length));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
