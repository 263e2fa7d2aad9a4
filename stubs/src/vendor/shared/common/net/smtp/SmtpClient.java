/*
 * Stand-in for the vendor SMTP client library (vendor.shared.common.net.smtp.SmtpClient), which no
 * package registry serves. Only the members ActivityContactPicker and LoginClickListener call;
 * the work is handed on to commons-net's AuthenticatingSMTPClient (connect, reply codes,
 * setSender, addRecipient, sendMessageData, logout and disconnect are its own).
 */
package vendor.shared.common.net.smtp;

import java.io.IOException;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;

public class SmtpClient extends AuthenticatingSMTPClient
{
	public SmtpClient(String encoding)
	{
		super("TLS", encoding);
	}

	/** Nothing to set up: commons-net's defaults serve. */
	public void initialize()
	{
	}

	/** Nothing to configure: commons-net's defaults serve. */
	public void configure()
	{
	}

	/** connect(host) goes to the SMTP port. */
	public void prepare()
	{
		setDefaultPort(DEFAULT_PORT);
	}

	/**
	 * EHLO, STARTTLS when the server offers it, then AUTH PLAIN. The reply code is left for the
	 * caller to check: 235 when the login was accepted.
	 */
	public void login(String hostname, String userName, String password) throws IOException
	{
		elogin(hostname);
		if (getReplyString().contains("STARTTLS") && execTLS())
			elogin(hostname);
		try
		{
			auth(AUTH_METHOD.PLAIN, userName, password);
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	/** Ends the data phase after the message writer is closed: true when the server took it. */
	public boolean completeMessage() throws IOException
	{
		return completePendingCommand();
	}

	/** Ends the session (QUIT) and drops the connection. */
	public void close() throws IOException
	{
		if (isConnected())
		{
			logout();
			disconnect();
		}
	}
}
