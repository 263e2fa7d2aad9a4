package com.nortetec.elist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The application's state: the installed directories (in the user's order), the current one,
 * and the settings kept in the preferences "smartlist".
 *
 * ActivityDatabases.loadDatabases hands the names of the installed .list files (without the
 * extension) to setEntries(Context, List); the order the user chose is kept, new names are added
 * at the end and names no longer installed are dropped.
 */
public final class smartlist
{
	private static final String PREFS = "smartlist";

	/**
	 * State is static: one copy for the whole process.
	 */
	private static Context appContext;
	private static DatabaseListAdapter database;
	private static int position;

	private static String appName = "";
	private static String appYear = "";
	private static String versionName = "";
	private static int disclosureAgreed;
	private static int listFontSize = 16;
	private static int viewFontSize = 16;
	private static String userEmailPassword = "";

	private smartlist()
	{
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Loads the settings and, the first time, the directories in their saved order.
	 */
	public static void ensureLoaded(Context context)
	{
		// A null database means not loaded yet.
		if (database == null)
			loadSettings(context);
	}

	static void loadSettings(Context context)
	{
		appContext = context.getApplicationContext();
		SharedPreferences p = prefs(appContext);

		appName = appContext.getString(R.string.app_name);
		appYear = appContext.getString(R.string.app_year);
		try {
			versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}

		disclosureAgreed = p.getInt("DisclosureAgreed", 0);
		listFontSize = p.getInt("ListFontSize", 16);
		viewFontSize = p.getInt("ViewFontSize", 16);
		userEmailPassword = p.getString("UserEmailPassword", "");

		// Settings are read again on each call, but the directory list is built only once.
		if (database == null)
		{
			database = new DatabaseListAdapter(appContext);
			String order = p.getString("DatabaseOrder", "");
			List<String> names = new ArrayList<String>();
			// The order is stored as names each ending in a newline: "b\na\n" gives b, a. Empty
			// pieces are skipped.
			for (String name : order.split("\n"))
				if (name.length() > 0)
					names.add(name);
			database.setNames(names);
			// An unknown or missing current name gives -1, which falls back to the first entry.
			position = Math.max(0, indexOf(p.getString("CurrentList", "")));
		}
	}

	/**
	 * Sets the installed directories (names of the .list files without the extension).
	 */
	static void setEntries(Context context, List<String> names)
	{
		ensureLoaded(context);
		// Taken before the list changes, so the same directory stays current by name. If it is
		// gone, the first one is current.
		String current = getCurrentName();
		List<String> order = new ArrayList<String>();
		// Saved order first for names still installed, then new names in the order given. Saved
		// [b, a, c] with installed [a, b, d] gives [b, a, d].
		for (int i = 0; i < database.getCount(); i++)
			if (names.contains(database.getName(i)))
				order.add(database.getName(i));
		for (String name : names)
			if (!order.contains(name))
				order.add(name);
		database.setNames(order);
		position = Math.max(0, indexOf(current));
		saveOrder();
	}

	private static void saveOrder()
	{
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < database.getCount(); i++)
			order.append(database.getName(i)).append('\n');
		// commit writes synchronously, so the order is saved when this returns.
		prefs(appContext).edit().putString("DatabaseOrder", order.toString())
			.putString("CurrentList", getCurrentName()).commit();
	}

	static String getAppName() { return appName; }

	static String getAppYear() { return appYear; }

	static String getVersionName() { return versionName; }

	static int getCount() { return database == null ? 0 : database.getCount(); }

	static int getPosition() { return position; }

