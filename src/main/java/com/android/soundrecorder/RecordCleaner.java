/*
 * Wipes sync-related recording data on a single background thread. Cloud-only records and their
 * files are deleted, local-only records are flagged as needing sync, and downloaded files and
 * their rows are deleted. The operations and sync-token tables are then emptied. Callers get one
 * process-wide instance through getInstance, and cleanSyncedRecords submits a pass only when none
 * is pending, optionally waiting for it to end. Because the executor has one thread, passes run
 * one after another in the fixed order CleanTask uses.
 */
package com.android.soundrecorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.soundrecorder.data.RecordDatabaseHelper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class RecordCleaner {
    /**
     * Created lazily under the class lock in getInstance and shared by every caller in the
     * process.
     */
    private static RecordCleaner sInstance = null;
    /**
     * Application context, so keeping it in a static singleton does not hold the caller's own
     * context.
     */
    private Context mContext;
    private ExecutorService mExecutor;
    /**
     * The last submitted pass. A new one is made only when this is null or done, so calls made
     * during a pass share it.
     */
    private FutureTask<Void> mFutureTask;

    /**
     * One clean pass. Record rows are handled before downloads, and the operations and sync-token
     * tables are emptied last. Each step goes through the content resolver.
     */
    private class CleanTask implements Callable<Void>{
        @Override
        public Void call() throws Exception {
            ContentResolver resolver = mContext.getContentResolver();
            // Cloud-only rows go first: their files are removed from storage, then the rows.
            deleteRecordsSyncedFromServer(resolver);
            // Local-only rows are kept but marked sync_dirty=1.
            updateLocalRecords(resolver);
            deleteDownloadRecords(resolver);
            resolver.delete(RecordDatabaseHelper.Operations.CONTENT_URI, null, null);
            resolver.delete(RecordDatabaseHelper.SyncTokens.CONTENT_URI, null, null);
            return null;
        }
    }

    private RecordCleaner(Context context) {
        mContext = context.getApplicationContext();
        // One worker thread, so queued passes never run at the same time.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Deletes the file at each non-empty file_path in the downloads table, then deletes every
     * download row. A null cursor skips the file deletions, but the rows are still deleted.
     */
    private void deleteDownloadRecords(ContentResolver resolver) {
        Cursor cursor = resolver.query(RecordDatabaseHelper.Downloads.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                // On an empty cursor isAfterLast is already true, so the loop body never runs.
                cursor.moveToFirst();
                while(cursor.isAfterLast() == false) {
                    String filePath = cursor.getString(cursor.getColumnIndex(
                            "file_path"));
                    if (!TextUtils.isEmpty(filePath)) {
                        // The result of delete is ignored, so a missing file does not stop the
                        // loop.
                        new File(filePath).delete();
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        resolver.delete(RecordDatabaseHelper.Downloads.CONTENT_URI, null, null);
    }

    /**
     * Handles rows with in_cloud=1 and in_local=0. It deletes each row's file when a path is set,
     * then deletes those rows through the URI from SyncUtils.getUriFromSyncAdapter with the same
     * selection.
     */
    private void deleteRecordsSyncedFromServer(ContentResolver resolver) {
        String selection = "in_cloud=? AND in_local=?";
        String[] selectionArgs = new String[2];
        // The arguments become "1" and "0", which matches in_cloud=1 AND in_local=0.
        selectionArgs[0] = String.valueOf(1);
        selectionArgs[1] = String.valueOf(0);
        Cursor cursor = resolver.query(RecordDatabaseHelper.Records.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while(cursor.isAfterLast() == false) {
                    String filePath = cursor.getString(cursor.getColumnIndex(
                            "file_path"));
                    if (!TextUtils.isEmpty(filePath)) {
                        new File(filePath).delete();
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        resolver.delete(SyncUtils.getUriFromSyncAdapter(RecordDatabaseHelper.Records.CONTENT_URI), selection,
                selectionArgs);
    }

    /**
     * Every call takes the class lock, so only one instance is created. The context passed on the
     * first call is the one kept.
     */
    public static RecordCleaner getInstance(Context context) {
        synchronized(RecordCleaner.class) {
            if (sInstance == null) {
                sInstance = new RecordCleaner(context);
            }
            return sInstance;
        }
    }

    /**
     * Rows that exist only locally (in_cloud=0, in_local=1) get sync_dirty set to 1 in one update.
     * Nothing is deleted here.
     */
    private void updateLocalRecords(ContentResolver resolver) {
        String selection = "in_cloud=? AND in_local=?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(0);
        selectionArgs[1] = String.valueOf(1);
        ContentValues values = new ContentValues();
        values.put("sync_dirty", 1);
        resolver.update(SyncUtils.getUriFromSyncAdapter(RecordDatabaseHelper.Records.CONTENT_URI), values,
                selection, selectionArgs);
    }

    /**
     * Starts a pass unless one is still pending or running. With sync true, the caller blocks
     * until the current pass ends.
     */
    public void cleanSyncedRecords(boolean sync) {
        if (mFutureTask == null || mFutureTask.isDone()) {
            mFutureTask = new FutureTask<Void>(new CleanTask());
            mExecutor.execute(mFutureTask);
        }
        if (sync) {
            try {
                // Any exception from the pass or from the wait is caught, and the method just
                // returns.
                mFutureTask.get();
            } catch (Exception e) {
                return;
            }
        }
    }
}
