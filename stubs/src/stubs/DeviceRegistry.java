/*
 * Stand-in for the device registry (POST https://registry.example/api/device/register, used by
 * DeviceRegistrationTask; stubs/hosts points registry.example at 127.0.0.5). An HttpsServer on
 * port 443 with the self-signed certificate of stubs/registry.p12 (password "changeit"), which
 * also names the update server's hosts; a client trusts it by taking that file as its trust
 * store. It keeps each form it is sent and answers with the status set in `status` (200 unless
 * told otherwise).
 * Command line: java stubs.DeviceRegistry [status]
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DeviceRegistry
{
	public static final String KEYSTORE = "stubs/registry.p12";
	public static final String PASSWORD = "changeit";

	/** The status the next requests are answered with. */
	public static volatile int status = 200;
	/** The forms received, in order. */
	public static final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	private static HttpsServer server;

	private DeviceRegistry() {}

	public static synchronized void start() throws Exception
	{
		if (server != null)
			return;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("registry.example"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StubHost.tls()));
		server.createContext("/api/device/register", exchange -> {
			Map<String, String> form = StubHost.readForm(exchange.getRequestBody());
			synchronized (requests)
			{
				requests.add(form);
			}
			int code = "POST".equals(exchange.getRequestMethod()) ? status : 405;
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
			status = Integer.parseInt(args[0]);
		start();
		System.out.println("Device registry on https://registry.example:443, answering " + status);
	}
}
