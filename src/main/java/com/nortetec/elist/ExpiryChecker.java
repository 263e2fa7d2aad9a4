package com.nortetec.elist;

import java.text.DateFormat;
import java.util.Date;

/**
 * Tells whether the current directory is out of date. A directory is good for a year from the
 * date its file carries (ListingDatabase.getDataVersion, a day number); in its last 30 days the
 * user is warned.
 */
public final class ExpiryChecker
{
	static final int STATE_VALID = 0;
	static final int STATE_WARNING = 1;
	static final int STATE_EXPIRED = 2;

	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static final int VALID_DAYS = 365;
	private static final int WARNING_DAYS = 30;

	private ExpiryChecker()
	{
	}

	/**
	 * The day the current directory expires, or -1 with no directory.
	 */
	private static long getExpiryDay()
	{
		ListingDatabase db = smartlist.getCurrentEntry();
		// Expiry day is the data's day number plus 365: day 16000 expires on day 16365.
		return db == null ? -1 : db.getDataVersion() + VALID_DAYS;
	}

	static int getStatus()
	{
		long expiry = getExpiryDay();
		if (expiry < 0)
			return STATE_VALID;
		// Days since the epoch in UTC, so the day turns at midnight UTC.
		long today = System.currentTimeMillis() / DAY;
		if (today >= expiry)
			return STATE_EXPIRED;
		// The warning spans the 30 days before expiry: expiry 16365 warns from day 16335 to 16364.
		if (today >= expiry - WARNING_DAYS)
			return STATE_WARNING;
		return STATE_VALID;
	}

	public static String getExpiryMessage()
	{
		long expiry = getExpiryDay();
		if (expiry < 0)
			return "";
		// The day goes back to milliseconds for formatting, shown in the device's time zone.
		String date = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(expiry * DAY));
		if (getStatus() == STATE_EXPIRED)
			return "This directory expired on " + date + ". Please check for updates.";
		return "This directory expires on " + date + ".";
	}
}
