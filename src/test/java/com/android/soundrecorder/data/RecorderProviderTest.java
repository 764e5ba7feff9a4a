/*
 * Exercises the records content provider through the app's ContentResolver under Robolectric, so
 * every call passes through the provider's URI matching. One test takes each table through insert,
 * row query, update and delete by row URI, then checks the sync token and notification tables and
 * the null answers for bad URIs. Another checks which change notices ask for a network sync. The
 * last hands a hand-built version 1 database to RecordDatabaseHelper.onUpgrade and proves that the
 * newer tables exist afterwards.
 */
package com.android.soundrecorder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.soundrecorder.SyncUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class RecorderProviderTest {
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes keys and values in turn and stores every value as a String through String.valueOf, so
     * values("rec_type", 0) holds rec_type = "0". An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Try-with-resources closes the cursor. A null cursor from an unmatched URI would end in a
     * NullPointerException.
     */
    private int count(Uri uri) {
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void everyTableIsReachedByItsUriAndRowsById() {
        // Each entry pairs a path under the records authority with a row that is valid for that
        // table. The same values are reused for the update below.
        Object[][] tables = {
                {"records", values("file_path", "/a.mp3", "rec_type", 0, "sha1", "s", "sync_dirty", 1,
                        "in_local", 1, "in_cloud", 0)},
                {"downloads", values("file_path", "/b.mp3", "file_name", "b.mp3", "file_id", "f", "rec_id", 7)},
                {"operations", values("file_id", "f", "oper", 0, "rec_id", 7)},
                {"mark_points", values("file_sha1", "s", "time_point", 1500)},
                {"markpoint_operations", values("e_tag", "3", "oper", 0, "cloud_record_id", "r")},
        };
        for (Object[] table : tables) {
            Uri uri = Uri.parse("content://records/" + table[0]);
            Uri row = mResolver.insert(uri, (ContentValues) table[1]);
            assertNotNull(table[0].toString(), row);
            try (Cursor cursor = mResolver.query(row, null, null, null, null)) {
                assertEquals(table[0].toString(), 1, cursor.getCount());
            }
            // The row URI already names one id, so a selection that no positive id meets must give
            // zero rows. This shows that the provider ANDs the caller's selection with the id
            // rather than replacing it.
            try (Cursor cursor = mResolver.query(row, null, "_id<?", new String[] {"0"}, null)) {
                assertEquals(table[0].toString(), 0, cursor.getCount());
            }
            assertEquals(1, mResolver.update(row, (ContentValues) table[1], null, null));
            // An id 100 past the inserted one, such as 101 for row 1, names no row, so delete must
            // report 0 and leave the real row for the next step.
            Uri other = ContentUris.withAppendedId(uri, ContentUris.parseId(row) + 100);
            assertEquals(0, mResolver.delete(other, null, null));
            assertEquals(1, mResolver.delete(row, null, null));
            assertEquals(0, count(uri));
        }

        Uri tokens = Uri.parse("content://records/synctokens");
        mResolver.insert(tokens, values("sync_token", "t1", "sync_token_type", 1));
        // Updates on the table URI keep the selection. getSyncToken must then read the new token
        // for type 1.
        assertEquals(1, mResolver.update(tokens, values("sync_token", "t2"), "sync_token_type=?", new String[] {"1"}));
        assertEquals("t2", SyncUtils.getSyncToken(mResolver, 1));
        // A null selection on the table URI deletes every row, which here is the single one
        // inserted above.
        assertEquals(1, mResolver.delete(tokens, null, null));

        Uri notifications = Uri.parse("content://records/recordingnotifications");
        mResolver.insert(notifications, values("rec_type", "rec_download", "cnt_unread", 2));
        assertEquals(1, count(notifications));
        assertEquals(1, mResolver.delete(notifications, "rec_type=?", new String[] {"rec_download"}));

        // Unmatched paths give a null cursor, and an insert at a row URI such as records/1 is
        // refused with null.
        assertNull(mResolver.query(Uri.parse("content://records/unknown"), null, null, null, null));
        assertNull(mResolver.insert(Uri.parse("content://records/records/1"), values("rec_type", 0)));
    }

    @Test
    public void changeNotesAskForASyncUnlessTheSyncAdapterWrote() {
        // The shadow records, in order, every notifyChange made through this resolver, each with
        // its syncToNetwork flag.
        ShadowContentResolver shadow = shadowOf(mResolver);
        Uri uri = Uri.parse("content://records/mark_points");
        mResolver.insert(uri, values("time_point", 10));
        mResolver.insert(SyncUtils.getUriFromSyncAdapter(uri), values("time_point", 20));
        // There is exactly one notice per insert. A plain insert asks for a network sync, while an
        // insert through the sync adapter URI does not.
        assertEquals(2, shadow.getNotifiedUris().size());
        assertTrue(shadow.getNotifiedUris().get(0).syncToNetwork);
        assertFalse(shadow.getNotifiedUris().get(1).syncToNetwork);
    }

    @Test
    public void versionOneDatabaseIsUpgraded() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v1.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the records table with file_path exists at version 1, so every later table must
        // come from onUpgrade.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT)");
        db.setVersion(1);

        new RecordDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 4);

        // Each insert throws an SQLException, failing the test, if the upgrade did not create that
        // table.
        db.execSQL("INSERT INTO synctokens (sync_token, sync_token_type) VALUES ('t', 0)");
        db.execSQL("INSERT INTO mark_points (time_point) VALUES (1)");
        db.execSQL("INSERT INTO markpoint_operations (e_tag, oper, cloud_record_id) VALUES ('1', 0, 'r')");
        db.execSQL("INSERT INTO recordingnotifications (rec_type, cnt_unread) VALUES ('rec', 1)");
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name='markpoint_synctoken'", null)) {
            assertEquals(0, cursor.getCount());
        }
        db.close();
    }
}
