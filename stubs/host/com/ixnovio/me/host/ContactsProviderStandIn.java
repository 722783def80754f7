// Stands in for the phone's Contacts provider (authority com.android.contacts), which Robolectric lacks: an
// in-memory SQLite store with the real ContactsContract column names, so that the app's own selections run as
// written. Only the URIs the app uses: contacts (by id and by lookup key), raw_contacts (deletes as the sync
// adapter remove the row, others only flag it deleted), data and data/phones, phone_lookup/<number>, groups and
// groups_summary, aggregation_exceptions. Aggregation is plain: one contact per live raw contact, joined only
// by a KEEP_TOGETHER aggregation exception; the contact's id is its lowest raw contact id.
package com.ixnovio.me.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContactsProviderStandIn extends ContentProvider
{
	private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_LOOKUP = 3, CONTACTS_LOOKUP_ID = 4,
			RAW_CONTACTS = 5, DATA = 6, DATA_ID = 7, PHONES = 8, PHONE_LOOKUP = 9, GROUPS = 10,
			GROUPS_SUMMARY = 11, AGGREGATION_EXCEPTIONS = 12;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "contacts", CONTACTS);
		sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
		sMatcher.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		sMatcher.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "data/#", DATA_ID);
		sMatcher.addURI(a, "data/phones", PHONES);
		sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		sMatcher.addURI(a, "groups", GROUPS);
		sMatcher.addURI(a, "groups_summary", GROUPS_SUMMARY);
		sMatcher.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private SQLiteDatabase mDb;

	/**
	 * Registers the stand-in under Robolectric (call in the test's or the start's setup).
	 */
	public static ContactsProviderStandIn Register()
	{
		return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Adds a contact as the phone's own contacts app does: a raw contact with no account, its name row and a
	 * mobile number row. Returns the raw contact id.
	 */
	public static long AddPhoneContact(Context context, String displayName, String number)
	{
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_TYPE);
		values.putNull(RawContacts.ACCOUNT_NAME);
		long rawContactId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values));

		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, displayName);
		cr.insert(Data.CONTENT_URI, values);

		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		cr.insert(Data.CONTENT_URI, values);
		return rawContactId;
	}

	@Override
	public boolean onCreate()
	{
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0)");
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0)");
		StringBuilder dataColumns = new StringBuilder();
		for (int i = 1; i <= 15; i++)
			dataColumns.append(", data").append(i).append(" TEXT");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0" + dataColumns + ")");
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, group_visible INTEGER NOT NULL DEFAULT 0, account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0, system_id TEXT)");
		mDb.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, raw_contact_id1 INTEGER NOT NULL, raw_contact_id2 INTEGER NOT NULL, UNIQUE(raw_contact_id1, raw_contact_id2))");
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		mDb.execSQL("CREATE VIEW view_groups_summary AS SELECT groups.*, (SELECT COUNT(*) FROM data WHERE mimetype = 'vnd.android.cursor.item/group_membership' AND data1 = groups._id) AS summ_count FROM groups");
		return true;
	}

	/**
	 * Unlike the platform's Contacts provider, no cursor gets a notification URI and insert,
	 * update and delete call no notifyChange, so content observers registered on these URIs never
	 * fire here.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (sMatcher.match(uri))
		{
			case CONTACTS:
				return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
			// The platform applies the caller's selection and sort order to contacts/<id> as well;
			// here both are dropped and only the id from the URI picks the row.
			case CONTACTS_ID:
				return QueryContact(ContentUris.parseId(uri), projection);
			// The trailing id of lookup/<key>/<id> is ignored here, while the platform tries that
			// id together with the key first; a key that matches no live raw contact gives -1 and
			// so an empty cursor.
			case CONTACTS_LOOKUP:
			case CONTACTS_LOOKUP_ID:
				return QueryContact(GetContactIdByLookupKey(uri.getPathSegments().get(2)), projection);
			case RAW_CONTACTS:
				return mDb.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case DATA:
				// view_data adds only contact_id and the account columns to each data row; the
				// platform's data view also carries contact columns such as display_name and
				// lookup, so a projection or selection naming them throws an SQLiteException here
				// instead of returning them.
				return mDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
			case DATA_ID:
				return mDb.query("view_data", projection, Where(selection, "_id = ?"), Append(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
			case PHONES:
				return mDb.query("view_data", projection, Where(selection, "mimetype = ? AND contact_id IS NOT NULL"), Append(selectionArgs, Phone.CONTENT_ITEM_TYPE), null, null, sortOrder);
			// The platform's phone_lookup rows also hold the matched number with its type and
			// label; these are plain contacts rows, so asking for PhoneLookup.NUMBER or TYPE fails
			// here.
			case PHONE_LOOKUP:
				return QueryPhoneLookup(uri.getLastPathSegment(), projection);
			case GROUPS:
				return mDb.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
			// summ_count here counts group_membership data rows, including those of raw contacts
			// only flagged deleted, and summ_phones is absent; the platform counts distinct
			// contacts in the group.
			case GROUPS_SUMMARY:
				return mDb.query("view_groups_summary", projection, selection, selectionArgs, null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		switch (sMatcher.match(uri))
		{
			case RAW_CONTACTS:
			{
				long id = mDb.insertOrThrow("raw_contacts", null, values);
				Aggregate();
				return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
			}
			case DATA:
			{
				long id = mDb.insertOrThrow("data", null, values);
				Aggregate();
				return ContentUris.withAppendedId(Data.CONTENT_URI, id);
			}
			case GROUPS:
				return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, mDb.insertOrThrow("groups", null, values));
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count;
		switch (sMatcher.match(uri))
		{
			case DATA:
				count = mDb.update("data", values, selection, selectionArgs);
				break;
			case AGGREGATION_EXCEPTIONS:
			{
				// Kept with the lower raw contact id first; TYPE_AUTOMATIC drops the exception.
				long id1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
				long id2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
				String[] args = new String[] {String.valueOf(Math.min(id1, id2)), String.valueOf(Math.max(id1, id2))};
				mDb.delete("aggregation_exceptions", "raw_contact_id1 = ? AND raw_contact_id2 = ?", args);
				int type = values.getAsInteger(AggregationExceptions.TYPE);
				if (type != AggregationExceptions.TYPE_AUTOMATIC)
				{
					ContentValues row = new ContentValues();
					row.put("type", type);
					row.put("raw_contact_id1", Math.min(id1, id2));
					row.put("raw_contact_id2", Math.max(id1, id2));
					mDb.insertOrThrow("aggregation_exceptions", null, row);
				}
				count = 1;
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Aggregate();
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs)
	{
		if (sMatcher.match(uri) != RAW_CONTACTS)
			throw new IllegalArgumentException("Unknown URI " + uri);

		List<String> ids = new ArrayList<String>();
		Cursor c = mDb.query("raw_contacts", new String[] {"_id"}, selection, selectionArgs, null, null, null);
		try
		{
			while (c.moveToNext())
				ids.add(c.getString(0));
		}
		finally
		{
			c.close();
		}

		boolean isSyncAdapter = "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
		for (String id : ids)
		{
			String[] args = new String[] {id};
			if (isSyncAdapter)
			{
				mDb.delete("data", "raw_contact_id = ?", args);
				mDb.delete("aggregation_exceptions", "raw_contact_id1 = ? OR raw_contact_id2 = ?", new String[] {id, id});
				mDb.delete("raw_contacts", "_id = ?", args);
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("deleted", 1);
				mDb.update("raw_contacts", values, "_id = ?", args);
			}
		}
		Aggregate();
		return ids.size();
	}

	@Override
	public String getType(Uri uri)
	{
		// The platform returns each URI's MIME type, such as Contacts.CONTENT_TYPE for the
		// contacts directory; this stub returns null for every URI.
		return null;
	}

	// The caller's selection first, so that its arguments keep their places.
	private static String Where(String selection, String where)
	{
		return selection == null || selection.length() == 0 ? where : "(" + selection + ") AND " + where;
	}

	private static String[] Append(String[] args, String... more)
	{
		List<String> all = new ArrayList<String>();
		if (args != null)
			all.addAll(Arrays.asList(args));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[0]);
	}

	private static String Placeholders(int count)
	{
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < count; i++)
			in.append(i == 0 ? "?" : ", ?");
		return in.toString();
	}

	private Cursor QueryContact(long contactId, String[] projection)
	{
		return mDb.query("contacts", projection, "_id = ?", new String[] {String.valueOf(contactId)}, null, null, null);
	}

	// A lookup key lists the contact's raw contacts ("r1.r5"); the contact now holding any of them is meant.
	private long GetContactIdByLookupKey(String lookupKey)
	{
		for (String part : lookupKey.split("\\."))
		{
			Cursor c = mDb.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ? AND contact_id IS NOT NULL", new String[] {part.substring(1)});
			try
			{
				if (c.moveToFirst())
					return c.getLong(0);
			}
			finally
			{
				c.close();
			}
		}
		return -1;
	}

	// Numbers match as the phone does (PhoneNumberUtils.compare: same trailing digits, country code or trunk
	// prefix aside); one row per matching contact.
	private Cursor QueryPhoneLookup(String number, String[] projection)
	{
		LinkedHashSet<String> contactIds = new LinkedHashSet<String>();
		Cursor c = mDb.rawQuery("SELECT contact_id, data1 FROM view_data WHERE mimetype = ? AND contact_id IS NOT NULL ORDER BY _id", new String[] {Phone.CONTENT_ITEM_TYPE});
		try
		{
			while (c.moveToNext())
			{
				if (c.getString(1) != null && PhoneNumberUtils.compare(number, c.getString(1)))
					contactIds.add(c.getString(0));
			}
		}
		finally
		{
			c.close();
		}

		return mDb.query("contacts", projection, "_id IN (" + Placeholders(contactIds.size()) + ")", contactIds.toArray(new String[0]), null, null, null);
	}

	// Rebuilds the contacts from the live raw contacts and the KEEP_TOGETHER exceptions.
	private void Aggregate()
	{
		Map<Long, Long> parent = new TreeMap<Long, Long>();
		Cursor c = mDb.rawQuery("SELECT _id FROM raw_contacts WHERE deleted = 0", null);
		try
		{
			while (c.moveToNext())
				parent.put(c.getLong(0), c.getLong(0));
		}
		finally
		{
			c.close();
		}
		c = mDb.rawQuery("SELECT raw_contact_id1, raw_contact_id2 FROM aggregation_exceptions WHERE type = ?", new String[] {String.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER)});
		try
		{
			while (c.moveToNext())
			{
				if (parent.containsKey(c.getLong(0)) && parent.containsKey(c.getLong(1)))
				{
					long root1 = Root(parent, c.getLong(0));
					long root2 = Root(parent, c.getLong(1));
					parent.put(Math.max(root1, root2), Math.min(root1, root2));
				}
			}
		}
		finally
		{
			c.close();
		}
		Map<Long, List<Long>> groups = new TreeMap<Long, List<Long>>();
		for (Long rawContactId : parent.keySet())
		{
			long root = Root(parent, rawContactId);
			if (!groups.containsKey(root))
				groups.put(root, new ArrayList<Long>());
			groups.get(root).add(rawContactId);
		}

		mDb.beginTransaction();
		try
		{
			mDb.execSQL("DELETE FROM contacts");
			mDb.execSQL("UPDATE raw_contacts SET contact_id = NULL");
			for (Map.Entry<Long, List<Long>> group : groups.entrySet())
			{
				long contactId = group.getKey();
				String in = "(" + Placeholders(group.getValue().size()) + ")";
				List<String> ids = new ArrayList<String>();
				StringBuilder lookup = new StringBuilder();
				for (Long rawContactId : group.getValue())
				{
					ids.add(String.valueOf(rawContactId));
					lookup.append(lookup.length() == 0 ? "r" : ".r").append(rawContactId);
				}
				String[] idArgs = ids.toArray(new String[0]);
				mDb.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id IN " + in, Append(new String[] {String.valueOf(contactId)}, idArgs));

				String displayName = FirstString("SELECT data1 FROM data WHERE raw_contact_id IN " + in + " AND mimetype = ? AND data1 IS NOT NULL ORDER BY raw_contact_id, _id", Append(idArgs, StructuredName.CONTENT_ITEM_TYPE));
				String phoneNumber = FirstString("SELECT data1 FROM data WHERE raw_contact_id IN " + in + " AND mimetype = ? AND data1 IS NOT NULL ORDER BY raw_contact_id, _id", Append(idArgs, Phone.CONTENT_ITEM_TYPE));
				ContentValues values = new ContentValues();
				values.put("_id", contactId);
				values.put("display_name", displayName != null ? displayName : phoneNumber);
				values.put("has_phone_number", phoneNumber != null ? 1 : 0);
				values.put("lookup", lookup.toString());
				values.put("starred", FirstString("SELECT MAX(starred) FROM raw_contacts WHERE _id IN " + in, idArgs));
				mDb.insertOrThrow("contacts", null, values);
			}
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
	}

	private static long Root(Map<Long, Long> parent, long id)
	{
		while (parent.get(id) != id)
			id = parent.get(id);
		return id;
	}

	private String FirstString(String sql, String[] args)
	{
		Cursor c = mDb.rawQuery(sql, args);
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}
}
