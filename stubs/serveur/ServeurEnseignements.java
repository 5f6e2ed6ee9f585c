package serveur;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the app's server, whose fixed address can't be had here. It answers the one request
 * that the app's Java code makes of it, GET /mobile/js/genereplaylistaudio.json.php, with the list
 * of the teachings it holds in a tab-separated file (title, artist, mp3 file name, album), each mp3
 * URL on this server's /audio/ path (it holds no audio: those paths answer 404, like any other).
 * The app reaches it through the JVM's http.proxyHost and http.proxyPort settings.
 */
public class ServeurEnseignements {

	public static HttpServer start(String teachingsFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String audioUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
		server.createContext("/mobile/js/genereplaylistaudio.json.php", exchange -> {
			StringBuilder json = new StringBuilder();
			for (String line : Files.readAllLines(Paths.get(teachingsFile), StandardCharsets.UTF_8)) {
				String[] field = line.split("\t");
				if (field.length == 4) {
					json.append(json.length() == 0 ? "" : ",").append("{\"title\":").append(quote(field[0]))
							.append(",\"artist\":").append(quote(field[1]))
							.append(",\"mp3\":").append(quote(audioUrl + field[2]))
							.append(",\"album_title\":").append(quote(field[3])).append('}');
				}
			}
			byte[] body = ("{\"enseignements\":[" + json + "]}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
