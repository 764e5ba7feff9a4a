/*
 * Defines the SQLite schema behind the recordings content provider and moves older databases up to
 * it. The tables hold recordings, downloads, pending cloud operations, mark points and their
 * operations, sync tokens, and per-type notification counts. The nested classes give content URIs
 * under the records authority, and RecorderProvider's UriMatcher routes each one to the table of
 * the same name. SQLiteOpenHelper runs onCreate for a new database, or onUpgrade when the stored
 * version is below DATABASE_VERSION, the first time a readable or writable database is requested.
 * onCreate builds the current schema directly, while onUpgrade replays the steps needed to reach
 * it.
 */
package com.android.soundrecorder.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import miui.provider.Recordings;

public class RecordDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "record.db";
    /**
     * Raising this makes onUpgrade run on existing databases, so any new step there must end with
     * the same schema that onCreate builds.
     */
    private static final int DATABASE_VERSION = 4;

    public static class Records extends Recordings.Records {
    }

    /**
     * Each URI path equals a table name that RecorderProvider matches, so renaming a path here
     * also requires changing the matcher entry.
     */
    public static class Downloads {
        public static final Uri CONTENT_URI = Uri.parse("content://records/downloads");
    }

    public static final class Operations {
        public static final Uri CONTENT_URI = Uri.parse("content://records/operations");
    }

    public static class MarkPoints {
        public static final Uri CONTENT_URI = Uri.parse("content://records/mark_points");
    }

    public static final class SyncTokens {
        public static final Uri CONTENT_URI = Uri.parse("content://records/synctokens");
    }

    public static final class MarkpointsOperations {
        public static final Uri CONTENT_URI = Uri.parse("content://records/markpoint_operations");
    }

    public RecordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version 4 schema in one pass, so onUpgrade is not run for a new database.
        // createMarkPointSynctokenTable is left out because synctokens takes its place.
        createRecordsTable(db);
        createDownloadsTable(db);
        createOperationsTable(db);
        createMarkPointsTable(db);
        createMarkPointsOperationsTable(db);
        createSynctokenTable(db);
        createRecordingNotificationTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run in sequence and advance the version after each one, so an old database
        // passes through every later step. Example: oldVersion 1 adds the mark point tables and
        // markpoint_synctoken (now 2), then adds the notification table (now 3), then renames
        // markpoint_synctoken and adds sync_token_type.
        int version = oldVersion;
        if (version == 1) {
            createMarkPointsTable(db);
            createMarkPointsOperationsTable(db);
            createMarkPointSynctokenTable(db);
            version += 1;
        }
        if (version == 2) {
            createRecordingNotificationTable(db);
            version += 1;
        }
        if (version == 3) {
            // A version 3 database has markpoint_synctoken from the version 1 step. Renaming it
            // and adding the type column gives the synctokens table that onCreate makes for new
            // databases, and existing rows get sync_token_type 0.
            db.execSQL("ALTER TABLE markpoint_synctoken RENAME TO synctokens");
            db.execSQL("ALTER TABLE synctokens ADD COLUMN sync_token_type INTEGER DEFAULT 0");
        }
    }

    private void createRecordsTable(SQLiteDatabase db) {
        // With IF NOT EXISTS, each create does nothing when the table is already present. sha1,
        // rec_type, sync_dirty, in_local and in_cloud have no default, so every insert must supply
        // them.
        db.execSQL("CREATE TABLE IF NOT EXISTS records"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "file_path TEXT NOT NULL DEFAULT '',"
                + "file_name TEXT NOT NULL DEFAULT '',"
                + "file_size INTEGER NOT NULL DEFAULT 0,"
                + "rec_type INTEGER NOT NULL,"
                + "create_time INTEGER NOT NULL DEFAULT 0,"
                + "db_sync_time INTEGER NOT NULL DEFAULT 0,"
                + "cloud_sync_time INTEGER NOT NULL DEFAULT 0,"
                + "duration INTEGER NOT NULL DEFAULT 0,"
                + "sha1 TEXT NOT NULL,"
                + "file_id TEXT NOT NULL DEFAULT '',"
                + "rec_desc TEXT NOT NULL DEFAULT '',"
                + "content TEXT NOT NULL DEFAULT '',"
                + "sync_dirty INTEGER NOT NULL,"
                + "in_local INTEGER NOT NULL,"
                + "in_cloud INTEGER NOT NULL)");
    }

    private void createDownloadsTable(SQLiteDatabase db) {
        // rec_id is UNIQUE and NOT NULL, so a record has at most one download row, and file_path
        // must also be unique. A second insert for either fails, and the provider's insert then
        // returns null.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "file_path TEXT UNIQUE NOT NULL,"
                + "file_name TEXT NOT NULL,"
                + "file_id TEXT NOT NULL,"
                + "status INTEGER NOT NULL DEFAULT 2,"
                + "progress INTEGER NOT NULL DEFAULT 0,"
                + "rec_id INTEGER UNIQUE NOT NULL,"
                + "file_size INTEGER NOT NULL DEFAULT 0,"
                + "FOREIGN KEY(rec_id) REFERENCES records(_id))");
    }

    private void createOperationsTable(SQLiteDatabase db) {
        // rec_id is UNIQUE but nullable, so at most one operation row can point at a given record,
        // while any number of rows may have no record.
        db.execSQL("CREATE TABLE IF NOT EXISTS operations"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "file_id TEXT NOT NULL,"
                + "oper INTEGER NOT NULL,"
                + "decs TEXT NOT NULL DEFAULT '',"
                + "rec_id INTEGER UNIQUE,"
                + "FOREIGN KEY(rec_id) REFERENCES records(_id))");
    }

    private void createMarkPointsTable(SQLiteDatabase db) {
        // Every column except time_point is nullable or has a default, so a mark point can be
        // inserted with only its time_point.
        db.execSQL("CREATE TABLE IF NOT EXISTS mark_points"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "file_sha1 TEXT,"
                + "time_point INTEGER NOT NULL,"
                + "sync_dirty INTEGER NOT NULL DEFAULT 0,"
                + "desp TEXT NOT NULL DEFAULT '',"
                + "type INTEGER NOT NULL DEFAULT 0,"
                + "path TEXT,"
                + "e_tag TEXT,"
                + "record_id TEXT)");
    }

    private void createMarkPointsOperationsTable(SQLiteDatabase db) {
        // rec_id refers to mark_points rather than records, and e_tag, oper and cloud_record_id
        // must be given on every insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS markpoint_operations"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "e_tag TEXT NOT NULL,"
                + "oper INTEGER NOT NULL,"
                + "rec_id INTEGER UNIQUE,"
                + "cloud_record_id TEXT NOT NULL,"
                + "FOREIGN KEY(rec_id) REFERENCES mark_points(_id))");
    }

    private void createSynctokenTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS synctokens"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sync_extra_info TEXT,"
                + "water_mark TEXT,"
                + "sync_token TEXT,"
                + "sync_token_type INTEGER)");
    }

    private void createMarkPointSynctokenTable(SQLiteDatabase db) {
        // Used only by the version 1 upgrade step, and the version 3 step then renames this table
        // to synctokens.
        db.execSQL("CREATE TABLE IF NOT EXISTS markpoint_synctoken"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sync_extra_info TEXT,"
                + "water_mark TEXT,"
                + "sync_token TEXT)");
    }

    private void createRecordingNotificationTable(SQLiteDatabase db) {
        // rec_type is TEXT and UNIQUE here, unlike the INTEGER rec_type of records, so the table
        // holds one counter row per type value.
        db.execSQL("CREATE TABLE IF NOT EXISTS recordingnotifications"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "rec_type TEXT UNIQUE NOT NULL,"
                + "cnt_unread INTEGER, NOTIF_DESC TEXT)");
    }
}
