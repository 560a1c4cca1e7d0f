/*
 * Serves the channels and items tables through a ContentProvider backed by one SQLite file. Every
 * call first maps its Uri through the UriMatcher to a table. A channel's row Uri adds an _id
 * condition to the caller's selection and arguments. Writes that change rows notify observers of
 * the Uri, and query cursors register for those notifications so lists reload. Inserting a channel
 * whose link is already stored returns the existing row instead of a new one.
 */
package com.mivorio.dev492494.app659723;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** Serves the tables of {@link FeedContract} from an SQLite database. */
public class FeedProvider extends ContentProvider {

    /**
     * Codes the UriMatcher returns. CHANNEL_ID is a channels Uri ending in a numeric row id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE_NAME, CHANNELS);
        // '#' matches one numeric segment, which argsOf later reads back as the row id.
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE_NAME + "/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE_NAME, ITEMS);
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper. The database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // Items with no given order come newest first. Channels keep the caller's order, where
        // null means none.
        if (match == ITEMS && sortOrder == null)
            sortOrder = FeedContract.ItemsTable.DEFAULT_SORT_ORDER;
        Cursor cursor = helper.getReadableDatabase().query(tableOf(match), projection,
                selectionOf(match, selection), argsOf(uri, match, selectionArgs), null, null, sortOrder);
        // Lets a change notified on this Uri reach the cursor's observers, so lists showing it can
        // reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** A channel whose link is already stored is not added again: its row's Uri is returned. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == CHANNELS) {
            // The link is looked up first because the column is UNIQUE, and inserting a duplicate
            // would fail and return -1. Example: adding the same feed URL twice yields the Uri of
            // the first row both times, with no notification the second time.
            Cursor existing = db.query(FeedContract.ChannelsTable.TABLE_NAME, new String[]{"_id"}, "link = ?",
                    new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (existing.moveToFirst())
                    return ContentUris.withAppendedId(uri, existing.getLong(0));
            } finally {
                existing.close();
            }
        }
        long id = db.insert(tableOf(match), null, values);
        // db.insert returns -1 when the row cannot be inserted, such as on a constraint error, and
        // the caller then gets null.
        if (id == -1)
            return null;
        // Notifies only after a real insert, so observers reload once per new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().update(tableOf(match), values, selectionOf(match, selection),
                argsOf(uri, match, selectionArgs));
        // Notifies only when rows changed, so an update that matches nothing wakes no observer.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().delete(tableOf(match), selectionOf(match, selection),
                argsOf(uri, match, selectionArgs));
        // As in update, a delete that removes no row sends no notification.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        // An unmatched Uri throws instead of falling back to a table.
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    /** A channel's own Uri narrows the selection to its row. */
    private static String selectionOf(int match, String selection) {
        // concatenateWhere returns the non-empty side alone, or wraps both parts in parentheses
        // joined by AND. Example: the selection "title = ?" becomes "(title = ?) AND (_id = ?)".
        return match == CHANNEL_ID ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] argsOf(Uri uri, int match, String[] selectionArgs) {
        // The id is appended after the caller's arguments, matching the _id placeholder that
        // selectionOf puts last. Example: channels/5 with args {"x"} gives {"x", "5"}.
        return match == CHANNEL_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    private static String tableOf(int match) {
        // Every code other than ITEMS, including CHANNEL_ID, addresses the channels table.
        return match == ITEMS ? FeedContract.ItemsTable.TABLE_NAME : FeedContract.ChannelsTable.TABLE_NAME;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Database file name and schema version 1. A higher version number would make
            // SQLiteOpenHelper call onUpgrade on existing databases.
            super(context, "feed.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE so that one feed URL has one row. items.channel_id holds the _id of
            // its channel row.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE,"
                    + " last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
                    + " video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
