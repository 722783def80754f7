// Stands in for the phone's media store (authority "media"), which Robolectric lacks: an in-memory SQLite table of
// scanned files, content://media/external/images/media/<id> per file, whose rows can be queried and whose file
// opens through openFile. MediaScannerStandIn files the scanned paths here.
package com.ixnovio.me.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider
{
	private SQLiteDatabase mDb;

	/**
	 * Registers the stand-in under Robolectric (MediaScannerStandIn does it on its first scan in a test).
	 */
	public static MediaStoreStandIn Register()
	{
		return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE NOT NULL, mime_type TEXT, _display_name TEXT, _size INTEGER)");
		return true;
	}

	/**
	 * Files (or refreshes) one path, as the media scanner does; a path scanned again keeps its id.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		row.put(MediaStore.MediaColumns.SIZE, file.length());
		String[] args = new String[] {file.getPath()};
		if (mDb.update("files", row, "_data = ?", args) == 0)
			mDb.insertOrThrow("files", null, row);
		Cursor c = mDb.query("files", new String[] {"_id"}, "_data = ?", args, null, null, null);
		try
		{
			c.moveToFirst();
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
		}
		finally
		{
			c.close();
		}
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Only the file URIs the scanner hands out (content://media/external/images/media/<id>) are served.
		return mDb.query("files", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
	}

	@Override
	public synchronized String getType(Uri uri)
	{
		return GetColumn(uri, MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		String path;
		synchronized (this)
		{
			path = GetColumn(uri, MediaStore.MediaColumns.DATA);
		}
		if (path == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	private String GetColumn(Uri uri, String column)
	{
		Cursor c = mDb.query("files", new String[] {column}, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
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
