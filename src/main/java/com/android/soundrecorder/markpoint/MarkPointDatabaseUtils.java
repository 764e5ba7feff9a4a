/*
 * Keeps mark point rows in the MarkPoints provider in step with a cloud copy. Local saves write
 * rows with sync_dirty 1, and deleting a point that already has an eTag queues an operation row
 * with oper 101 in MarkpointsOperations. After an upload or delete call, handleUploadResult and
 * handleDeleteResult read the SDK Result and then clear the dirty flag, store the new eTag and
 * cloud record id, drop the queued operation, or flag the row as failed.
 * updateLocalMarkPointDatabase applies a point coming from the cloud, but first checks the
 * operation queue so that pending local changes are not overwritten. Rows are matched by sha1 plus
 * time point, or by path while no sha1 is known.
 */
package com.android.soundrecorder.markpoint;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.soundrecorder.SyncUtils;
import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.data.RecordDatabaseHelper.MarkPoints;
import com.android.soundrecorder.data.RecordDatabaseHelper.MarkpointsOperations;
import com.xiaomi.opensdk.pdc.Constants.ConflictType;
import com.xiaomi.opensdk.pdc.Constants.ErrorType;
import com.xiaomi.opensdk.pdc.Constants.RecordStatus;
import com.xiaomi.opensdk.pdc.UploadOperation.Result;

import java.util.ArrayList;
import java.util.Iterator;

import miui.provider.Recordings.Records;

import org.json.JSONException;

public class MarkPointDatabaseUtils {

    private static final String TAG = "SoundRecorder:MarkPointDatabaseUtils";

    /**
     * Deletes the points one at a time through deleteSingleMarkPoint, so each synced point also
     * gets a queued cloud delete; an unmatched sha1 yields an empty list and does nothing.
     */
    public static void deleteMarkPointList(String sha1, ContentResolver contentResolver) {
        ArrayList<MarkPoint> arrayList = queryMarkPoints(sha1, contentResolver);
        Iterator<MarkPoint> iter = arrayList.iterator();

        while (iter.hasNext()) {
            MarkPoint markPoint = iter.next();
            deleteSingleMarkPoint(markPoint, contentResolver);
        }
    }

    /**
     * Same as deleteMarkPointList, but for rows keyed by path, which is how saveMarkPoint stores
     * points whose sha1 was empty.
     */
    public static void deleteMarkPointListByPath(String path, ContentResolver contentResolver) {
        ArrayList<MarkPoint> arrayList = queryMarkPointsByPath(path, contentResolver);
        Iterator<MarkPoint> iterator = arrayList.iterator();

        while (iterator.hasNext()) {
            MarkPoint markPoint = iterator.next();
            deleteSingleMarkPoint(markPoint, contentResolver);
        }
    }

    public static void deleteSingleMarkPoint(MarkPoint markPoint,
            ContentResolver contentResolver) {
        // The local row is removed at once, even when a cloud copy exists; the queued operation
        // below keeps the id, eTag and cloud record id a later sync needs to delete it remotely.
        long id = markPoint.get_id();
        contentResolver.delete(RecordDatabaseHelper.MarkPoints.CONTENT_URI, "_id = ?",
                new String[] { String.valueOf(id) });

        // Already synced to the cloud: queue a delete operation (101)
        if (markPoint.geteTag() != 0) {
            ContentValues operValues = new ContentValues();
            operValues.put("oper", 101);
            operValues.put("rec_id", markPoint.get_id());
            operValues.put("e_tag", markPoint.geteTag());
            operValues.put("cloud_record_id", markPoint.getRecordId());
            contentResolver.insert(MarkpointsOperations.CONTENT_URI, operValues);
        }
    }

