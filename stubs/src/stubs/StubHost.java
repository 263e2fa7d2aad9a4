/*
 * Stand-in hosting for the servers the app talks to (stubs/, not part of the app): one
 * com.sun.net.httpserver.HttpServer per host name and port, bound to the loopback address that
 * stubs/hosts gives that name; on port 443 an HttpsServer with the certificate of
 * stubs/registry.p12, which names every https host the app uses. Several stand-ins that share a
 * host (the update server and the corrections endpoint) add their paths to the same server.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
			if (port == 443)
			{
				HttpsServer https = HttpsServer.create(address, 0);
				https.setHttpsConfigurator(new HttpsConfigurator(tls()));
				server = https;
			}
			else
				server = HttpServer.create(address, 0);
			server.start();
			servers.put(key, server);
		}
		return server;
	}

	/** TLS with the key and certificate of stubs/registry.p12. */
	static SSLContext tls() throws IOException
	{
		try
		{
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(DeviceRegistry.KEYSTORE))
			{
				keys.load(in, DeviceRegistry.PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, DeviceRegistry.PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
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
