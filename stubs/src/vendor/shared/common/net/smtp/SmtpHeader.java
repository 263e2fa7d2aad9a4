/*
 * Stand-in for the vendor SMTP library's message header (vendor.shared.common.net.smtp.SmtpHeader),
 * which no package registry serves: commons-net's SimpleSMTPHeader (From, To, Subject, Date; its
 * toString() is the header text ending in the blank line before the body).
 */
package vendor.shared.common.net.smtp;

import org.apache.commons.net.smtp.SimpleSMTPHeader;

public class SmtpHeader extends SimpleSMTPHeader
{
	public SmtpHeader(String from, String to, String subject)
	{
		super(from, to, subject);
	}
}