	static int indexOf(String name)
	{
		for (int i = 0; i < getCount(); i++)
			if (database.getName(i).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	static int getDatabaseIndex(String name) { return indexOf(name); }

	/**
	 * The version of the installed directory, as its file states it.
	 */
	static String getDatabaseVersion(int index)
	{
		ListingDatabase db = database.getDatabase(index);
		return db == null ? "" : db.getDatabaseEdition();
	}

	static String getItemName(int index) { return database.getName(index); }

	static String getItemSubtitle(int index) { return getDatabaseVersion(index); }

	/**
	 * The error met when the directory could not be opened.
	 */
	static String getItemDetail(int index) { return database.getDetail(index); }

	/**
	 * Makes the entry at index the current one, opening it when open is set.
	 */
	static ListingDatabase selectEntry(int index, boolean open)
	{
		// no entry has a negative index (an ad rotator of no directory names none)
		if (index < 0)
			return null;
		position = index;
		prefs(appContext).edit().putString("CurrentList", getCurrentName()).commit();
		ListingDatabase db = getCurrentEntry();
		if (open && db != null)
			db.open(appContext);
		return db;
	}

	public static ListingDatabase getCurrentEntry()
	{
		// With no entries, or position past the end, there is no current entry.
		return position < getCount() ? database.getDatabase(position) : null;
	}

	static ListingDatabase loadCurrentEntry(Context context)
	{
		ensureLoaded(context);
		return getCurrentEntry();
	}

	static String getCurrentName() { return position < getCount() ? database.getName(position) : ""; }

	public static String getCurrentTitle() { return position < getCount() ? database.getTitle(position) : ""; }

	static String getCurrentSubtitle() { return position < getCount() ? getItemSubtitle(position) : ""; }

	static DatabaseListAdapter getDatabase(Context context)
	{
		ensureLoaded(context);
		return database;
	}

	/**
	 * Moves an entry up (delta -1) or down (+1); false when it is already at that end.
	 */
	static boolean moveItem(int index, int delta)
	{
		int target = index + delta;
		// Both the entry and its target must be in range: moving index 0 by -1 returns false.
		if (index < 0 || index >= getCount() || target < 0 || target >= getCount())
			return false;
		database.swap(index, target);
		// The current entry follows its row.
		if (position == index)
			position = target;
		else if (position == target)
			position = index;
		saveOrder();
		database.notifyDataSetChanged();
		return true;
	}

	/**
	 * Deletes the directory's file and its entry. When it was the home screen's current list,
	 * the entry that takes its place becomes the home screen's open list.
	 */
	static void removeItem(ActivityHome home, int index)
	{
		boolean wasCurrent = (index == position);
		// Taken before the removal, since position may point elsewhere afterwards.
		ListingDatabase removed = wasCurrent ? home.currentList : null;
		String name = database.getName(index);

		database.remove(index);
		// An entry removed before the current one shifts it down: position 3 after removing 1 is
		// 2. Removing the current last entry moves to the new last. Removing entry 0 when it is
		// current keeps 0, the next entry.
		if (position > index || position >= getCount())
			position = Math.max(0, position - 1);
		// The file is looked for under the lowercased name.
		new File(ActivityDatabases.getDatabaseDirectory(home), name.toLowerCase() + ".list").delete();
		saveOrder();
		database.notifyDataSetChanged();

		if (wasCurrent && removed != null)
		{
			removed.close(home);
			home.currentList = getCurrentEntry();
			if (home.currentList != null)
				home.currentList.open(home);
			// the home screen starts again, with the new current directory's ads
			home.startActivity(new Intent(home, ActivityHome.class));
			home.finish();
		}
	}

	static int getDisclosureAgreed() { return disclosureAgreed; }

	static void setDisclosureAgreed(int agreed, Context context)
	{
		// Memory and preferences are updated together.
		disclosureAgreed = agreed;
		prefs(context).edit().putInt("DisclosureAgreed", agreed).commit();
	}

	static int getListFontSize() { return listFontSize; }

	static void setListFontSize(int size, Context context)
	{
		listFontSize = size;
		prefs(context).edit().putInt("ListFontSize", size).commit();
	}

	public static int getViewFontSize() { return viewFontSize; }

	static void setViewFontSize(int size, Context context)
	{
		viewFontSize = size;
		prefs(context).edit().putInt("ViewFontSize", size).commit();
	}

	/**
	 * The device's own id, made once and kept.
	 */
	static String getUuid(Context context)
	{
		SharedPreferences p = prefs(context);
		String uuid = p.getString("Uuid", "");
		// Made on the first request and then returned unchanged while the preferences last.
		if (uuid.length() == 0)
		{
			uuid = UUID.randomUUID().toString();
			p.edit().putString("Uuid", uuid).commit();
		}
		return uuid;
	}

	/**
	 * The id sent as the contact of an update request.
	 */
	static String getUuidEmail(Context context) { return getUuid(context); }

	/**
	 * The e-mail login, stored encrypted as setLoginCredentials was given it.
	 */
	static String getUserEmailLogin(Context context) { return prefs(context).getString("UserEmailLogin", ""); }

	static String getUserEmailPassword() { return userEmailPassword; }

	static void setLoginCredentials(String user, String password, Context context)
	{
		// The password is also kept in memory for getUserEmailPassword. The login is read from
		// preferences each time.
		userEmailPassword = password;
		prefs(context).edit().putString("UserEmailLogin", user).putString("UserEmailPassword", password).commit();
	}

	static void setLastContactShare(long time, int first, int second, Context context)
	{
		prefs(context).edit().putLong("LastContactShare", time).putInt("LastContactShareFirst", first)
			.putInt("LastContactShareSecond", second).commit();
	}

	static void setGcmAuthentication(String registrationId, Context context)
	{
		prefs(context).edit().putString("GcmAuthentication", registrationId).commit();
	}
}