    /**
     * Returns the oper value of the first queued operation for the cloud record, or -1 when
     * recordId is null or empty (no query runs), the provider returns null, or nothing is queued.
     * Callers treat 101 as a pending delete and any other value as a pending update.
     */
    private static int getRecordOperations(ContentResolver contentResolver,
            String recordId) {
        Cursor cursor = null;
        int operation = -1;

        try {
            if (!TextUtils.isEmpty(recordId)) {
                cursor = contentResolver.query(
                        MarkpointsOperations.CONTENT_URI,
                        new String[] { "oper" },
                        "cloud_record_id=?",
                        new String[] { recordId }, null);
            }
            // The count check avoids reading a column from an empty cursor, where moveToFirst
            // finds no row.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                operation = cursor.getInt(cursor
                        .getColumnIndex("oper"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return operation;
    }

    /**
     * Sorting by create_time means the earliest Records row wins when several share the path. The
     * result is "" when nothing matches or the sha1 column is absent, and null if the stored value
     * is null.
     */
    public static String getSha1(String path,
            ContentResolver contentResolver) {
        String sha1 = "";
        Cursor cursor = null;
        Uri uri = Records.CONTENT_URI;
        String selection = "file_path=?";
        String[] selectionArgs = { path };

        try {
            cursor = contentResolver.query(uri,
                    new String[] { "sha1" }, selection, selectionArgs,
                    "create_time");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex("sha1");

                if (index != -1) {
                    sha1 = cursor.getString(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sha1;
    }

    /**
     * On an eTag conflict, writes the server's eTag onto every queued operation for that cloud
     * record through the sync-adapter URI, so the queued delete then carries the current eTag; a
     * null point does nothing.
     */
    public static void handleDeleteConflict(ContentResolver contentResolver,
            MarkPoint markPoint) {
        if (markPoint != null) {
            ContentValues values = new ContentValues();
            values.put("e_tag", markPoint.geteTag());
            Uri uri = SyncUtils.getUriFromSyncAdapter(
                    MarkpointsOperations.CONTENT_URI);
            contentResolver.update(uri, values, "cloud_record_id=?",
                        new String[] { markPoint.getRecordId() });
        }
    }

    /**
     * On OK without an eTag conflict, removes the operation row whose id equals markPoint's _id.
     * On an eTag conflict, the conflict record is parsed and its eTag is stored on the queue
     * instead.
     */
    public static void handleDeleteResult(ContentResolver contentResolver,
            Result result, MarkPoint markPoint) throws JSONException {
        if (result.getErrorType() == ErrorType.OK) {
            if (result.getConflictType() == ConflictType.ETAG) {
                handleDeleteConflict(contentResolver, SyncUtils
                        .resolveRecordMark(result.getConflictRecord())
                        .getResultPoint());
            } else {
                Uri uri = SyncUtils.getUriFromSyncAdapter(ContentUris
                        .withAppendedId(
                        		MarkpointsOperations.CONTENT_URI,
                                markPoint.get_id()));
                contentResolver.delete(uri, null, null);
            }
        } else {
            Log.e(
                    TAG,
                    "handleDeleteResult error:"
                            + result.getErrorType()
                            + ", retriable:"
                            + result.isRetriable());
            // Only an unretriable error drops the queued operation, which abandons the remote
            // delete. Retriable, auth and resync errors just log, leaving the operation for a
            // later pass.
            switch (result.getErrorType()) {
                case RETRIABLE_ERROR:
                    result.getRetryTime();
                    break;
                case UNRETRIABLE_ERROR:
                    Uri uri = SyncUtils.getUriFromSyncAdapter(
                            ContentUris.withAppendedId(MarkpointsOperations.CONTENT_URI,
                                    markPoint.get_id()));
                    contentResolver.delete(uri, null, null);
                    break;
                case AUTH_FAILED:
                    Log.e(TAG, "handleDeleteResult():auth failed");
                    break;
                case NEED_RESYNC:
                    Log.e(TAG, "handleDeleteResult():need resync");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On an upload eTag conflict, stores the server's eTag on local rows with that cloud record_id
     * through the sync-adapter URI; a null point does nothing.
     */
    public static void handleUpdateConflict(
            ContentResolver contentResolver, MarkPoint markPoint) {
        if (markPoint != null) {
            ContentValues values = new ContentValues();
            values.put("e_tag", markPoint.geteTag());
            Uri uri = SyncUtils.getUriFromSyncAdapter(
                    MarkPoints.CONTENT_URI);
            contentResolver.update(uri, values, "record_id=?",
                        new String[] { markPoint.getRecordId() });
        }
    }

    /**
     * On OK with no conflict, the returned record is parsed and its eTag and record id are saved
     * to the local row. An eTag conflict goes to handleUpdateConflict, and other conflict types
     * change nothing. Among errors, only an unretriable one marks the row with sync_dirty 2; the
     * rest log and leave sync_dirty at 1.
     */
    public static void handleUploadResult(
            ContentResolver contentResolver, Result result,
            MarkPoint markPoint) throws JSONException {
        if (result.getErrorType() == ErrorType.OK) {
            if (result.getConflictType() == ConflictType.NONE) {
                updateSingleMarkPointAfterUpload(contentResolver,
                        SyncUtils.resolveRecordMark(result.getRecord())
                                .getResultPoint());
            } else if (result.getConflictType() == ConflictType.ETAG) {
                handleUpdateConflict(contentResolver, SyncUtils
                        .resolveRecordMark(result.getConflictRecord())
                        .getResultPoint());
            }
        } else {
            Log.e(
                    TAG,
                    "handleUploadResult error:"
                            + result.getErrorType()
                            + ", retriable:"
                            + result.isRetriable());
            switch (result.getErrorType()) {
                case RETRIABLE_ERROR:
                    result.getRetryTime();
                    break;
                case UNRETRIABLE_ERROR:
                    markSyncErrorRecord(markPoint, contentResolver);
                    break;
                case AUTH_FAILED:
                    Log.e(TAG, "handleUploadResult():auth failed");
                    break;
                case NEED_RESYNC:
                    Log.e(TAG, "handleUploadResult():need resync");
                    break;
                default:
                    break;
            }
        }
    }

    // sync_dirty 2 flags a mark point whose upload failed for good
    private static void markSyncErrorRecord(MarkPoint markPoint,
            ContentResolver contentResolver) {
        ContentValues values = new ContentValues();
        values.put("sync_dirty", 2);
        // Targets the single row by its local _id, through the sync-adapter URI.
        Uri uri = SyncUtils.getUriFromSyncAdapter(
                ContentUris.withAppendedId(
                		MarkPoints.CONTENT_URI,
                        markPoint.get_id()));
        contentResolver.update(uri, values, null, null);
    }

    /**
     * Returns the points for one recording sha1, sorted by ascending time_point. The list is never
     * null and is empty when nothing matches. The null projection lets createFromCursor see every
     * column.
     */
    public static ArrayList<MarkPoint> queryMarkPoints(String sha1,
            ContentResolver contentResolver) {
        Cursor cursor = null;
        ArrayList<MarkPoint> markPoints = new ArrayList<>();

        try {
            cursor = contentResolver.query(MarkPoints.CONTENT_URI, null,
                    "file_sha1=?", new String[] { sha1 },
                    "time_point");

            if (cursor != null) {
                // On an empty cursor isAfterLast is already true, so the loop runs zero times.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    MarkPoint markPoint = MarkPoint.createFromCursor(cursor);
                    markPoints.add(markPoint);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return markPoints;
    }

    /**
     * Same as queryMarkPoints, but matched on the path column for points saved before a sha1 was
     * known.
     */
    public static ArrayList<MarkPoint> queryMarkPointsByPath(String path,
            ContentResolver contentResolver) {
        ArrayList<MarkPoint> markPoints = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(MarkPoints.CONTENT_URI, null,
                    "path=?", new String[] { path },
                    "time_point");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MarkPoint markPoint = MarkPoint.createFromCursor(cursor);
                    markPoints.add(markPoint);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return markPoints;
    }

    /**
     * Inserts a new point with sync_dirty 1, meaning it is waiting for upload. It is keyed by sha1
     * when one is set, otherwise by path, and never by both. The new row id is written back into
     * markPoint so later calls such as updateMarkPointSha1ById or deleteSingleMarkPoint can target
     * that row.
     */
    public static void saveMarkPoint(MarkPoint markPoint,
            ContentResolver contentResolver) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(markPoint.getSha1())) {
            values.put("file_sha1",
                    markPoint.getSha1());
        } else {
            values.put("path",
                    markPoint.getPath());
        }
        values.put("time_point",
                markPoint.getTimePoint());
        values.put("type",
                markPoint.getType());
        values.put("desp",
                markPoint.getDesp());
        values.put("sync_dirty",
                1);

        Uri uri = contentResolver.insert(
                RecordDatabaseHelper.MarkPoints.CONTENT_URI, values);
        long id = ContentUris.parseId(uri);
        markPoint.set_id(id);
    }

    /**
     * Applies one cloud point to the local row that has the same sha1 and time point. If the row
     * exists and the status is DELETED, the row is deleted. If it exists and the status is NORMAL,
     * the row is overwritten with sync_dirty 0 when nothing is queued; a queued delete (101)
     * refreshes the queue's eTag, and any other queued operation refreshes the row's eTag. A
     * missing row is inserted only when the status is NORMAL and nothing is queued.
     */
    public static void updateLocalMarkPointDatabase(
            ContentResolver contentResolver, MarkPointResponse response) {
        MarkPoint markPoint = response.getResultPoint();
        String selection = "file_sha1=? AND time_point = ?";
        String[] selectionArgs = new String[] {
                markPoint.getSha1(),
                String.valueOf(markPoint.getTimePoint()) };

        ContentValues values = new ContentValues();
        values.put("file_sha1", markPoint.getSha1());
        values.put("time_point", markPoint.getTimePoint());
        values.put("type", markPoint.getType());
        values.put("desp", markPoint.getDesp());
        values.put("sync_dirty", 0);
        values.put("e_tag", markPoint.geteTag());
        values.put("record_id", markPoint.getRecordId());

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    SyncUtils.getUriFromSyncAdapter(MarkPoints.CONTENT_URI),
                    null, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                // Stays -1 if the cursor has no _id column.
                long id = -1;
                int idIndex = cursor.getColumnIndex("_id");

                if (idIndex != -1) {
                    id = cursor.getLong(idIndex);
                }

                if (response.getStatus() == RecordStatus.DELETED) {
                    Uri uri = SyncUtils.getUriFromSyncAdapter(ContentUris.withAppendedId(
                            MarkPoints.CONTENT_URI, id));
                    contentResolver.delete(uri, null, null);
                } else {
                    if (response.getStatus() == RecordStatus.NORMAL) {
                        int operation = getRecordOperations(contentResolver, markPoint.getRecordId());
                        // Overwriting only when no operation is queued keeps unsent local edits
                        // from being replaced by the cloud version.
                        if (operation == -1) {
                            contentResolver.update(
                                    SyncUtils.getUriFromSyncAdapter(MarkPoints.CONTENT_URI),
                                    values, selection, selectionArgs);
                        } else if (operation == 101) {
                            handleDeleteConflict(contentResolver, markPoint);
                        } else {
                            handleUpdateConflict(contentResolver, markPoint);
                        }
                    }
                }
            } else if (response.getStatus() == RecordStatus.NORMAL) {
                // Any queued operation for this cloud record blocks the insert, so a point deleted
                // locally with a pending 101 is not restored by the download.
                int operation = getRecordOperations(contentResolver, markPoint.getRecordId());
                if (operation == -1) {
                    contentResolver.insert(
                            SyncUtils.getUriFromSyncAdapter(MarkPoints.CONTENT_URI),
                            values);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces only file_sha1 on one row, found by _id, through the plain URI; sync_dirty is left
     * as it was.
     */
    public static void updateMarkPointSha1ById(MarkPoint markPoint,
            ContentResolver contentResolver) {
        long id = markPoint.get_id();
        ContentValues values = new ContentValues();
        values.put("file_sha1", markPoint.getSha1());
        contentResolver.update(RecordDatabaseHelper.MarkPoints.CONTENT_URI,
                values, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Sets the sha1 on every row with this path; the path column itself is kept.
     */
    public static void updateMarkPointSha1ByPath(String path, String sha1,
            ContentResolver contentResolver) {
        ContentValues values = new ContentValues();
        values.put("file_sha1", sha1);
        contentResolver.update(RecordDatabaseHelper.MarkPoints.CONTENT_URI,
                values, "path = ?", new String[] { path });
    }

    /**
     * Clears the dirty flag and stores the server's eTag and cloud record id. Every row with the
     * same sha1 and time point is updated, so two points at an identical time on one recording
     * both change.
     */
    public static void updateSingleMarkPointAfterUpload(
            ContentResolver contentResolver, MarkPoint markPoint) {
        ContentValues values = new ContentValues();
        values.put("sync_dirty", 0);
        values.put("e_tag", markPoint.geteTag());
        values.put("record_id", markPoint.getRecordId());

        String sha1 = markPoint.getSha1();
        long timePoint = markPoint.getTimePoint();

        Uri uri = SyncUtils.getUriFromSyncAdapter(MarkPoints.CONTENT_URI);
        String where = "file_sha1=? AND time_point = ?";
        String[] selectionArgs = new String[] { sha1, String.valueOf(timePoint) };

        contentResolver.update(uri, values, where, selectionArgs);
    }
}
