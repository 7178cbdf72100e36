import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the song server downloads.bluepeak.example: a small HTTP server on 127.0.0.1 that
 * answers a GET with the file of its folder named by the last part of the path, URL-decoded, and
 * 404 where there is none. The app reaches it as its HTTP proxy (http.proxyHost, http.proxyPort).
 * Usage: SongServer PORT FOLDER
 */
public class SongServer implements HttpHandler {
	private final File folder;

	SongServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new SongServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		File song = new File(folder, URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
		if (!song.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(song.toPath());
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
