// A small stand-in for a SHOUTCAST-style stream server, used by the app's live stream and remote-file entries.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on 127.0.0.1: GET /stream, an endless live stream looping the first audio file of the
 * folder at the configured bitrate; GET /7.html, the statistics page
 * (CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE);
 * GET /files/NAME, the folder's files.
 */
public final class StreamServer {
	private final int port;
	private final File folder;
	private final int maxListeners;
	private final int bitrateKbps;
	private final Set<String> uniqueAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	public StreamServer(int port, File folder, int maxListeners, int bitrateKbps) {
		this.port = port;
		this.folder = folder;
		this.maxListeners = maxListeners;
		this.bitrateKbps = bitrateKbps;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::statistics);
		server.createContext("/files/", this::file);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The file the stream plays: the first audio file of the folder by name, or null. */
	private File playing() {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3") || name.endsWith(".wav"));
		if ((files == null) || (files.length == 0)) {
			return null;
		}
		Arrays.sort(files);
		return files[0];
	}

	private void stream(HttpExchange exchange) throws IOException {
		File file = playing();
		if (file == null) {
			send(exchange, 404, "text/plain", "nothing to play".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] audio = Files.readAllBytes(file.toPath());
		synchronized (this) {
			// Listeners are admitted even past maxListeners, which is only reported in the
			// statistics, whereas a SHOUTCAST server turns new listeners away once it is full.
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps));
			exchange.sendResponseHeaders(200, 0);
			// A tenth of a second of audio every 100 ms, until the client goes away.
			int chunk = Math.max(1, bitrateKbps * 1000 / 8 / 10);
			int position = 0;
			while (!Thread.currentThread().isInterrupted()) {
				int count = Math.min(chunk, audio.length - position);
				out.write(audio, position, count);
				out.flush();
				position = (position + count) % audio.length;
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The client disconnected, or the server stops.
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private void statistics(HttpExchange exchange) throws IOException {
		File file = playing();
		String title = (file != null) ? file.getName().replaceFirst("\\.[^.]*$", "") : "";
		String body;
		synchronized (this) {
			// STREAMSTATUS is 1 whenever the folder holds an audio file, since this stub has no
			// separate source to connect; a SHOUTCAST server reports 1 only while a source is
			// feeding it.
			body = currentListeners + "," + ((file != null) ? 1 : 0) + "," + peakListeners + ","
					+ maxListeners + "," + uniqueAddresses.size() + "," + bitrateKbps + "," + title;
		}
		send(exchange, 200, "text/html; charset=UTF-8",
				("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(folder, name);
		if (name.isEmpty() || name.contains("/") || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
	}

	private static String contentType(String name) {
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Usage: java stubs/java/stubs/StreamServer.java [port [folder]] */
	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
		File folder = new File((args.length > 1) ? args[1] : "src/main/assets/Audio283310");
		new StreamServer(port, folder, 32, 128).start();
		System.out.println("StreamServer on http://127.0.0.1:" + port + "/ serving " + folder);
	}
}
