/*
 * Stand-in of the URL-shortening service that APIManager.getTinyUrl asks, for runs and tests on
 * this machine (the real service is not reachable here; the JVM setting jdk.net.hosts.file points
 * its host name at 127.0.0.1). It answers /api-create.php?url=URL with a short URL of its own,
 * the same one each time for the same URL.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TinyUrlServer {
	private final HttpServer server;
	private final Map<String, String> shortUrls = new HashMap<String, String>();

	public TinyUrlServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api-create.php", this::shorten);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void shorten(HttpExchange exchange) throws IOException {
		String url = NewspaperServer.parameter(exchange, "url");
		String shortUrl;
		synchronized (shortUrls) {
			shortUrl = shortUrls.computeIfAbsent(url, u -> "http://tinyurl.com/" + Integer.toString(shortUrls.size() + 1, 36));
		}
		NewspaperServer.respond(exchange, 200, "text/plain", shortUrl.getBytes(StandardCharsets.UTF_8));
	}
}
