/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which belongs to the
 * host system and is not part of this app. A small ContentProvider over SQLite with the two tables
 * the app reads and writes, calendars and events, and only the columns it uses. Queries take the
 * caller's selection and sort order; /events/<id> and /calendars/<id> address one row. Android
 * registers the real provider; the Robolectric runs register this one for the same authority.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "calendar_provider.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table calendars (_id integer primary key autoincrement, "
						+ "calendar_displayName text, ownerAccount text, visible integer default 1)");
				db.execSQL("create table events (_id integer primary key autoincrement, "
						+ "calendar_id integer, dtstart integer, dtend integer, title text, description text, "
						+ "eventLocation text, allDay integer default 0, eventStatus integer, "
						+ "eventTimezone text, deleted integer default 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table a uri names; with a row id, the selection is narrowed to that row. */
	private String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!table.equals("calendars") && !table.equals("events")) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return table;
	}

	private String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) return selection;
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " and (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; Android's calendar provider returns each uri's MIME type.
		return null;
	}
}
