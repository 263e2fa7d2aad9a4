/*
 * Opens the app's SQLite database and defines its schema: a sharing table of time and data rows, a
 * view_tracker log of per-listing actions, and a banner_tracker table of per-listing counters with
 * a unique listing code. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
 * stored version is lower than DATABASE_VERSION. The step from version 1 adds only the tracker
 * tables, while any other step discards every table and rebuilds through onCreate.
 */
package com.nortetec.elist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so the tracker
	 * statements in onUpgrade must stay identical to those in onCreate for both paths to yield the
	 * same schema.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "elist.db";

	public DatabaseHelper(Context context) {
		// The application context is passed so the helper does not keep a short-lived Activity
		// alive.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(final SQLiteDatabase database) {
		{
			// _id is an integer primary key without autoincrement, so SQLite may reuse the id of a
			// deleted last row.
			final String statement = "create table sharing("
									 + " _id integer primary key,"
									 + " time integer not null,"
									 + " data integer not null);";
			database.execSQL(statement);
		}

		{
			// Phone, category and action may be null; only the listing code and time are required.
			final String statement = "create table view_tracker("
									 + " _id integer primary key autoincrement,"
									 + " listing_code text not null,"
									 + " listing_phone integer,"
									 + " listing_category integer,"
									 + " time integer not null,"
									 + " action text"
									 + ");";
			database.execSQL(statement);
		}

		{
			final String statement = "create table banner_tracker("
									 + " _id integer primary key autoincrement,"
									 + " listing_code text not null,"
									 + " listing_phone integer,"
									 + " count_shown integer,"
									 + " count_click integer,"
									 + " count_other_1 integer,"
									 + " count_other_2 integer,"
									 + " count_other_3 integer"
									 + ");";
			database.execSQL(statement);
		}

		{
			// The unique index makes a plain insert of a second row with an existing listing_code
			// fail, keeping one counter row per listing.
			final String statement = "CREATE UNIQUE INDEX listing_index on banner_tracker(listing_code);";
			database.execSQL(statement);
		}
	}

	// Method is called during an upgrade of the database;
	// version 1 is migrated, any other version is dropped and recreated
	@Override
	public void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only the exact step from 1 to 2 keeps data, because sharing already exists in version 1;
		// a jump such as 1 to 3 falls to the destructive branch.
		if ((oldVersion == 1) && (newVersion == 2)) {
			// version 2 adds the tracker tables and their index
			{
				final String statement = "create table view_tracker("
										 + " _id integer primary key autoincrement,"
										 + " listing_code text not null,"
										 + " listing_phone integer,"
										 + " listing_category integer,"
										 + " time integer not null,"
										 + " action text"
										 + ");";
				database.execSQL(statement);
			}

			{
				final String statement = "create table banner_tracker("
										 + " _id integer primary key autoincrement,"
										 + " listing_code text not null,"
										 + " listing_phone integer,"
										 + " count_shown integer,"
										 + " count_click integer,"
										 + " count_other_1 integer,"
										 + " count_other_2 integer,"
										 + " count_other_3 integer"
										 + ");";
				database.execSQL(statement);
			}

			{
				final String statement = "CREATE UNIQUE INDEX listing_index on banner_tracker(listing_code);";
				database.execSQL(statement);
			}
		} else {
			Log.w(DatabaseHelper.class.getName(), "Upgrading database from version "
												  + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// IF EXISTS lets the drops succeed on a file that lacks some of these tables.
			database.execSQL("DROP TABLE IF EXISTS sharing");
			database.execSQL("DROP TABLE IF EXISTS view_tracker");
			// dropping the table drops its index as well
			database.execSQL("DROP TABLE IF EXISTS banner_tracker");

			// Rebuilding through onCreate makes the recreated schema match a fresh install.
			onCreate(database);
		}
	}

}
