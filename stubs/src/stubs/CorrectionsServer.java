/*
 * Stand-in for the corrections endpoint of the update server (POST
 * https://www.updates.example/api/corrections/device, sent by EditContactDialog.sendCorrection):
 * it prints each form it receives, keeps it for a look, and answers 200, or 503 while told to
 * refuse.
 * Run from a command line: java -Djdk.net.hosts.file=stubs/hosts -cp <classes> stubs.CorrectionsServer [refuse]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CorrectionsServer
{
	/** The forms received, oldest first, each field name to value. */
	public static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** While set, every form is answered 503. */
	public static volatile boolean refuse;

	private static boolean started;

	private CorrectionsServer() {}

	public static synchronized void start() throws IOException
	{
		if (started)
			return;
		StubHost.at("www.updates.example", 443).createContext("/api/corrections/device", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> form = StubHost.readForm(exchange.getRequestBody());
				System.out.println("corrections stand-in received: " + form);
				received.add(form);
				exchange.sendResponseHeaders(refuse ? 503 : 200, -1);
				exchange.close();
			}
		});
		started = true;
	}

	public static void main(String[] args) throws IOException
	{
		refuse = args.length > 0 && args[0].equals("refuse");
		start();
	}
}
