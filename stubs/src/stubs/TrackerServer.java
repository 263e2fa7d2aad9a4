/*
 * Stand-in for the tracker (POST http://www.listings-tracker.example/api/tracker/android, sent by
 * DbSession.sendXmlReport): it unpacks the xml field (gzip-base64 when compression says so),
 * prints what it got, keeps it for a look, and answers 200, or 503 while told to refuse.
 * Run from a command line: java -Djdk.net.hosts.file=stubs/hosts -cp <classes> stubs.TrackerServer [refuse]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class TrackerServer
{
	/** The reports received (the unpacked xml), oldest first, refused ones too. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/** While set, every report is answered 503. */
	public static volatile boolean refuse;

	private static boolean started;

	private TrackerServer() {}

	public static synchronized void start() throws IOException
	{
		if (started)
			return;
		StubHost.at("www.listings-tracker.example", 80).createContext("/api/tracker/android", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> form = StubHost.readForm(exchange.getRequestBody());
				String xml = form.containsKey("xml") ? form.get("xml") : "";
				if ("gzip-base64".equals(form.get("compression")))
					xml = gunzip(Base64.getMimeDecoder().decode(xml));
				received.add(xml);
				System.out.println("tracker stand-in received from " + form.get("uuid") + " ("
						+ form.get("app_name") + " " + form.get("app_version") + "): " + xml
						+ (refuse ? " -> refused" : ""));
				exchange.sendResponseHeaders(refuse ? 503 : 200, -1);
				exchange.close();
			}
		});
		started = true;
	}

	private static String gunzip(byte[] bytes) throws IOException
	{
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	/** With the argument "refuse" it answers every report 503. */
	public static void main(String[] args) throws IOException
	{
		refuse = args.length > 0 && args[0].equals("refuse");
		start();
		System.out.println("tracker stand-in: listening at http://www.listings-tracker.example/api/tracker/android");
	}
}
