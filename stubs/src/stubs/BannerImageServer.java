/*
 * Stand-in for the banner image server (api.directory-service.example:8802) that
 * BannerImageManager.downloadBanners fetches from: GET /bannerimages/image?filename=NAME answers
 * the file NAME of a folder, 404 when there is no such file in it.
 * From the command line: java -Djdk.net.hosts.file=stubs/hosts stubs.BannerImageServer FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;

public final class BannerImageServer implements HttpHandler
{
	public static final String HOST = "api.directory-service.example";
	public static final int PORT = 8802;
	public static final String PATH = "/bannerimages/image";

	private final File folder;

	private BannerImageServer(File folder)
	{
		this.folder = folder;
	}

	/** Serves the files of folder (replacing the folder served before). */
	public static void serve(File folder) throws IOException
	{
		com.sun.net.httpserver.HttpServer server = StubHost.at(HOST, PORT);
		try
		{
			server.removeContext(PATH);
		}
		catch (IllegalArgumentException e)
		{
		}
		server.createContext(PATH, new BannerImageServer(folder));
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String name = null;
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith("filename="))
					name = URLDecoder.decode(pair.substring(9), "UTF-8");
		File file = name == null ? null : new File(folder, name);
		boolean found = file != null && file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "no such image".getBytes("UTF-8");
		String type = found ? URLConnection.guessContentTypeFromName(name) : "text/plain";
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		serve(new File(args.length > 0 ? args[0] : "."));
		System.out.println("Serving " + (args.length > 0 ? args[0] : ".") + " at http://" + HOST + ":" + PORT + PATH + "?filename=NAME");
	}
}
