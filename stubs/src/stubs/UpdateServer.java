/*
 * Stand-in for the update server (https://www.updates.example, also reached as
 * local.updates.example): POST /api/downloads/updatesxml as UpdateFetcher asks it, and the files
 * its answers link to. It serves the .list files of one folder:
 * - action=list: one FILE per .list file; NAME and FILENAME from the file name, DISPLAYNAME,
 *   VERSION and INFO from the file's own header (its title, the version field that
 *   ListingDatabase.getDatabaseEdition reads, and its date);
 * - action=download&name=N: the FILE of N.list, whose LINK (/files/N.list) it then serves
 *   (404 when the folder holds no such file);
 * - each FILE's MINVERSION, the lowest app version it is for, is minVersion (none while empty).
 * Run from a command line: java -Djdk.net.hosts.file=stubs/hosts -cp <classes> stubs.UpdateServer FOLDER
 * (a client trusts it with stubs/registry.p12 as its trust store)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class UpdateServer
{
	/** The forms posted to /api/downloads/updatesxml, oldest first. */
	public static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** The MINVERSION of every FILE answered. */
	public static volatile String minVersion = "";

	private static volatile File folder;
	private static boolean started;

	// where the header sits in its record: 16 + 19 names of 16 bytes (the first is the title),
	// three shorts, then the 8-byte edition and the 16-byte date
	private static final int HEADER_VERSION = (16 + 19) * 16 + 6;
	private static final int HEADER_DATE = HEADER_VERSION + 8;

	private UpdateServer() {}

	/** Serves the .list files of this folder from now on (starting the server the first time). */
	public static synchronized void serve(File directory) throws IOException
	{
		folder = directory;
		if (started)
			return;
		StubHost.at("www.updates.example", 443).createContext("/api/downloads/updatesxml", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
		StubHost.at("www.updates.example", 443).createContext("/files/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
				System.out.println("update server stand-in: GET " + exchange.getRequestURI());
				if (!file.isFile())
				{
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		started = true;
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = StubHost.readForm(exchange.getRequestBody());
		System.out.println("update server stand-in received: " + form);
		received.add(form);

		List<File> files = new ArrayList<File>();
		if ("download".equals(form.get("action")))
		{
			File file = new File(folder, form.get("name") + ".list");
			if (!file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			files.add(file);
		}
		else
		{
			File[] all = folder.listFiles();
			Arrays.sort(all);
			for (File file : all)
				if (file.getName().endsWith(".list"))
					files.add(file);
		}

		String link = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><UPDATES>");
		xml.append("<STATUS>OK</STATUS><STATUSCODE>0</STATUSCODE><MESSAGE>").append(files.size()).append(" files</MESSAGE>");
		for (File file : files)
		{
			String fileName = file.getName();
			String name = fileName.substring(0, fileName.length() - ".list".length());
			String[] header = readHeader(file);
			xml.append("<FILE>");
			element(xml, "TYPE", "Database");
			element(xml, "NAME", name);
			element(xml, "DISPLAYNAME", header[0].length() > 0 ? header[0] : name);
			element(xml, "VERSION", header[1]);
			element(xml, "MINVERSION", minVersion);
			element(xml, "OS", "android");
			element(xml, "RECORDID", name);
			element(xml, "LINK", link + fileName);
			element(xml, "FILENAME", fileName);
			element(xml, "INFO", header[2]);
			xml.append("</FILE>");
		}
		xml.append("</UPDATES>");

		byte[] body = xml.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The title, edition and date of a .list file's header (record type 0). */
	static String[] readHeader(File file) throws IOException
	{
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try
		{
			int tableSize = in.readUnsignedShort();
			in.readUnsignedShort();
			int count = (tableSize - 4) / 4;
			// records follow the table back to back, each led by a compression byte
			long offset = 4 + count * 4L;
			long header = -1;
			for (int i = 0; i < count; i++)
			{
				int entry = in.readInt();
				int length = entry & 0xFFFFFF;
				if (((entry >>> 24) & 0xFF) == 0 && length > 0)
					header = offset + 1;
				offset += length;
			}
			if (header < 0)
				throw new IOException(file + " has no header");
			return new String[] { readString(in, header, 16), readString(in, header + HEADER_VERSION, 8),
					readString(in, header + HEADER_DATE, 16) };
		}
		finally
		{
			in.close();
		}
	}

	private static String readString(RandomAccessFile in, long position, int length) throws IOException
	{
		byte[] bytes = new byte[length];
		in.seek(position);
		in.readFully(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, "ISO-8859-1").trim();
	}

	private static void element(StringBuilder xml, String tag, String text)
	{
		xml.append('<').append(tag).append('>')
			.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
			.append("</").append(tag).append('>');
	}

	public static void main(String[] args) throws IOException
	{
		serve(new File(args.length > 0 ? args[0] : "stubs/data"));
		System.out.println("update server stand-in: serving " + folder.getAbsolutePath() + " at https://www.updates.example/");
	}
}
