/*
 * Stand-in for the registration (licence) server that DataBaseManager asks on the first start.
 * It always answers "not registered": {"posts":[{"isUserRegistered":0}]}, whatever the simnumber.
 * It listens on 127.0.0.1, port 80; stubs/hosts points regcheck.example at this machine.
 * It keeps the last query it was asked.
 */
package regcheck;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer
{
	public static volatile String lastQuery;

	public static HttpServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/webservice_luxmeter.php", exchange -> {
			lastQuery = exchange.getRequestURI().getQuery();
			byte[] body = "{\"posts\":[{\"isUserRegistered\":0}]}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
