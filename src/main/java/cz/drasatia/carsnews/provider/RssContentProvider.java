/*
 * Keeps the feed's items in one SQLite table behind a content provider that answers queries,
 * inserts and deletes but refuses updates. Each query cursor is registered for notifications on
 * the URI it was asked with, and each insert or delete notifies that URI, so loaders holding such
 * cursors reload. A static flag, shared by every instance in the process, lets a caller suspend
 * these notifications during a batch of changes and then resume them, which sends a single
 * notification for RSSITEM_URI; a suspend left without its resume keeps loaders from seeing any
 * later change.
 */
package cz.drasatia.carsnews.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the feed's items in one SQLite table. Changes notify {@link #RSSITEM_URI}, so the list and
 * detail loaders reload, unless notifications are suspended.
 */
public class RssContentProvider extends ContentProvider {

	public static final String AUTHORITY = "cz.drasatia.carsnews.provider";
	public static final Uri RSSITEM_URI = Uri.parse("content://" + AUTHORITY + "/rssitem");

	private static final String DATABASE_NAME = "carsnews.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_RSSITEM = "rssitem";

	/**
	 * Volatile so that a flag set on one thread is seen by provider calls running on another.
	 */
	private static volatile boolean sNotificationsSuspended;

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * While suspended, changes notify no one. Resuming notifies {@link #RSSITEM_URI} once.
	 */
	public static void setNotificationsSuspended(Context context, boolean suspended) {
		sNotificationsSuspended = suspended;
		if (!suspended) {
			context.getContentResolver().notifyChange(RSSITEM_URI, null);
		}
	}

	private void notifyChange(Uri uri) {
		if (!sNotificationsSuspended) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public boolean onCreate() {
		// Opening is lazy: the table is created the first time getReadableDatabase or
		// getWritableDatabase runs, not when the provider starts.
		mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// _id is the integer key that Android's cursor adapters require; every other field
				// of a feed item is kept as text, PubDate included.
				db.execSQL("CREATE TABLE " + TABLE_RSSITEM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,"
						+ " Description TEXT, Link TEXT, Author TEXT, PubDate TEXT, MediaThumbnail TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_RSSITEM, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registering the cursor on the requested URI is what lets a later notifyChange on
		// RSSITEM_URI make the loader holding this cursor run its query again.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and the returned URI
		// then ends in -1, with the change notified either way.
		final long id = mOpenHelper.getWritableDatabase().insert(TABLE_RSSITEM, null, values);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection, as removeAllRssItem passes, deletes every row.
		final int count = mOpenHelper.getWritableDatabase().delete(TABLE_RSSITEM, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Refreshes delete and re-insert items, so a change to an existing row is refused with an
		// exception.
		throw new UnsupportedOperationException("Items are replaced, not updated");
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
