/*
 * Brings the records table in line with the recording files on storage. startSync asks
 * RecordLoader for the file list with durations. When onRecordDurationLoaded fires, a DbSyncThread
 * works on a copy of that list. It first inserts or refreshes one row per file and deletes
 * local-only rows not seen in this pass, then writes each file's duration. One shared instance
 * from getInstance holds the loader, the running thread and the pass timestamp. A new thread
 * starts only while mDbSyncThread is null.
 */
package com.android.soundrecorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.markpoint.MarkPointDatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import miui.provider.Recordings;

public class SdcardSynchronizer implements RecordLoader.OnDataLoadedListener{

    private static final String TAG = "SoundRecorder:SdcardSynchronizer";

    private Context mContext;
    private boolean mIsCanceled;
    private RecordLoader mRecordLoader;
    /**
     * Start time of the current file-list pass; every row touched in the pass gets this value so
     * untouched local rows can be found afterwards.
     */
    private long mSdcardSyncTime = 0;
    /**
     * Non-null while a sync is running; the thread clears it when done.
     */
    private DbSyncThread mDbSyncThread;
    private static SdcardSynchronizer sInstance;

    private SdcardSynchronizer(Context context) {
        // Application context, so the long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();
        mRecordLoader = new RecordLoader(mContext, this);
    }

    public static SdcardSynchronizer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SdcardSynchronizer(context);
        }
        return sInstance;
    }

    @Override
    public void onRecordListLoaded(ArrayList<RecordFileInfo> recordList) {
        //do nothing
    }

    @Override
    public void onRecordDurationLoaded(ArrayList<RecordFileInfo> recordList) {
        //start the db sync thread
        if (mDbSyncThread == null) {
            mDbSyncThread = new DbSyncThread(recordList);
            mDbSyncThread.start();
        }
    }

    @Override
    public void onRecordMarkPointLoaded(HashMap<Long, Integer> markPointMap) {
        //do nothing
    }

    private class DbSyncThread extends Thread {
        ArrayList<RecordFileInfo> info;
        DbSyncThread(ArrayList<RecordFileInfo> record) {
            // Shallow copy, so later changes to the loader's list do not change which items this
            // pass visits.
            info = (ArrayList<RecordFileInfo>) record.clone();
        }

        @Override
        public void run() {
            syncFileListWithDB(info);
            syncDurationWithDB(info);
            // Cleared only after both steps, which lets the next duration load start a new thread.
            mDbSyncThread = null;
        }
    }

    private void syncFileListWithDB(ArrayList<RecordFileInfo> recordList) {
        Cursor cursor = null;

        if (mIsCanceled || null == recordList) {
            return;
        }
        Uri uri;
        uri = RecordDatabaseHelper.Records.CONTENT_URI;
        uri = SyncUtils.getUriFromSyncAdapter(uri);
        // Taken once before the loop so all rows written in this pass share one value.
        mSdcardSyncTime = System.currentTimeMillis();

        ContentResolver contentResolver = mContext.getContentResolver();
        for (RecordFileInfo item : recordList) {
            // Entries with no path or no bytes get no row.
            if (item.filePath == null || item.size <= 0) {
                continue;
            }
            //skip the file which is being recorded now
            if (item.filePath.equals(RecorderService.getCurrentRecordingPath())) {
                continue;
            }
            //stop syncing if canceled
            if (mIsCanceled) {
                return;
            }
            try {
                cursor = contentResolver.query(RecordDatabaseHelper.Records.CONTENT_URI,
                        null, "file_path=?",
                        new String[] {item.filePath}, null);
                // No row for this path yet: hash the file and insert a new local row.
                if (cursor == null || cursor.getCount() == 0) {
                    File file = new File(item.filePath);
                    String sha1 = null;
                    try {
                        sha1 = Recordings.getSha1(file);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception when get upload file info", e);
                        // A file that cannot be hashed is skipped and gets no row in this pass.
                        continue;
                    }

                    if (sha1 != null) {
                        ContentValues values = new ContentValues();
                        values.put("file_path", item.filePath);
                        values.put("file_name", file.getName());
                        values.put("create_time",
                                item.createTime);
                        values.put("rec_type", item.type);
                        values.put("db_sync_time", mSdcardSyncTime);
                        values.put("cloud_sync_time", System.currentTimeMillis());
                        // Marked dirty, local and not in cloud, with duration -1 until
                        // syncDurationWithDB fills it in.
                        values.put("sync_dirty", 1);
                        values.put("in_cloud", 0);
                        values.put("in_local", 1);
                        values.put("file_size", file.length());
                        values.put("duration", -1);
                        values.put("sha1", sha1);
                        contentResolver.insert(uri, values);
                        //update the mark points of this path with the new sha1
                        MarkPointDatabaseUtils.updateMarkPointSha1ByPath(item.filePath, sha1,
                                contentResolver);
                    }
                } else if (cursor.getCount() == 1) {
                    //update the record if it already exists
                    ContentValues values = new ContentValues();
                    // Refreshing the stamp keeps this row out of the delete that follows the loop.
                    values.put("db_sync_time", mSdcardSyncTime);
                    values.put("file_size", item.size);
                    contentResolver.update(uri, values,
                            "file_path=?",
                            new String[] {item.filePath});
                } else {
                    // Only logged; none of these rows is updated.
                    Log.e(TAG, "Duplicated records in database: " + item.filePath);
                }
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        //delete the local voice record which does not exist in the sdcard
        if (!mIsCanceled) {
            // Example: a pass that starts at time T stamps every row it finds with T. A row
            // stamped below T with in_cloud 0 and in_local 1 belongs to a file no longer listed
            // and is removed. Rows with in_cloud 1 are never deleted here.
            contentResolver.delete(uri,
                "db_sync_time<? AND in_cloud=? AND in_local=?", new String[] {
                        String.valueOf(mSdcardSyncTime), String.valueOf(0), String.valueOf(1)});
        }
    }

    private void syncDurationWithDB(ArrayList<RecordFileInfo> recordList) {
        if (mIsCanceled || null == recordList) {
            return;
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = RecordDatabaseHelper.Records.CONTENT_URI;
        uri = SyncUtils.getUriFromSyncAdapter(uri);
        for (RecordFileInfo item : recordList) {
            if (mIsCanceled) {
                return;
            }
            File file = new File(item.filePath);
            // this file may be just the file which is recording now
            if (file.length() != item.size) {
                Log.w(TAG, "This file may be the file which is recording now, skip");
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("duration", item.duration);
            // Rows are matched by path; a path with no row is left alone because the update
            // touches nothing.
            contentResolver.update(uri, values,
                    "file_path=?", new String[] {item.filePath});
        }
    }

    /**
     * Clears the cancel flag and starts the loader; the sync itself runs later from
     * onRecordDurationLoaded.
     */
    public void startSync() {
        mIsCanceled = false;
        mRecordLoader.load(true, true, false);
    }

}
