/*
 * Stand-in hosting for the servers the app talks to (stubs/, not part of the app): one
 * com.sun.net.httpserver.HttpServer per host name and port, bound to the loopback address that
 * stubs/hosts gives that name. Several stand-ins that share a host (the update server and the
 * corrections endpoint) add their paths to the same server.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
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

	/** Stops every server started here. */
	public static synchronized void stopAll()
	{
		for (HttpServer server : servers.values())
			server.stop(0);
		servers.clear();
	}
}
