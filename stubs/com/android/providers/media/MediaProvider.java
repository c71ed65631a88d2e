// Stand-in for the phone's media provider (the gallery behind MediaStore's "media" authority):
// image rows kept in an SQLite table, registered for "media" by the tests and the example.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;

public class MediaProvider extends ContentProvider
{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, datetaken INTEGER, mime_type TEXT, "
				+ "description TEXT, _data TEXT, bucket_display_name TEXT, _display_name TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// As on the phone, the album and file names come from the file's path.
		File file = new File(values.getAsString(ImageColumns.DATA));
		values.put(ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		values.put(ImageColumns.DISPLAY_NAME, file.getName());
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return db.delete("images", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Always 0 and changes nothing in this stub, unlike Android's media provider, which
		// updates matching rows.
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
