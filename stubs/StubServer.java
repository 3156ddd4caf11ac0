package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers the app talks to, on loopback: a podcast feed, audio files to
 * play and download, a live stream with ICY titles and its SHOUTcast-style status page, and an HTML
 * page. Run with `java stubs/StubServer.java [port]` from the project folder (port 8765 by default,
 * the one the shipped playlists name); tests call start(0) for a free port.
 */
public final class StubServer {
	static final String STREAM_TITLE = "The Placeholders - Live Set";
	static final int META_INTERVAL = 8192;

	private StubServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Stub server on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port) throws IOException {
		File folder = new File("stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/feed.xml", exchange -> {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String feed = new String(Files.readAllBytes(new File(folder, "feed.xml").toPath()), StandardCharsets.UTF_8);
			send(exchange, "application/rss+xml", feed.replace("${BASE}", base).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/audio/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			send(exchange, "audio/mpeg", Files.readAllBytes(file.toPath()));
		});
		server.createContext("/page.html", exchange -> send(exchange, "text/html",
				"<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/7.html", exchange -> send(exchange, "text/html",
				("<html><body>3,1,7,100,5,128," + STREAM_TITLE + "</body></html>").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/live", StubServer::stream);
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Loops remote.mp3 as the stream. With "Icy-MetaData: 1" a metadata block follows every
	 * META_INTERVAL bytes of audio: one length byte (in 16-byte units), then "StreamTitle='…';"
	 * padded with zeros. A few blocks are sent, then the stream ends.
	 */
	private static void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File("stubs/audio/remote.mp3").toPath());
		boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Stub Radio");
		if (icy) {
			exchange.getResponseHeaders().set("icy-metaint", Integer.toString(META_INTERVAL));
		}
		exchange.sendResponseHeaders(200, 0);
		byte[] title = ("StreamTitle='" + STREAM_TITLE + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (title.length + 15) / 16;
		byte[] meta = new byte[1 + blocks * 16];
		meta[0] = (byte) blocks;
		System.arraycopy(title, 0, meta, 1, title.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int block = 0; block < 4; block++) {
				for (int sent = 0; sent < META_INTERVAL; sent++) {
					out.write(audio[sent % audio.length]);
				}
				if (icy) {
					out.write(meta);
				}
			}
		} catch (IOException e) {
			// The client stopped reading, as the ICY reader does once it has the title.
		}
	}
}
