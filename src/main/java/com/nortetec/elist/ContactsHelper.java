/*
 * Writes directory listings into the Android contacts provider in two ways. addContact creates a
 * temporary raw contact under a private account name and type, stores its normalized number in
 * SYNC4, and puts it in a hidden group whose id comes from getOrCreateGroup and findGroupId and is
 * cached in tempGroupId. cleanTemporaryContacts later deletes those temporary raw contacts whose
 * stored number no longer appears in the call log. saveContact instead builds a full contact under
 * a device account and opens it in the system editor. Most failures are caught and logged, not
 * thrown.
 */
package com.nortetec.elist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ContactsHelper{

	/**
	 * Id of the hidden temporary group. It is set on the first addContact call and reused after
	 * that; if lookup and creation both fail it stays null, so the next addContact tries again.
	 */
	static String tempGroupId = null;

	/**
	 * Returns the group's id. When findGroupId finds no group with this title, an invisible group
	 * is inserted first. The result always comes from a second lookup, so it is null if the insert
	 * failed.
	 */
	private static String getOrCreateGroup(Context context, String groupName){
		String groupId = findGroupId(context, groupName);
		if(groupId==null){
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The group uses the same account name and type that addContact and
			// cleanTemporaryContacts use for the temporary raw contacts.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
					.withValue(ContactsContract.Groups.TITLE, groupName)
					.withValue(ContactsContract.Groups.GROUP_VISIBLE, false)
					.withValue(ContactsContract.Groups.ACCOUNT_NAME, "com.nortetec.elist")
					.withValue(ContactsContract.Groups.ACCOUNT_TYPE, "temp").build());
			try{
				ContentValues values = new ContentValues();
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				// The Settings row, with UNGROUPED_VISIBLE 0, hides that account's contacts that
				// belong to no group. It is inserted only after the group batch succeeds, because
				// an exception there skips straight to the catch.
				values.put(ContactsContract.Settings.ACCOUNT_NAME, "com.nortetec.elist");
				values.put(ContactsContract.Settings.ACCOUNT_TYPE, "temp");
				values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 0);
				context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI,values);
			} 	catch(Exception e){ e.printStackTrace(); }
		}
		return findGroupId(context,groupName);
	}

	/**
	 * Works in two passes. First it maps each normalized call-log number to its call date; the
	 * query sorts by date ascending, so a later call overwrites an earlier one. Then it walks the
	 * temporary account's raw contacts and deletes each one whose SYNC4 number is not a key of
	 * that map.
	 */
	static void cleanTemporaryContacts(Context context){
		try{
			String[] CALL_PROJECTION = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, };
			Cursor cur = null;
			HashMap<String,Date> callers = null;
			cur = context.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, CALL_PROJECTION, null, null, CallLog.Calls.DATE + " ASC");
			String number;
			int numberCol, dateCol;
			Date date;
			// A null cursor throws here, and the outer catch ends the whole cleanup with a log
			// line.
			callers = new HashMap<String,Date>(cur.getCount());
			numberCol = cur.getColumnIndex(CallLog.Calls.NUMBER);
			dateCol = cur.getColumnIndex(CallLog.Calls.DATE);
			while(cur.moveToNext()){
				number = cur.getString(numberCol);
				date = new Date(cur.getLong(dateCol));
				number = Listing.normalizeNumber(number);
				// Numbers that normalize to an empty string are left out of the map.
				if(number.length()>0) callers.put(number, date);
			}
			cur.close();
			// The account name and type parameters limit the rows to the temporary account that
			// addContact writes to.
			Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, "com.nortetec.elist")
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, "temp").build();
			cur = context.getContentResolver().query(rawContactUri, new String [] { RawContacts._ID, RawContacts.SYNC4 }, null, null, null);
			String id = "";
			while(cur.moveToNext()){
				id = cur.getString(0);
				// A raw contact with no stored number is compared as an empty string. That is
				// never a key, so such a contact is always deleted.
				number = cur.getString(1); if(number==null) number= "";

				// keep temporary contacts whose number is still in the call log
				if(callers.containsKey(Listing.normalizeNumber(number))){
					continue;
				}

				// The deletes carry CALLER_IS_SYNCADAPTER, so rows are removed outright, not just
				// flagged as deleted. A failed batch is logged, and the loop goes on with the next
				// raw contact.
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				// delete phone number/contact info
				ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()).withSelection( Data.RAW_CONTACT_ID + "=?", new String[] { id }).build());
				// delete raw contact entry
				ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()).withSelection( RawContacts._ID + "=?", new String[] { id }).build());
				try{ context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops); }
				catch(Exception er) { Log.e("ADD_CONTACT", "Exception encoutered while deleting contacts: " + er); }
			}
			cur.close();
		} catch (Exception e) {
			Log.e("ADD_CONTACT", "Exception encoutered while cleaning contacts: " + e);
		}
	}

	/**
	 * Builds the display name as "Last, First & Spouse" and leaves out each empty part, so a
	 * listing with only a last name gives just that name.
	 */
	public static void addContact(Context context, Listing contact){
		try{
			String name = contact.lastName;
			if(contact.firstName.length()>0) name += ", "+contact.firstName;
			if(contact.spouseName.length()>0) name += " & "+contact.spouseName;
			String phone = contact.phone;
			int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			if(contact.isBusiness) phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			// The group lookup runs at most once per process while it succeeds; every later call
			// reuses tempGroupId.
			if(tempGroupId==null)tempGroupId = getOrCreateGroup(context,"SmartList-Temp");
			// Each data row back-references the raw contact insert at index 0 of this batch, so
			// the contact and its rows go in through one applyBatch call. Aggregation is disabled
			// so the temporary contact is not merged with existing contacts. SYNC4 holds the
			// normalized number that cleanTemporaryContacts compares against the call log.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// raw contact table entry
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, "temp")
					.withValue(RawContacts.ACCOUNT_NAME, "com.nortetec.elist")
					.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
					.withValue(RawContacts.SYNC4, Listing.normalizeNumber(phone))
					.withValue(RawContacts.LAST_TIME_CONTACTED, System.currentTimeMillis())
					.build());
			/* name table entry */
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build()
			);
			// phone table entry
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
					.build()
			);
			// temporary account group membership
			if(tempGroupId!=null)
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, tempGroupId)
						.build()
				);
			// second phone number table entry
			phone = contact.phone2;
			// The second number reuses the home or work type chosen for the first number.
			if(phone.length()>0) ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
					.build()
			);
			// A failure here, or any earlier one such as a null name field, is only logged, and no
			// contact is shown to the user.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch(Exception e){
			Log.e("ADD_CONTACT", "Exception encoutered while inserting contact: " + e);
		}
	}

	/**
	 * Scans every group row and returns the _ID of the first row whose title equals groupName. It
	 * returns null when none matches or the query fails. Matching is by title only, across all
	 * accounts.
	 */
	private static String findGroupId(Context context, String groupName){
		String id=null, name;
		Cursor groups = null;
		try{
			groups = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
			groups.moveToFirst();
			for(int i=0, s=groups.getCount(), idColumn=groups.getColumnIndex(ContactsContract.Groups._ID), nameColumn=groups.getColumnIndex(ContactsContract.Groups.TITLE); i<s; i++){
				id = groups.getString(idColumn);
				name = groups.getString(nameColumn);
				if(groupName.equals(name)) break;
				// id is cleared after each mismatch, so a scan that ends without a match returns
				// null and not the last row's id.
				id = null;
				groups.moveToNext();
			}
		} catch(Exception ee){ ee.printStackTrace(); id = null; }
		finally{ if(groups!=null) groups.close(); }
		return id;
	}

	/**
	 * Creates a contact from each non-empty listing field and opens it in the system contact
	 * editor only when the whole save succeeded.
	 */
	public static void saveContact(Context context, Listing listing){
		Uri uri = null;
		boolean success = true;
		try{
			ContentValues values = new ContentValues();

			try{
				// If there are no accounts, or reading them fails, the raw contact is inserted
				// with no account values.
				Account [] accounts = AccountManager.get(context).getAccounts();
				int len = accounts.length;
				if(len>0){
					// prefer a Google account, else the first one
					int account = 0;
					for(int i=0; i<len; i++){
						if(accounts[i].type.equals("com.google")){
							account = i;
							break;
						}
					}
					values.put(RawContacts.ACCOUNT_TYPE, accounts[account].type);
					values.put(RawContacts.ACCOUNT_NAME, accounts[account].name);
				}
			} catch(Exception e){}

			// This raw row is inserted on its own. If the batch fails, the row is deleted again.
			uri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
			// If insert returns null, parseId throws. The catch then runs with uri still null, so
			// there is nothing to delete.
			long rawContactId = ContentUris.parseId(uri);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// The spouse is folded into the given name: first name "First" and spouse "Spouse"
			// give the given name "First & Spouse". A suffix is set only when there is no spouse.
			String name = listing.firstName;
			if(listing.spouseName.length()>0) name += " & "+listing.spouseName;
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, listing.lastName);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
			if(listing.prefix.length()>0) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, listing.prefix);
			if(listing.spouseName.length()==0 && listing.suffix.length()>0) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, listing.suffix);
			ops.add(builder.build());

			if(listing.phone.length()>0){
				int systemType = listing.isBusiness?ContactsContract.CommonDataKinds.Phone.TYPE_WORK:ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, listing.phone);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, systemType);
				ops.add(builder.build());
			}

			if(listing.phone2.length()>0){
				// phone type from the second number's label
				int systemType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				if(listing.phone2Label.toLowerCase().contains("mobile")) systemType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				else if(listing.phone2Label.toLowerCase().contains("office")) systemType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				else if(listing.phone2Label.toLowerCase().contains("fax")) systemType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
				else if(listing.phone2Label.toLowerCase().contains("main")) systemType = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
				else if(listing.phone2Label.toLowerCase().contains("pager")) systemType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
				else if(listing.phone2Label.toLowerCase().contains("home")) systemType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				else systemType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, listing.phone2);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, systemType);
				ops.add(builder.build());
			}

			// The postal row is written only when street is non-empty. City, region and postcode
			// are written only together with a street.
			if(listing.street.length()>0){
				int systemType = listing.isBusiness?ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, systemType);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, listing.street);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, listing.city);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, listing.region);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, listing.postcode);
				ops.add(builder.build());
			}

			if(listing.email.length()>0) ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, listing.email)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build()
			);

			if(listing.website.length()>0) ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, listing.website)
					.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
					.build()
			);
			if(listing.note.length()>0){
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Note.NOTE, listing.note)
						.build()
				);
			}
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch(Exception e){
			success = false;
			// Deleting the separately inserted raw contact removes a partly saved contact when the
			// data batch fails.
			if(uri!=null) try{ context.getContentResolver().delete(uri, null, null); } catch(Exception de){}
			Toast.makeText(context, "Failed to save contact!", Toast.LENGTH_SHORT).show();
			Log.e("ADD_CONTACT", "Exception encoutered while inserting contact: " + e);
		}
		// ACTION_EDIT on the new raw contact's uri hands it to the contacts app for editing.
		if(success && uri!=null)
			context.startActivity(new Intent(android.content.Intent.ACTION_EDIT, uri));
	}


}
