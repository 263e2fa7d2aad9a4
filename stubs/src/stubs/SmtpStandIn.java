/*
 * Stand-in for the mail server smtp.gmail.com (stubs/, not part of the app). stubs/hosts points
 * that name at 127.0.0.6; this server listens there on the SMTP port (25) that the app's
 * openSmtp connects to. It takes the one login it is given (AUTH PLAIN), refuses any other,
 * refuses mail before a login, and keeps each mail it receives.
 *
 * From the command line (as root, for port 25):
 *   java -Djdk.net.hosts.file=stubs/hosts -cp <classes> stubs.SmtpStandIn USER PASSWORD [HOST [PORT]]
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public final class SmtpStandIn implements Runnable
{
	public static final String HOST = "smtp.gmail.com";
	public static final int PORT = 25;

	/** One mail as it came in: the envelope and the DATA text (headers and body). */
	public static final class Mail
	{
		public String from;
		public final List<String> to = new ArrayList<String>();
		public String data;
	}

	public final List<Mail> received = Collections.synchronizedList(new ArrayList<Mail>());
	private final String user;
	private final String password;
	private final ServerSocket server;

	public SmtpStandIn(String host, int port, String user, String password) throws IOException
	{
		this.user = user;
		this.password = password;
		server = new ServerSocket(port, 10, InetAddress.getByName(host));
		Thread t = new Thread(this, "smtp-stand-in");
		t.setDaemon(true);
		t.start();
	}

	/** The stand-in for smtp.gmail.com on port 25. */
	public static SmtpStandIn start(String user, String password) throws IOException
	{
		return new SmtpStandIn(HOST, PORT, user, password);
	}

	public void stop() throws IOException
	{
		server.close();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket s = server.accept();
				new Thread(new Runnable() {
					public void run()
					{
						try
						{
							session(s);
						}
						catch (IOException e)
						{
						}
						finally
						{
							try { s.close(); } catch (IOException e) {}
						}
					}
				}).start();
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	private void session(Socket s) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		boolean authed = false;
		Mail mail = null;
		reply(out, "220 " + HOST + " stand-in ESMTP ready");
		String line;
		while ((line = in.readLine()) != null)
		{
			String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
			String arg = line.length() > 5 ? line.substring(5).trim() : "";
			// Only AUTH PLAIN and 8BITMIME are advertised and no STARTTLS is offered, so a client
			// logs in over plain text here, unlike smtp.gmail.com, which offers STARTTLS and
			// further login mechanisms such as LOGIN and XOAUTH2.
			if (cmd.equals("EHLO"))
				reply(out, "250-" + HOST + " greets " + arg + "\r\n250-AUTH PLAIN\r\n250 8BITMIME");
			else if (cmd.equals("AUTH"))
			{
				String[] parts = arg.split(" ");
				if (!parts[0].equalsIgnoreCase("PLAIN"))
				{
					reply(out, "504 5.7.4 Unrecognized authentication type");
					continue;
				}
				String token = parts.length > 1 ? parts[1] : null;
				if (token == null)
				{
					reply(out, "334 ");
					token = in.readLine();
				}
				authed = checkLogin(token);
				reply(out, authed ? "235 2.7.0 Accepted" : "535 5.7.8 Username and Password not accepted");
			}
			else if (cmd.equals("MAIL"))
			{
				if (!authed)
					reply(out, "530 5.7.0 Authentication Required");
				else
				{
					mail = new Mail();
					mail.from = address(arg);
					reply(out, "250 2.1.0 OK");
				}
			}
			else if (cmd.equals("RCPT"))
			{
				if (mail == null)
					reply(out, "503 5.5.1 MAIL first");
				else
				{
					mail.to.add(address(arg));
					reply(out, "250 2.1.5 OK");
				}
			}
			else if (cmd.equals("DATA"))
			{
				if (mail == null || mail.to.isEmpty())
				{
					reply(out, "503 5.5.1 RCPT first");
					continue;
				}
				reply(out, "354 Go ahead");
				StringBuilder data = new StringBuilder();
				while ((line = in.readLine()) != null && !line.equals("."))
					data.append(line.startsWith(".") ? line.substring(1) : line).append("\n");
				mail.data = data.toString();
				received.add(mail);
				mail = null;
				reply(out, "250 2.0.0 OK queued");
			}
			else if (cmd.equals("QUIT"))
			{
				reply(out, "221 2.0.0 closing connection");
				return;
			}
			else
				reply(out, "502 5.5.1 Unrecognized command");
		}
	}

	private boolean checkLogin(String token)
	{
		try
		{
			String[] p = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.UTF_8).split("\0", -1);
			return p.length == 3 && p[1].equals(user) && p[2].equals(password);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	private static String address(String arg)
	{
		int a = arg.indexOf('<'), b = arg.indexOf('>');
		return a >= 0 && b > a ? arg.substring(a + 1, b) : arg.substring(arg.indexOf(':') + 1).trim();
	}

	private static void reply(Writer out, String text) throws IOException
	{
		out.write(text + "\r\n");
		out.flush();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: SmtpStandIn USER PASSWORD [HOST [PORT]]");
			System.exit(2);
		}
		String host = args.length > 2 ? args[2] : HOST;
		int port = args.length > 3 ? Integer.parseInt(args[3]) : PORT;
		SmtpStandIn s = new SmtpStandIn(host, port, args[0], args[1]);
		System.out.println("SMTP stand-in for " + host + " on " + s.server.getInetAddress().getHostAddress() + ":" + port
				+ ", login " + args[0]);
		Thread.currentThread().join();
	}
}
