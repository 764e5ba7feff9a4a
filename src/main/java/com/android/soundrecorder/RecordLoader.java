/*
 * Loads the recordings list with up to three AsyncTasks and reports each result to an
 * OnDataLoadedListener from onPostExecute. load starts a list task, which scans the local
 * recording folders and, unless only local was asked for, also reads cloud rows from the records
 * table, then sorts newest first. When the list task finishes, it starts a duration task that
 * measures real lengths with MediaPlayer. An optional mark-point task counts mark points per
 * record id. The three task fields act as the busy state, while mIsCanceled and mIsNeedRestart
 * coordinate cancellation and a single restart after every task has ended.
 */
package com.android.soundrecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.security.ChooseLockSettingsHelper;
import android.text.TextUtils;
import android.util.Log;

import com.android.soundrecorder.data.RecordDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RecordLoader {
    // local, call and FM recordings
    private final static int[] RECORDER_TYPES = new int[] {
        0, 1, 2
    };
    /**
     * Each task field is non-null only while its task runs. Its onPostExecute clears it, and
     * isLoading checks all three.
     */
    private RecordListLoader mRecordListLoader;
    private RecordDurationLoader mRecordDurationLoader;
    private RecordMarkPointLoader mRecordMarkPointLoader;
    private ChooseLockSettingsHelper mLockSettings;
    private Context mContext;
    /**
     * Background loops check this to stop early. cancelLoader and a restarting load set it; a
     * fresh load clears it.
     */
    private boolean mIsCanceled;
    private boolean mIsOnlyLocal;
    private boolean mNeedLoadMarkPointCount;
    /**
     * When true, the last task to finish after a cancel calls load again with the stored flags.
     */
    private boolean mIsNeedRestart;
    private OnDataLoadedListener mOnDataLoadedListener;

    public RecordLoader(Context context, OnDataLoadedListener listener) {
        mContext = context;
        mOnDataLoadedListener = listener;
        mLockSettings = new ChooseLockSettingsHelper(mContext);
    }

    /**
     * Callbacks come from onPostExecute. The list arrives before durations are measured, and the
     * duration callback then delivers that same list object with updated durations. The mark-point
     * map is null when no record has mark points.
     */
    public interface OnDataLoadedListener {
        void onRecordListLoaded(ArrayList<RecordFileInfo> list);
        void onRecordDurationLoaded(ArrayList<RecordFileInfo> list);
        void onRecordMarkPointLoaded(HashMap<Long, Integer> p);
    }

    /**
     * Does nothing while a duration task still runs, so a list that arrives during that time gets
     * no duration pass.
     */
    private void loadDuration(ArrayList<RecordFileInfo> list) {
        if (mRecordDurationLoader != null) {
            return;
        }
        mRecordDurationLoader = new RecordDurationLoader();
        mRecordDurationLoader.execute(list);
    }

    private class RecordDurationLoader extends AsyncTask<ArrayList<RecordFileInfo>,
    Void, ArrayList<RecordFileInfo>> {
        @Override
        protected ArrayList<RecordFileInfo> doInBackground(ArrayList<RecordFileInfo>... params) {
            ArrayList<RecordFileInfo> list = params[0];
            for (RecordFileInfo info : list) {
                if (mIsCanceled) {
                    break;
                }
                // Skips entries with no path, a size of zero, or the path currently being
                // recorded. A file that no longer exists keeps its earlier duration.
                if (!TextUtils.isEmpty(info.filePath) && info.size > 0
                        && !info.filePath.equals(RecorderService.getCurrentRecordingPath())) {
                    File file = new File(info.filePath);
                    if (file.exists()) {
                        int duration = 0;
                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.reset();
                            player.setDataSource(info.filePath);
                            player.prepare();
                            // getDuration is in milliseconds: 125400 ms becomes 125 s through
                            // integer division.
                            duration = player.getDuration() / 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            player.release();
                        }
                        // This runs after a failure too, so a file that cannot be opened or
                        // prepared shows 0.
                        info.duration = duration;
                    }
                }
            }
            return list;
        }
        @Override
        protected void onPostExecute(ArrayList<RecordFileInfo> result) {
            mRecordDurationLoader = null;
            // The listener is skipped, and onLoaderCanceled is called, only when the load is
            // canceled and no other task remains. A canceled task that finishes while another
            // still runs still reports its result.
            if (mIsCanceled && !isLoading()) {
                onLoaderCanceled();
                return;
            }
            if (mOnDataLoadedListener != null) {
                mOnDataLoadedListener.onRecordDurationLoaded(result);
            }
        }
    }

    private void onLoaderCanceled() {
        // A restart happens only if one was requested. load then finds nothing running, so it
        // clears both flags before starting.
        if (mIsNeedRestart) {
            load(false, mIsOnlyLocal, mNeedLoadMarkPointCount);
        }
    }
    public void cancelLoader() {
        // Clearing mIsNeedRestart makes the cancel final: the tasks stop at their next check and
        // no reload follows.
        mIsCanceled = true;
        mIsNeedRestart = false;
    }
    public boolean isLoading() {
        return mRecordDurationLoader != null || mRecordListLoader != null
                || mRecordMarkPointLoader != null;
    }

    /**
     * While busy, the request is only recorded. With needReStart true, the running tasks are
     * canceled and a fresh load with the latest flags starts once all have finished. With false,
     * the running load just continues, and a restart asked for earlier still happens.
     */
    public void load(boolean needReStart, boolean onlyLoadLocal, boolean loadMarkPoint) {
        // The flags are stored even when busy, so a later restart uses those from the latest call.
        mIsOnlyLocal = onlyLoadLocal;
        mNeedLoadMarkPointCount = loadMarkPoint;
        if (isLoading()) {
            // The OR keeps an earlier restart request. For example, load(true, ...) then
            // load(false, true, false) while busy still restarts, and the restart loads only local
            // files.
            mIsNeedRestart |= needReStart;
            if (needReStart) {
                // not use cancelLoader(). this will set mIsNeedRestart false
                mIsCanceled = true;
            }
            return;
        }
        // Nothing is running here, so flags left by an earlier cancel are cleared before the new
        // tasks start.
        mIsNeedRestart = false;
        mIsCanceled = false;
        mRecordListLoader = new RecordListLoader();
        mRecordListLoader.execute();
        if (mNeedLoadMarkPointCount) {
            loadMarkpointCount();
        }
    }

    /**
     * Also callable without load. A call made while its task is running is ignored.
     */
    public void loadMarkpointCount() {
        if (mRecordMarkPointLoader == null) {
            mRecordMarkPointLoader = new RecordMarkPointLoader();
            mRecordMarkPointLoader.execute();
        }
    }

    private class RecordListLoader extends AsyncTask<Void, Void, ArrayList<RecordFileInfo>> {
        @Override
        protected ArrayList<RecordFileInfo> doInBackground(Void... params) {
            ArrayList<RecordFileInfo> list = new ArrayList<RecordFileInfo>();
            // In privacy mode an empty list is returned without reading storage or the database.
            if (mLockSettings.isPrivacyModeEnabled() == true) {
                return list;
            }
            // This may be null when there are no local rows; getSdCardFileList checks for that.
            HashMap<String, Long> dbIds = getLocalFileDBIdSet();
            int length = RECORDER_TYPES.length;
            // With three types, a local-only load runs i=0..2 as folder scans. Otherwise i=3..5
            // also run with inCloud true and read cloud rows for types 0, 1 and 2.
            int cycleCount = mIsOnlyLocal ? length : 2 * length;
            // A cancel stops the loop, but the partial list is still sorted and returned.
            for (int i = 0; i < cycleCount && !mIsCanceled; i++) {
                int type = RECORDER_TYPES[i % length];
                boolean inCloud = i>=length;
                ArrayList<RecordFileInfo> subList = getFileList(type, inCloud, dbIds);
                list.addAll(subList);
            }
            Collections.sort(list, new RecordSortComparator());
            return list;
        }

        /**
         * Maps file_path to _id for rows with in_cloud=0, and returns null when the query finds no
         * rows. If two rows share a path, the one later in create_time order overwrites the
         * earlier one.
         */
        private HashMap<String, Long> getLocalFileDBIdSet() {
            HashMap<String, Long>map = null;
            Cursor cursor = null;
            try {
                ContentResolver resolver = mContext.getContentResolver();
                cursor = resolver.query(RecordDatabaseHelper.Records.CONTENT_URI,
                        new String[] {"_id", "file_path"},
                        "in_cloud=?", new String[]{String.valueOf(0)},
                        "create_time");
                if (cursor != null && cursor.getCount() > 0) {
                    map = new HashMap<String, Long>();
                    while(cursor.moveToNext() && !mIsCanceled) {
                        String path = cursor.getString(cursor.getColumnIndex("file_path"));
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        map.put(path, id);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return map;
        }

        /**
         * Checks for an account change before and after the query. Either time, it queues a clean
         * pass without waiting and returns an empty list, so rows read during a switch are
         * dropped.
         */
        ArrayList<RecordFileInfo> getCloudFileList(int type) {
            ArrayList<RecordFileInfo> list = new ArrayList<RecordFileInfo>();
            if (SyncUtils.isAccountChanged(mContext)) {
                RecordCleaner.getInstance(mContext).cleanSyncedRecords(false);
                return list;
            }
            ContentResolver resolver = mContext.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(RecordDatabaseHelper.Records.CONTENT_URI, null,
                        "in_cloud=? AND rec_type=?",
                        new String[]{String.valueOf(1), String.valueOf(type)},
                        "create_time");
                if (cursor != null) {
                    cursor.moveToFirst();
                    while(cursor.isAfterLast() == false && mIsCanceled == false) {
                        RecordFileInfo recordFileInfo = RecordFileInfo.createFromCursor(cursor);
                        list.add(recordFileInfo);
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (SyncUtils.isAccountChanged(mContext)) {
                RecordCleaner.getInstance(mContext).cleanSyncedRecords(false);
                list = new ArrayList<RecordFileInfo>();
            }
            return list;
        }

        ArrayList<RecordFileInfo> getFileList(int type, boolean inCloud,
                HashMap<String, Long> dbIds) {
            if (inCloud) {
                return getCloudFileList(type);
            } else {
                return getSdCardFileList(type, dbIds);
            }
        }

        /**
         * Lists one folder without recursion. Type 2 uses the FM path, type 1 the call path, and
         * any other value the root path.
         */
        ArrayList<RecordFileInfo> getSdCardFileList(int type, HashMap<String, Long> dbIds) {
            ArrayList<RecordFileInfo> list = new ArrayList<RecordFileInfo>();
            String recPath;
            switch (type) {
                case 2:
                    recPath = RecorderConstants.PATH_RECORD_FM;
                    break;
                case 1:
                    recPath = RecorderConstants.PATH_RECORD_CALL;
                    break;
                default:
                    recPath = RecorderConstants.PATH_RECORD_ROOT;
                    break;
            }
            File file = new File(recPath);
            String[] subPaths = file.list();

            // File.list returns null when the folder is missing or cannot be read; that type then
            // adds nothing.
            if (subPaths == null) {
                return list;
            }
            for (String path : subPaths) {
                if (mIsCanceled) {
                    break;
                }
                File subFile = new File(recPath, path);
                // Directories and vanished entries are logged and skipped. isRecordFile filters
                // the rest by path.
                if (!subFile.isDirectory() && subFile.exists()) {
                    String filePath = subFile.getAbsolutePath();
                    if (Utils.isRecordFile(filePath)) {
                        RecordFileInfo info = new RecordFileInfo();
                        info.filePath = filePath;
                        info.createTime = subFile.lastModified();
                        info.fileName = subFile.getName();
                        info.inCloud = false;
                        info.inLocal = true;
                        info.size = subFile.length();
                        // A first estimate from file size, which the duration task replaces with
                        // the player's value.
                        info.duration = Utils.getDurationFromFileSize(info);
                        info.type = type;
                        // A file known to the database gets its row id. Otherwise the id becomes
                        // the negated current System.nanoTime reading.
                        if (dbIds != null && dbIds.get(info.filePath) != null) {
                            info.dbId = dbIds.get(info.filePath);
                        } else {
                            info.dbId =  - System.nanoTime();
                        }
                        list.add(info);
                    }
                } else {
                    Log.w("SoundRecorder:RecordLoader", "file:" + path + " scan failed");
                }
            }
            return list;
        }
        @Override
        protected void onPostExecute(ArrayList<RecordFileInfo> result) {
            // Cleared before isLoading is checked, so this task no longer counts as running.
            mRecordListLoader = null;
            if (mIsCanceled && !isLoading()) {
                onLoaderCanceled();
                return;
            }
            if (mOnDataLoadedListener != null) {
                mOnDataLoadedListener.onRecordListLoaded(result);
            }
            // Durations are measured on the same objects the listener has just received.
            loadDuration(result);
        }
        private class RecordSortComparator implements Comparator<RecordFileInfo> {
            @Override
            public int compare(RecordFileInfo lhs, RecordFileInfo rhs) {
                // Sorts newest first by createTime. The sign is returned instead of the
                // difference, so a large long gap is never cut down to an int. For example, lhs
                // 2000 and rhs 1000 give -1000, so lhs comes first.
                long value = rhs.createTime - lhs.createTime;
                if (value > 0) {
                    return 1;
                }
                if (value < 0) {
                    return -1;
                }
                return 0;
            }
        }
    }

    /**
     * Counts mark points per recording by joining records to mark_points on sha1, and returns a
     * map from _id to count.
     */
    private class RecordMarkPointLoader extends AsyncTask<Void, Void, HashMap<Long, Integer>> {
        @Override
        protected HashMap<Long, Integer> doInBackground(Void... params) {
            HashMap<Long, Integer> map = null;
            RecordDatabaseHelper dbHelper = null;
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                // Opens its own helper and readable database instead of going through the content
                // resolver, and closes both cursor and database in finally.
                dbHelper = new RecordDatabaseHelper(mContext);
                database = dbHelper.getReadableDatabase();
                cursor = database
                        .rawQuery(
                                "select sha1, _id, count from records, (select file_sha1, count (file_sha1) as count from mark_points group by file_sha1) where sha1 = file_sha1",
                                null);
                if (cursor != null && cursor.getCount() > 0) {
                    map = new HashMap<Long, Integer>();
                    // A cancel stops reading early and returns a partial map.
                    while (cursor.moveToNext() && !mIsCanceled) {
                        long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
                        int count = cursor.getInt(cursor.getColumnIndex("count"));
                        map.put(dbId, count);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
            return map;
        }

        @Override
        protected void onPostExecute(HashMap<Long, Integer> result) {
            super.onPostExecute(result);
            mRecordMarkPointLoader = null;
            // Uses the same last-task-finished check as the other tasks before deciding whether to
            // report or restart.
            if (mIsCanceled && !isLoading()) {
                onLoaderCanceled();
                return;
            }
            if (mOnDataLoadedListener != null) {
                mOnDataLoadedListener.onRecordMarkPointLoaded(result);
            }
        }
    }
}
