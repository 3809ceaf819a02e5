// Stand-in for the eight news sites, which no machine here reaches: a small local HTTP
// server, used as the app's proxy through Java's http.proxyHost and http.proxyPort.
// It answers GET http://host/path?query with the file folder/host/path (404 when there
// is none), sent as application/octet-stream. The sample sites live beside this file.
package newssites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class NewsSites {

	public static HttpServer serve(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				File file = new File(new File(folder, uri.getHost()), uri.getPath());
				if( !file.isFile() ) {
					exchange.sendResponseHeaders(404, -1);
				}else{
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
