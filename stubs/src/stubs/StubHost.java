/*
 * Stand-in hosting for the servers the app talks to (stubs/, not part of the app): one
 * com.sun.net.httpserver.HttpServer per host name and port, bound to the loopback address that
 * stubs/hosts gives that name. Several stand-ins that share a host (the update server and the
 * corrections endpoint) add their paths to the same server.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubHost
{
	private static final Map<String, HttpServer> servers = new HashMap<String, HttpServer>();

	private StubHost() {}

	/** The running server for host:port, started on first use. */
	public static synchronized HttpServer at(String host, int port) throws IOException
	{
		String key = host + ":" + port;
		HttpServer server = servers.get(key);
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
			server.start();
			servers.put(key, server);
		}
		return server;
	}

	/** The url-encoded form of a request body, field name to value. */
	public static Map<String, String> readForm(InputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
