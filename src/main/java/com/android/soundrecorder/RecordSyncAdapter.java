/*
 * Runs one cloud sync pass for sound recordings and their mark points, starting from
 * onPerformMiCloudSync. The pass checks the network and free cloud space, replays queued local
 * delete and rename operations, fetches the cloud file list, deletes duplicate cloud copies by
 * SHA-1, and mirrors the list into the local Records table. Dirty local records are then uploaded
 * or renamed, with about one second between requests. After that, mark points are pulled, queued
 * mark deletions are pushed, dirty marks are uploaded, and the marks are pulled again if anything
 * was sent. canSync is checked again between stages, and the content provider tables plus the
 * inherited account, token, resolver and result fields hold the shared state.
 */
package com.android.soundrecorder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.data.RecordDatabaseHelper.MarkPoints;
import com.android.soundrecorder.data.RecordDatabaseHelper.MarkpointsOperations;
import com.android.soundrecorder.data.RecordDatabaseHelper.Operations;
import com.android.soundrecorder.data.RecordDatabaseHelper.Records;
import com.android.soundrecorder.markpoint.MarkPoint;
import com.android.soundrecorder.markpoint.MarkPointDatabaseUtils;
import com.android.soundrecorder.markpoint.MarkPointResponse;
import com.xiaomi.micloudsdk.SyncAdapterBase;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.pdc.Pdc4SyncServerAdapter;
import com.xiaomi.opensdk.pdc.BatchUploadOperation;
import com.xiaomi.opensdk.pdc.Constants.ErrorType;
import com.xiaomi.opensdk.pdc.DownloadOperation;
import com.xiaomi.opensdk.pdc.SyncException;
import com.xiaomi.opensdk.pdc.SyncFactory;
import com.xiaomi.opensdk.pdc.UploadOperation;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.util.DropBoxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordSyncAdapter extends SyncAdapterBase {
    private static final String TAG = "SoundRecorder:RecordSyncAdapter";

    /**
     * Batch size for mark-point uploads and deletes.
     */
    private final int UPLOAD_MARK_POINT_MAX = 10;

    public RecordSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, "micloud");
    }

    /**
     * Returns false when there is no active network and true on Wi-Fi. On any other network type
     * it returns true unless the user setting limits sync to Wi-Fi. Because callers poll it before
     * each cloud stage, losing the network or changing the setting takes effect at the next check.
     */
    private boolean canSync() {
        final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return !CloudSettingsActivity.isSyncOnlyInWifi(mContext);
        }
    }

    /**
     * Deletes cloud files by id and, when dbIdList is given, removes the matching Operations rows
     * after each successful cloud call. Nothing happens for a null or empty fileIdList, or for a
     * non-null but empty dbIdList. A null dbIdList means a cloud-only deletion, as used for
     * duplicates. Entries in dbIdList are matched to fileIdList by position.
     */
    private void doDeleteFiles(ContentResolver resolver, ArrayList<String> fileIdList, ArrayList<Long> dbIdList)
            throws IllegalBlockSizeException, BadPaddingException, CloudServerException, JSONException, IOException {
        if (fileIdList != null && fileIdList.size() != 0 && (dbIdList == null || dbIdList.size() != 0)) {
            if (fileIdList.size() == 1) {
                // A single id goes through the single-file call, and its Operations row is removed
                // only if that call reports success.
                if (RecordSyncMaster.removeSingleFileFromXiaomi(mAccount, mExtToken, fileIdList.get(0)) && dbIdList != null) {
                    resolver.delete(SyncUtils.getUriFromSyncAdapter(RecordDatabaseHelper.Operations.CONTENT_URI), "_id=?",
                            new String[]{String.valueOf(dbIdList.get(0))});
                }
            } else {
                // Remove the files in batches of ten comma-separated ids
                int start = 0;
                // Example: 23 ids give batches at indexes 0-9, 10-19 and 20-22, each joined as
                // "a,b,c" with no trailing comma.
                while (start < fileIdList.size()) {
                    String ids = "";
                    for (int i = start; i - start < 10 && i < fileIdList.size(); i++) {
                        if (i != start) {
                            ids = ids + ",";
                        }
                        ids = ids + fileIdList.get(i);
                    }
                    // A batch that reports failure leaves its Operations rows in place, so
                    // syncOperations reads those deletions again on a later pass.
                    if (RecordSyncMaster.removeFileBatchFromXiaomi(mAccount, mExtToken, ids) && dbIdList != null) {
                        for (int i = start; i - start < 10 && i < dbIdList.size(); i++) {
                            resolver.delete(SyncUtils.getUriFromSyncAdapter(RecordDatabaseHelper.Operations.CONTENT_URI), "_id=?",
                                    new String[]{String.valueOf(dbIdList.get(i))});
                        }
                    }
                    // Pauses one second after every batch, the last one included, to space out
                    // cloud requests. An interrupt only cuts the pause short.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    start += 10;
                }
            }
        }
    }

    /**
     * Linear search of the cloud list by SHA-1 that returns the first match. It returns null for a
     * null list, for a hash not present, or when only entries without a sha1 are found.
     */
    private RecordFileInfo findRecordFileInfo(ArrayList<RecordFileInfo> list, String sha1) {
        if (list == null) {
            return null;
        }
        for (RecordFileInfo info : list) {
            if (info.sha1 != null && info.sha1.equals(sha1)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Builds a fallback cloud list from local rows marked in_cloud=1, used when the server
     * returned no file list. It returns null, not an empty list, when the query yields no rows;
     * findRecordFileInfo then reports no match for every hash.
     */
    private ArrayList<RecordFileInfo> getCachedCloudRecords() {
        ArrayList<RecordFileInfo> result = null;
        Cursor cursor = null;
        try {
            cursor = mResolver.query(SyncUtils.getUriFromSyncAdapter(Records.CONTENT_URI), null,
                    "in_cloud=?", new String[]{String.valueOf(1)}, null);
            if (cursor != null && cursor.getCount() != 0) {
                result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    result.add(RecordFileInfo.createFromCursor(cursor));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Downloads mark-point changes page by page, starting from the token stored under index 0.
     * Each record is applied to the local mark-point database, and the new token and watermark are
     * saved after every successful page.
     */
    private void pullMarkPoints(SyncFactory sf) throws JSONException, URISyntaxException, IOException, Exception {
        String token = SyncUtils.getSyncToken(mResolver, 0);
        String syncToken = null;
        boolean hasMore = true;
        boolean firstPass = true;
        // Allows exactly one NEED_RESYNC restart: the first one drops this to 0 and continues, and
        // a second one makes it -1 and returns.
        int numResyncs = 1;
        // The first pass always runs. After that the loop repeats only while the server reports
        // more data and has returned a different token, so an error that leaves token unchanged
        // ends the loop, a null token included.
        while (firstPass || (hasMore && !TextUtils.equals(syncToken, token))) {
            firstPass = false;
            syncToken = token;
            if (canSync()) {
                DownloadOperation.Result result = sf.download(syncToken);
                // On success the token advances, so the loop continues for as long as the server
                // reports hasMore.
                if (result.getErrorType() == ErrorType.OK) {
                    for (int i = 0; i < result.getRecordCount(); i++) {
                        MarkPointResponse mpRes = SyncUtils.resolveRecordMark(result.getRecordAt(i));
                        MarkPointDatabaseUtils.updateLocalMarkPointDatabase(
                                getContext().getContentResolver(), mpRes);
                    }
                    hasMore = result.hasMore();
                    token = result.getSyncToken();
                    // Because the token is saved after each page, a pull cut short by canSync
                    // resumes from the last applied page on the next pass.
                    SyncUtils.saveSyncToken(mResolver, token, result.getWatermark(), 0);
                } else {
                    switch (result.getErrorType()) {
                        case RETRIABLE_ERROR:
                            result.getRetryTime();
                            break;
                        case NEED_RESYNC:
                            // Clearing the stored token and setting token to null makes the next
                            // download a full one. The loop only continues if the previous token
                            // was non-null, because a null previous token equals the new null
                            // token and stops the loop.
                            SyncUtils.clearSyncToken(mResolver, 0);
                            token = null;
                            hasMore = true;
                            // Only one full resync is allowed per pull
                            numResyncs--;
                            if (numResyncs < 0) {
                                return;
                            }
                            break;
                        case UNRETRIABLE_ERROR:
                            Log.w(TAG, "Sync encountered error : " + result.getErrorType());
                            break;
                        case AUTH_FAILED:
                            Log.e(TAG, "pullMarkPoints():auth failed");
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Without a usable network the pull stops here, and the tokens already saved keep
                // the progress made so far.
                Log.w(TAG, "Sync interrupted");
                return;
            }
        }
    }

    /**
     * Sorts the cloud list by SHA-1 and then by cloudSyncTime. It then deletes from the cloud
     * every copy of a hash except the one with the largest cloudSyncTime, and removes those
     * entries from fileList in place. Every entry needs a non-null sha1 for the comparator and the
     * equality check.
     */
    private void removeDuplicatedFile(ArrayList<RecordFileInfo> fileList) throws IllegalBlockSizeException,
            BadPaddingException, CloudServerException, JSONException, IOException {
        Collections.sort(fileList, new Comparator<RecordFileInfo>() {
            public int compare(RecordFileInfo info1, RecordFileInfo info2) {
                // Different hashes are compared character by character, and when one is a prefix
                // of the other the longer one sorts after. Example: "ab" against "abc" stops at
                // n=2, which equals info1's length, so the result is -1.
                if (!info1.sha1.equals(info2.sha1)) {
                    int n = 0;
                    while (n < info1.sha1.length() && n < info2.sha1.length()) {
                        if (info1.sha1.charAt(n) < info2.sha1.charAt(n)) {
                            return -1;
                        }
                        if (info1.sha1.charAt(n) > info2.sha1.charAt(n)) {
                            return 1;
                        }
                        n++;
                    }
                    if (n != info1.sha1.length()) {
                        return 1;
                    }
                    return -1;
                } else if (info1.cloudSyncTime == info2.cloudSyncTime) {
                    return 0;
                } else if (info1.cloudSyncTime - info2.cloudSyncTime >= 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        ArrayList<String> duplicateFileIdList = new ArrayList<>();
        // Walks backwards so that removing index i-1 never shifts an entry that has not been
        // visited. Example: A1, A2, A3 share one hash with rising times. At i=2, A2 is dropped,
        // leaving A1, A3. At i=1, A3 is compared with A1 and A1 is dropped, keeping A3.
        for (int i = fileList.size() - 1; i > 0; i--) {
            RecordFileInfo recordFileInfo = fileList.get(i);
            RecordFileInfo compare = fileList.get(i - 1);
            if (recordFileInfo.sha1.equals(compare.sha1)) {
                duplicateFileIdList.add(compare.fileId);
                fileList.remove(i - 1);
            }
        }
        if (duplicateFileIdList.size() > 0) {
            // A null dbIdList tells doDeleteFiles there are no Operations rows to clear for these
            // ids.
            doDeleteFiles(mResolver, duplicateFileIdList, null);
        }
    }

    /**
     * Pushes queued mark-point deletions from the MarkpointsOperations table to the server. Each
     * result is handed to MarkPointDatabaseUtils.handleDeleteResult together with the mark it
     * belongs to. A single queued row is deleted with one direct call, while more rows go through
     * batch operations of up to UPLOAD_MARK_POINT_MAX deletes.
     */
    private void syncMarkpointsOperations(SyncFactory sf) throws IllegalBlockSizeException, BadPaddingException, CloudServerException, JSONException,
            IOException, SyncException {
        Cursor cursor = null;
        try {
            int count = 0;
            cursor = mResolver.query(SyncUtils.getUriFromSyncAdapter(MarkpointsOperations.CONTENT_URI),
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                List<MarkPoint> markPoints = new ArrayList<>(UPLOAD_MARK_POINT_MAX);
                BatchUploadOperation batchOp = null;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    BatchUploadOperation uploadOp;
                    MarkPoint mark = new MarkPoint();
                    mark.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
                    mark.seteTag(cursor.getLong(cursor.getColumnIndex("e_tag")));
                    mark.setRecordId(cursor.getString(cursor.getColumnIndex("cloud_record_id")));
                    // This branch is taken when more than one row is queued; a single row uses the
                    // direct delete in the else branch.
                    if (cursor.getCount() > 1 || cursor.getCount() <= 0) {
                        uploadOp = batchOp;
                        // Flush the pending batch every UPLOAD_MARK_POINT_MAX entries and before the last entry
                        if (count % UPLOAD_MARK_POINT_MAX == 0 || count == cursor.getCount() - 1) {
                            // Sub-results are matched to markPoints by index, so markPoints must
                            // hold the marks in the order their ops were added. Example with 12
                            // rows: count 0 opens a batch, count 10 sends rows 0-9, and count 11,
                            // the last row, sends row 10 alone and opens a batch for row 11.
                            if (!(batchOp == null || batchOp.isEmpty())) {
                                BatchUploadOperation.Result result = batchOp.execute();
                                for (int i = 0; i < result.getSubResultCount(); i++) {
                                    MarkPointDatabaseUtils.handleDeleteResult(
                                            mResolver, result.getSubResultAt(i), markPoints.get(i));
                                }
                            }
                            // Without a network the method returns before opening a new batch, and
                            // rows not yet sent get no handleDeleteResult call in this pass.
                            if (canSync()) {
                                uploadOp = sf.newBatchUploadOp();
                                markPoints.clear();
                            } else {
                                Log.w(TAG, "Sync interrupted");
                                if (cursor != null) {
                                    cursor.close();
                                    return;
                                }
                                return;
                            }
                        }
                        uploadOp.add(sf.newDeleteOp("mark", mark.getRecordId(), mark.geteTag()));
                        markPoints.add(mark);
                        batchOp = uploadOp;
                    } else {
                        UploadOperation.Result result = sf.delete("mark", mark.getRecordId(), mark.geteTag());
                        MarkPointDatabaseUtils.handleDeleteResult(mResolver, result, mark);
                    }
                    count++;
                }
                // The last entry went into a fresh batch, which is sent here.
                if (batchOp != null && !batchOp.isEmpty()) {
                    BatchUploadOperation.Result result = batchOp.execute();
                    for (int i = 0; i < result.getSubResultCount(); i++) {
                        MarkPointDatabaseUtils.handleDeleteResult(mResolver, result.getSubResultAt(i), markPoints.get(i));
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Replays the local Operations queue against the cloud. Rows with oper 0 are deletions: they
     * are collected and sent in one doDeleteFiles call after the loop. Rows with oper 1 are
     * renames and are sent one at a time. Rows with any other oper value are left untouched.
     */
    private void syncOperations() throws IllegalBlockSizeException, BadPaddingException,
            CloudServerException, JSONException, IOException {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(SyncUtils.getUriFromSyncAdapter(Operations.CONTENT_URI),
                    null, null, null, null);
            if (cursor != null) {
                ArrayList<String> deleteFileIdList = new ArrayList<>();
                ArrayList<Long> deleteDbIdList = new ArrayList<>();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    boolean needSleep = false;
                    int dbId = cursor.getInt(cursor.getColumnIndex("_id"));
                    int operation = cursor.getInt(cursor.getColumnIndex("oper"));
                    String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                    String newFileName = cursor.getString(cursor.getColumnIndex("decs"));
                    long recordId = cursor.getLong(cursor.getColumnIndex("rec_id"));
                    RecordFileInfo operationFileInfo = new RecordFileInfo();
                    operationFileInfo.dbId = dbId;
                    operationFileInfo.fileId = fileId;
                    operationFileInfo.fileName = newFileName;
                    switch (operation) {
                        case 0:
                            // Deletions are sent together after the loop
                            deleteFileIdList.add(operationFileInfo.fileId);
                            deleteDbIdList.add(operationFileInfo.dbId);
                            break;
                        case 1:
                            needSleep = true;
                            Cursor recordCursor = null;
                            RecordFileInfo info = null;
                            try {
                                // Looks up the record by rec_id, and the rename is sent only when
                                // exactly one row matches.
                                recordCursor = resolver.query(SyncUtils.getUriFromSyncAdapter(Records.CONTENT_URI),
                                        null, "_id=?", new String[]{String.valueOf(recordId)}, null);
                                if (recordCursor.getCount() == 1) {
                                    recordCursor.moveToFirst();
                                    info = RecordFileInfo.createFromCursor(recordCursor);
                                }
                                if (recordCursor != null) {
                                    recordCursor.close();
                                }
                            } catch (Throwable th) {
                                if (recordCursor != null) {
                                    recordCursor.close();
                                }
                                throw th;
                            }
                            if (info != null) {
                                RecordSyncMaster.renameFileFromXiaomi(mAccount, mExtToken, info);
                            }
                            // The rename's Operations row is removed even when no record matched,
                            // so a rename for a missing record is dropped. The row stays only if
                            // the rename call throws.
                            resolver.delete(SyncUtils.getUriFromSyncAdapter(Operations.CONTENT_URI), "_id=?", new String[]{String.valueOf(dbId)});
                            break;
                    }
                    // Renames are paced one second apart, and no pause follows the last row.
                    if (needSleep && !cursor.isLast()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Passing deleteDbIdList makes doDeleteFiles remove each Operations row once its
                // cloud deletion succeeds. With no oper 0 rows the lists are empty and nothing is
                // sent.
                doDeleteFiles(resolver, deleteFileIdList, deleteDbIdList);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Runs mark-point sync in order: pull server changes, push queued deletions, then upload dirty
     * marks. The second pull runs only when uploadRecordMarks reports it handled a result, so the
     * local database is refreshed after an upload.
     */
    private void syncRecordMark() throws JSONException, URISyntaxException, IOException, Exception, SyncException {
        SyncFactory sf = new SyncFactory(new Pdc4SyncServerAdapter("arm", "default"));
        pullMarkPoints(sf);
        syncMarkpointsOperations(sf);
        if (canSync()) {
            boolean needPull = uploadRecordMarks(sf);
            if (needPull) {
                pullMarkPoints(sf);
            }
        } else {
            Log.w(TAG, "Sync interrupted");
        }
    }

    /**
     * Mirrors the cloud file list into the Records table, matching each cloud file to a local
     * in_cloud=1 row by SHA-1. A file with no match is inserted with in_local=0; a matched row is
     * updated unless it has a pending delete or rename. Every inserted or updated row gets
     * db_sync_time=syncTime, and afterwards in_cloud=1 rows with an older db_sync_time are
     * deleted. Finally, the response token is saved under index 1.
     */
    private void updateToDataBase(RecordFileListResponse resp) {
        if (resp.mFileList == null) {
            Log.e(TAG, "infos is null");
            return;
        }
        ContentResolver cr = getContext().getContentResolver();
        // Uses one timestamp for the whole pass, so the final delete can tell rows written in this
        // pass from older ones.
        long syncTime = System.currentTimeMillis();
        for (RecordFileInfo info : resp.mFileList) {
            Cursor cursor = null;
            boolean okToUpdate = true;
            try {
                cursor = cr.query(SyncUtils.getUriFromSyncAdapter(Records.CONTENT_URI), null,
                        "sha1=? AND in_cloud=?", new String[]{info.sha1, String.valueOf(1)}, null);
                long dbId = 0;
                if (cursor == null || cursor.getCount() == 0) {
                    okToUpdate = false;
                } else {
                    cursor.moveToFirst();
                    dbId = RecordFileInfo.createFromCursor(cursor).dbId;
                }
                ContentValues values = new ContentValues();
                values.put("file_name", info.fileName);
                values.put("in_cloud", 1);
                values.put("sync_dirty", 0);
                values.put("rec_type", info.type);
                values.put("file_size", info.size);
                values.put("sha1", info.sha1);
                values.put("file_id", info.fileId);
                values.put("create_time", info.createTime);
                values.put("cloud_sync_time", info.cloudSyncTime);
                values.put("db_sync_time", syncTime);
                values.put("duration", info.duration);
                // Inserts when no local row matched; okToUpdate is false in exactly that case.
                if (!(okToUpdate && cursor != null && cursor.getCount() != 0)) {
                    values.put("in_local", 0);
                    cr.insert(SyncUtils.getUriFromSyncAdapter(Records.CONTENT_URI), values);
                } else {
                    // Records with pending local operations are not overwritten
                    Cursor operationsCursor = null;
                    int operation = 0;
                    try {
                        operationsCursor = cr.query(Operations.CONTENT_URI, null, "rec_id=?", new String[]{String.valueOf(dbId)}, null);
                        // Only the first Operations row for the record is checked. An oper of 0 or
                        // 1 there means the local change wins and the cloud values are not
                        // written.
                        if (operationsCursor.getCount() != 0) {
                            operationsCursor.moveToFirst();
                            int localOperation = operationsCursor.getInt(operationsCursor.getColumnIndex("oper"));
                            if (localOperation == 0 || localOperation == 1) {
                                operation = 1;
                            }
                        }
                        if (operationsCursor != null) {
                            operationsCursor.close();
                        }
                        if (operation == 0) {
                            cr.update(SyncUtils.getUriFromSyncAdapter(Records.CONTENT_URI), values,
                                    "sha1=? AND in_cloud=?", new String[]{info.sha1, String.valueOf(1)});
                        }
                    } catch (Throwable th) {
                        if (operationsCursor != null) {
                            operationsCursor.close();
                        }
                        throw th;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
        // Example: an in_cloud row written in an earlier pass with db_sync_time T0, where T0 <
        // syncTime and the file is absent from this list, is removed here.
        cr.delete(SyncUtils.getUriFromSyncAdapter(Records.CONTENT_URI), "in_cloud=? AND db_sync_time<?", new String[]{String.valueOf(1),
                String.valueOf(syncTime)});
        // The token is stored under index 1 with a zero watermark, separate from the mark-point
        // token kept under index 0.
        SyncUtils.saveSyncToken(cr, resp.mToken, 0, 1);
    }

    /**
     * Uploads dirty mark points that have a file_sha1. An eTag of 0 means a create, and any other
     * eTag means an update carrying that eTag. Results go to
     * MarkPointDatabaseUtils.handleUploadResult. The method returns true when at least one result
     * was handled, because hasDeletion is set on every handled upload; syncRecordMark uses that
     * value to decide on a second pull.
     */
    private boolean uploadRecordMarks(SyncFactory sf) throws JSONException, URISyntaxException, IOException, Exception, SyncException {
        Cursor cursor = null;
        boolean hasDeletion = false;
        try {
            int count = 0;
            cursor = getContext().getContentResolver().query(SyncUtils.getUriFromSyncAdapter(MarkPoints.CONTENT_URI),
                    null, "sync_dirty=? AND file_sha1 is not null", new String[]{String.valueOf(1)}, null);
            if (cursor != null) {
                List<MarkPoint> markPoints = new ArrayList<>(UPLOAD_MARK_POINT_MAX);
                BatchUploadOperation batchOp = null;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    BatchUploadOperation uploadOp;
                    MarkPoint mark = MarkPoint.createFromCursor(cursor);
                    JSONObject data = SyncUtils.buildMarkPointJson(mark);
                    UploadOperation.Result result;
                    // With more than one dirty row, batches of up to UPLOAD_MARK_POINT_MAX ops are
                    // used, flushed at the same points as in syncMarkpointsOperations. A single
                    // row is sent directly.
                    if (cursor.getCount() > 1 || cursor.getCount() <= 0) {
                        uploadOp = batchOp;
                        // Flush the pending batch every UPLOAD_MARK_POINT_MAX entries and before the last entry
                        if (count % UPLOAD_MARK_POINT_MAX == 0 || count == cursor.getCount() - 1) {
                            if (!(batchOp == null || batchOp.isEmpty())) {
                                BatchUploadOperation.Result batchResult = batchOp.execute();
                                // For a flushed batch, hasDeletion is set only when that batch
                                // returned sub-results.
                                if (batchResult.getSubResultCount() > 0) {
                                    for (int i = 0; i < batchResult.getSubResultCount(); i++) {
                                        MarkPointDatabaseUtils.handleUploadResult(mResolver, batchResult.getSubResultAt(i), markPoints.get(i));
                                    }
                                    hasDeletion = true;
                                }
                            }
                            // Losing the network returns what has been handled so far, and rows
                            // not yet sent get no handleUploadResult call in this pass.
                            if (canSync()) {
                                uploadOp = sf.newBatchUploadOp();
                                markPoints.clear();
                            } else {
                                Log.w(TAG, "Sync interrupted");
                                if (cursor != null) {
                                    cursor.close();
                                    return hasDeletion;
                                }
                                return hasDeletion;
                            }
                        }
                        if (mark.geteTag() == 0) {
                            uploadOp.add(sf.newCreateOp("mark", mark.getRecordId(), "", "", data));
                        } else {
                            uploadOp.add(sf.newUpdateOp("mark", mark.getRecordId(), "", "", data, mark.geteTag()));
                        }
                        markPoints.add(mark);
                        batchOp = uploadOp;
                        count++;
                    } else if (mark.geteTag() == 0) {
                        result = sf.create("mark", mark.getRecordId(), "", "", data);
                        hasDeletion = true;
                        MarkPointDatabaseUtils.handleUploadResult(mResolver, result, mark);
                        count++;
                    } else {
                        result = sf.update("mark", mark.getRecordId(), "", "", data, mark.geteTag());
                        hasDeletion = true;
                        MarkPointDatabaseUtils.handleUploadResult(mResolver, result, mark);
                        count++;
                    }
                }
                // The last entry went into a fresh batch, which is sent here.
                if (batchOp != null && !batchOp.isEmpty()) {
                    BatchUploadOperation.Result batchResult = batchOp.execute();
                    for (int i = 0; i < batchResult.getSubResultCount(); i++) {
                        MarkPointDatabaseUtils.handleUploadResult(mResolver, batchResult.getSubResultAt(i), markPoints.get(i));
                        hasDeletion = true;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return hasDeletion;
    }

    protected String getErrorTitle() {
        return "SoundRecorder:RecordSyncAdapter:Error";
    }

    protected String getUnauthorizedErrorText() {
        return "SoundRecorder:RecordSyncAdapter:Unauthorized";
    }

    protected String getForbiddenErrorText() {
        return "SoundRecorder:RecordSyncAdapter:Forbidden";
    }

    protected String getNotAcceptableErrorText() {
        return "SoundRecorder:RecordSyncAdapter:NotAcceptable";
    }

    /**
     * When the account has changed, records synced under the old account are cleared first. The
     * current account name is then stored for the next comparison.
     */
    protected void onPerformMiCloudSync(Bundle extras) throws CloudServerException {
        if (SyncUtils.isAccountChanged(mContext)) {
            RecordCleaner.getInstance(mContext).cleanSyncedRecords(true);
        }
        SyncUtils.updateSyncAccount(mContext, mAccount.name);
        if (canSync()) {
            try {
                // spaces is the remaining cloud quota. It is compared with file lengths in bytes
                // and reduced after each upload, and a value of zero or less ends the pass before
                // any operation is replayed.
                long spaces = RecordSyncMaster.getAvailableSpaces(mAccount, mExtToken);
                if (spaces <= 0) {
                    Log.w(TAG, "no available spaces, quit!");
                    return;
                }
                ArrayList<RecordFileInfo> fileList;
                // Queued local operations run first, so the file list fetched next already
                // reflects those deletes and renames.
                syncOperations();
                RecordFileListResponse infos = RecordSyncMaster.getFileListFromXiaomi(mAccount, mExtToken, mResolver);
                if (infos.mFileList == null) {
                    Log.e(TAG, "File list from cloud is null");
                    fileList = null;
                } else {
                    // Duplicates are removed before mirroring, so updateToDataBase sees each hash
                    // once.
                    removeDuplicatedFile(infos.mFileList);
                    updateToDataBase(infos);
                    fileList = infos.mFileList;
                }
                // When the server list is missing, the pass falls back to the locally cached cloud
                // rows, which may themselves be null.
                if (fileList == null) {
                    fileList = getCachedCloudRecords();
                }
                if (canSync()) {
                    Cursor cursor = null;
                    try {
                        cursor = getContext().getContentResolver().query(SyncUtils.getUriFromSyncAdapter(Records.CONTENT_URI),
                                null, "sync_dirty=?", new String[]{String.valueOf(1)}, null);
                        // Starts one second in the past, so no pause is taken before the first
                        // upload or rename.
                        long lastUploadTime = System.currentTimeMillis() - 1000;
                        boolean hasNewUpload = false;
                        if (cursor != null) {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                RecordFileInfo operationFileInfo = RecordFileInfo.createFromCursor(cursor);
                                // Skips files over 4,000,000,000 bytes, records with a negative
                                // duration, missing or empty files, and files larger than the
                                // remaining quota. None of these reach the update that clears
                                // sync_dirty.
                                if (operationFileInfo.size > 4000000000L) {
                                    Log.w(TAG, "This file is too big to upload, skip");
                                } else if (operationFileInfo.duration < 0) {
                                    Log.w(TAG, "The duration of this file not been loaded, skip");
                                } else {
                                    File file = new File(operationFileInfo.filePath);
                                    if (!file.exists() || file.length() <= 0) {
                                        Log.w(TAG, "This file maybe broken, skip");
                                    } else if (file.length() > spaces) {
                                        Log.w(TAG, "No enough spaces to store this file, skip!");
                                    } else {
                                        // A hash missing from the cloud list means a new upload. A
                                        // hash that is present with a newer local cloudSyncTime
                                        // may need a rename.
                                        RecordFileInfo cloudInfo = findRecordFileInfo(fileList, operationFileInfo.sha1);
                                        if (canSync()) {
                                            if (cloudInfo == null) {
                                                hasNewUpload = true;
                                                lastUploadTime = System.currentTimeMillis();
                                                RecordSyncMaster.upload(getContext(), mAccount, mExtToken, operationFileInfo);
                                                // Deducts the uploaded size, so later files are
                                                // checked against the quota that is left. Example:
                                                // with 10,000,000 bytes free, a 6,000,000-byte file
                                                // leaves 4,000,000, so a later 5,000,000-byte file
                                                // is skipped.
                                                spaces -= file.length();
                                            } else if (operationFileInfo.cloudSyncTime > cloudInfo.cloudSyncTime) {
                                                String newTrimmedName = SyncUtils.removeIllegalChars(operationFileInfo.fileName);
                                                // Renames only when the cleaned name is non-empty
                                                // and differs from the cloud name.
                                                // cloudInfo.fileName is set first because cloudInfo
                                                // is what the rename call receives.
                                                if (!(TextUtils.isEmpty(newTrimmedName) || newTrimmedName.equals(cloudInfo.fileName))) {
                                                    hasNewUpload = true;
                                                    cloudInfo.fileName = newTrimmedName;
                                                    lastUploadTime = System.currentTimeMillis();
                                                    RecordSyncMaster.renameFileFromXiaomi(mAccount, mExtToken, cloudInfo);
                                                }
                                            }
                                            // sync_dirty is cleared for every file that reaches
                                            // this point, whether it was uploaded, renamed, or
                                            // already matched the cloud.
                                            ContentValues values = new ContentValues();
                                            values.put("sync_dirty", 0);
                                            getContext().getContentResolver().update(SyncUtils.getUriFromSyncAdapter(
                                                    ContentUris.withAppendedId(Records.CONTENT_URI, operationFileInfo.dbId)), values, null, null);
                                            // Keep at least one second between cloud requests
                                            if (System.currentTimeMillis() - lastUploadTime < 1000) {
                                                // Example: an upload that finished 300 ms after
                                                // lastUploadTime leads to a 700 ms sleep, while a
                                                // request that took longer than a second leads to no
                                                // sleep.
                                                Thread.sleep(1000 - (System.currentTimeMillis() - lastUploadTime));
                                            }
                                        } else {
                                            Log.w(TAG, "Sync interrupted");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // A fresh list is fetched only after an upload or rename, so the Records
                        // table picks up the new cloud entries.
                        if (hasNewUpload) {
                            updateToDataBase(RecordSyncMaster.getFileListFromXiaomi(mAccount, mExtToken, mResolver));
                        }
                        // When the quota ran out during uploads, mark-point sync is skipped for
                        // this pass.
                        if (spaces <= 0) {
                            return;
                        }
                        syncRecordMark();
                    } catch (Throwable th) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        throw th;
                    }
                } else {
                    Log.w(TAG, "Sync interrupted");
                }
            } catch (JSONException je) {
                // Parse and I/O failures are logged and counted in the sync stats instead of being
                // thrown.
                new DropBoxLog().e(TAG, "JSONException", je).commit(null);
                mSyncResult.stats.numParseExceptions++;
            } catch (URISyntaxException e) {
                new DropBoxLog().e(TAG, "URISyntaxException", e).commit(null);
                mSyncResult.stats.numParseExceptions++;
            } catch (IOException ie) {
                new DropBoxLog().e(TAG, "IOException", ie).commit(null);
                mSyncResult.stats.numIoExceptions++;
            } catch (Exception e) {
                // Any other exception is logged. Only CloudServerException is rethrown to the
                // caller; the rest end the pass without an error reaching it.
                Log.e(TAG, "Exception when run onPerformMiCloudSync", e);
                if (e instanceof CloudServerException) {
                    throw ((CloudServerException) e);
                }
            }
        } else {
            Log.w(TAG, "Cannot sync");
        }
    }
}
