/*
 * Stand-in of the newspaper's server, for runs and tests on this machine (the real one is not
 * reachable here). It serves, from a data folder laid out as HEADING/DATE/FILE:
 *   /auto?testata=HEADING...    a tar.gz of the heading's editions, entries named DATE_HEADING/FILE;
 *   /info?testata=H&data=D...   the edition's information: never consultable, as entitlement is not rebuilt;
 *   /editions/HEADING/DATE/FILE the edition's files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class NewspaperServer {
	private final HttpServer server;
	private final File dataFolder;

	public NewspaperServer(File dataFolder, int port) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/auto", this::archive);
		server.createContext("/info", this::info);
		server.createContext("/editions/", this::file);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void archive(HttpExchange exchange) throws IOException {
		String heading = parameter(exchange, "testata");
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(archive))) {
			for (File edition : sorted(new File(dataFolder, heading))) {
				for (File content : sorted(edition)) {
					TarArchiveEntry entry = new TarArchiveEntry(edition.getName() + "_" + heading + "/" + content.getName());
					entry.setSize(content.length());
					tar.putArchiveEntry(entry);
					tar.write(Files.readAllBytes(content.toPath()));
					tar.closeArchiveEntry();
				}
			}
		}
		respond(exchange, 200, "application/x-gzip", archive.toByteArray());
	}

	/**
	 * No edition has a thumbnail apart from its first page's, which the app finds under /editions.
	 */
	private void info(HttpExchange exchange) throws IOException {
		respond(exchange, 200, "application/json", "{\"thumbUrl\":\"\",\"consultabile\":false}".getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		File content = new File(dataFolder, exchange.getRequestURI().getPath().substring("/editions/".length()));
		String name = content.getName();
		String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".pdf") ? "application/pdf" : "application/json";
		if (content.isFile())
			respond(exchange, 200, type, Files.readAllBytes(content.toPath()));
		else
			respond(exchange, 404, "text/plain", new byte[0]);
	}

	private static File[] sorted(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	/**
	 * @return the decoded value of the request's query parameter, or "" when it has none
	 */
	static String parameter(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return "";
	}

	public static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
