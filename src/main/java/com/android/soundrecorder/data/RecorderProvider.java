/*
 * Exposes the recorder database through a ContentProvider under the records authority, mapping
 * each URI to one table by a numeric UriMatcher code. Odd codes 1 to 9 address a whole table, and
 * the even code after each one addresses a single row by _id; codes 11 and 12 address whole tables
 * only. Query, insert, update and delete each open the helper's database, switch on the code, then
 * notify observers when a result came back or rows changed. Calls flagged by
 * SyncUtils.isUriFromSyncAdapter still notify observers but do not request a network sync, and
 * their query cursors get no notification URI.
 */
package com.android.soundrecorder.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.soundrecorder.SyncUtils;

public class RecorderProvider extends ContentProvider {
    /**
     * Shared by all instances and filled once by the static block. A URI outside these patterns
     * matches NO_MATCH (-1), which no switch handles, so the call reads or writes nothing.
     */
    private static final UriMatcher mMatcher;
    private RecordDatabaseHelper mHelper;
    static {
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMatcher.addURI("records", "records", 1);
        mMatcher.addURI("records", "records/#", 2);
        mMatcher.addURI("records", "downloads", 3);
        mMatcher.addURI("records", "downloads/#", 4);
        mMatcher.addURI("records", "operations", 5);
        mMatcher.addURI("records", "operations/#", 6);
        mMatcher.addURI("records", "mark_points", 7);
        mMatcher.addURI("records", "mark_points/#", 8);
        mMatcher.addURI("records", "markpoint_operations", 9);
        mMatcher.addURI("records", "markpoint_operations/#", 10);
        mMatcher.addURI("records", "synctokens", 11);
        mMatcher.addURI("records", "recordingnotifications", 12);
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here. The database file is opened, created or upgraded later,
        // on the first getReadableDatabase or getWritableDatabase call.
        mHelper = new RecordDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        String id;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = null;
        // Checked before the switch and used after it to decide whether the cursor is registered
        // for change notifications.
        boolean fromSyncAdapter = SyncUtils.isUriFromSyncAdapter(uri);
        switch (mMatcher.match(uri)) {
        case 1:
            cursor = db.query("records", projection, selection, selectionArgs, null ,null, sortOrder);
            break;
        case 2:
            id = uri.getPathSegments().get(1);
            // The row id is combined with any caller selection through parseSelection, so extra
            // conditions can only narrow the match to that row.
            cursor = db.query("records", projection, "_id=" + id + parseSelection(selection), selectionArgs, null, null, sortOrder);
            break;
        case 3:
            cursor = db.query("downloads", projection, selection, selectionArgs, null ,null, sortOrder);
            break;
        case 4:
            id = uri.getPathSegments().get(1);
            cursor = db.query("downloads", projection, "_id=" + id + parseSelection(selection), selectionArgs, null, null, sortOrder);
            break;
        case 5:
            cursor = db.query("operations", projection, selection, selectionArgs, null ,null, sortOrder);
            break;
        case 6:
            id = uri.getPathSegments().get(1);
            cursor = db.query("operations", projection, "_id=" + id + parseSelection(selection), selectionArgs, null, null, sortOrder);
            break;
        case 7:
            cursor = db.query("mark_points", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case 8:
            id = uri.getPathSegments().get(1);
            cursor = db.query("mark_points", projection, "_id=" + id + parseSelection(selection),
                    selectionArgs, null, null, sortOrder);
            break;
        case 9:
            cursor = db.query("markpoint_operations", projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case 10:
            id = uri.getPathSegments().get(1);
            cursor = db.query("markpoint_operations", projection, "_id=" + id + parseSelection(selection),
                    selectionArgs, null, null, sortOrder);
            break;
        case 11:
            cursor = db.query("synctokens", projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case 12:
            cursor = db.query("recordingnotifications", projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        }
        // Registering the request URI lets the cursor refresh when a change is notified for it;
        // cursors for sync adapter calls are left unregistered. An unmatched URI returns null.
        if (cursor != null && !fromSyncAdapter)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id stays -1 for row URIs and unmatched URIs, and db.insert also returns -1 when the
        // insert fails, so in each of these cases the method returns null and sends no
        // notification.
        long id = -1;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri resultUri = null;
        boolean fromSyncAdapter = SyncUtils.isUriFromSyncAdapter(uri);
        switch (mMatcher.match(uri)) {
        case 1:
            id = db.insert("records", null, values);
            break;
        case 3:
            id = db.insert("downloads", null, values);
            break;
        case 5:
            id = db.insert("operations", null, values);
            break;
        case 7:
            id = db.insert("mark_points", null, values);
            break;
        case 9:
            id = db.insert("markpoint_operations", null, values);
            break;
        case 11:
            id = db.insert("synctokens", null, values);
            break;
        case 12:
            id = db.insert("recordingnotifications", null, values);
            break;
        // Inserting at a single-row URI is not supported, so these codes leave the switch with id
        // still -1.
        case 2:
        case 4:
        case 6:
        case 8:
        case 10:
        }
        if (id > 0) {
            resultUri = ContentUris.withAppendedId(uri, id);
            // The third argument is syncToNetwork, so local writes ask for a sync while writes
            // made by the sync adapter do not start another one.
            getContext().getContentResolver().notifyChange(resultUri, null, !fromSyncAdapter);
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        String id;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        boolean fromSyncAdapter = SyncUtils.isUriFromSyncAdapter(uri);
        switch (mMatcher.match(uri)) {
        case 1:
            count = db.delete("records", selection, selectionArgs);
            break;
        case 2:
            id = uri.getPathSegments().get(1);
            // "#" matched only digits, so the segment parses as a number. An id of 0 skips the
            // delete and leaves count at 0.
            if (Long.valueOf(id) > 0)
                count = db.delete("records", "_id=" + id + parseSelection(selection),
                        selectionArgs);
            break;
        case 3:
            count = db.delete("downloads", selection, selectionArgs);
            break;
        case 4:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.delete("downloads", "_id=" + id + parseSelection(selection),
                        selectionArgs);
            break;
        case 5:
            count = db.delete("operations", selection, selectionArgs);
            break;
        case 6:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.delete("operations", "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        case 7:
            count = db.delete("mark_points", selection, selectionArgs);
            break;
        case 8:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.delete("mark_points", "_id=" + id + parseSelection(selection),
                        selectionArgs);
            break;
        case 9:
            count = db.delete("markpoint_operations", selection, selectionArgs);
            break;
        case 10:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.delete("markpoint_operations", "_id=" + id + parseSelection(selection),
                        selectionArgs);
            break;
        case 11:
            count = db.delete("synctokens", selection, selectionArgs);
            break;
        case 12:
            count = db.delete("recordingnotifications", selection, selectionArgs);
            break;
        }
        // Observers are notified only when rows were removed, and they get the request URI rather
        // than a URI for each deleted row.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null, !fromSyncAdapter);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        String id;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        boolean fromSyncAdapter = SyncUtils.isUriFromSyncAdapter(uri);

        switch (mMatcher.match(uri)) {
        case 1:
            count = db.update("records", values, selection, selectionArgs);
            break;
        case 2:
            id = uri.getPathSegments().get(1);
            // Uses the same guard as delete: only a positive id runs the update, limited to that
            // row and any caller selection.
            if (Long.valueOf(id) > 0)
                count = db.update("records", values, "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        case 3:
            count = db.update("downloads", values, selection, selectionArgs);
            break;
        case 4:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.update("downloads", values, "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        case 5:
            count = db.update("operations", values, selection, selectionArgs);
            break;
        case 6:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.update("operations", values, "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        case 7:
            count = db.update("mark_points", values, selection, selectionArgs);
            break;
        case 8:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.update("mark_points", values, "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        case 9:
            count = db.update("markpoint_operations", values, selection, selectionArgs);
            break;
        case 10:
            id = uri.getPathSegments().get(1);
            if (Long.valueOf(id) > 0)
                count = db.update("markpoint_operations", values, "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        case 11:
            count = db.update("synctokens", values, selection, selectionArgs);
            break;
        case 12:
            count = db.update("recordingnotifications", values, selection, selectionArgs);
        }
        // When no rows change, including when the URI is unmatched, no notification is sent and
        // the sync request is not made.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null, !fromSyncAdapter);
        return count;
    }

    /**
     * Wraps the caller's selection in parentheses so an OR inside it cannot get past the _id test.
     * Example: "_id=5" plus "a=1 OR b=2" gives "_id=5 AND (a=1 OR b=2)". A null or empty selection
     * yields "", leaving only the id condition.
     */
    private String parseSelection(String str) {
        return !TextUtils.isEmpty(str) ? " AND (" + str + ')' : "";
    }
}
