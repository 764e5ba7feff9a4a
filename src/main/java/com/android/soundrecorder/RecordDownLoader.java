/*
 * Downloads cloud recordings to local storage, keeping each task's state both in the downloads
 * table and in an in-memory list, with at most two worker threads running at once. Callers queue a
 * record with requestDownload, which writes the row and list entry and then calls startDownload.
 * startDownload picks the first pending item that has no thread and starts a DownloadingThread for
 * it. Workers report back by posting messages to a Handler, which updates the list, notifies
 * listeners and, after each finished thread, calls threadDone and then startDownload to move the
 * queue along. A connectivity receiver stays registered while work remains and moves tasks between
 * pending and network-pending as Wi-Fi and mobile data change.
 */
package com.android.soundrecorder;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.kuaipan.android.http.IKscTransferListener.KscTransferListener;

import com.android.soundrecorder.data.RecordDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import miui.net.ConnectivityHelper;

/**
 * download next queue<br/>
 * download result handler {@link com.android.soundrecorder.RecordDownLoader.DownloadingThread#handleResult(boolean)}
 * When a task completed run {@link com.android.soundrecorder.RecordDownLoader#threadDone(DownloadInfo)}
 * then run {@link com.android.soundrecorder.RecordDownLoader#startDownload()}
 * stopped queue<br/>
 * when no task is left {@link com.android.soundrecorder.RecordDownLoader#startDownload()} calls {@link com.android.soundrecorder.RecordDownLoader.DownloadListener#onAllTaskDone()}
 */
public class RecordDownLoader {
    private static final String TAG = "Soundrecorder:RecordDownLoader";

    /**
     * Message codes handled by mHandler. Every code carries a DownloadInfo in obj except
     * MSG_CHECK_NEXT_DOWNLOAD, which is empty, and MSG_MOBILE_DATA_CONFIRM, which carries a flag
     * in arg1. MSG_PROGRESS_CHANGED also carries the percentage in arg1.
     */
    private static final int MSG_PENDING = 1;
    private static final int MSG_START_DOWNLOAD = 2;
    private static final int MSG_PAUSED = 3;
    private static final int MSG_DOWNLOAD_COMPLETE = 4;
    private static final int MSG_DOWNLOAD_FAILED = 5;
    private static final int MSG_PROGRESS_CHANGED = 6;
    private static final int MSG_DELETE = 7;
    private static final int MSG_CHECK_NEXT_DOWNLOAD = 8;
    private static final int MSG_THREAD_DONE = 9;
    private static final int MSG_MOBILE_DATA_CONFIRM = 10;
    private static final int MSG_PENDING_BY_NETWORK = 11;

    /**
     * Values are stored in the status column and in DownloadInfo.status, and their numeric order
     * matters. addToDownloadInfos inserts by ascending status, and refreshDownloadList sorts its
     * query by status, so downloading items come before pending, paused, failed and
     * network-pending ones. STATUS_INIT is set only when a download completes.
     */
    private static final int STATUS_INIT = 0;
    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_PENDING = 2;
    private static final int STATUS_PAUSED = 3;
    private static final int STATUS_FAILED = 4;
    private static final int STATUS_NETWORK_PENDING = 5;

    private Context mContext;
    /**
     * Reset to 0 on each register. unregisterNetStateReceiver acts only when getAndIncrement
     * returns 0, so only the first unregister after a register does anything.
     */
    private AtomicInteger mReceiverUnregisterCount;
    private NetStateReceiver mNetStateReceiver;
    private ConnectivityManager mConnectivityManager;
    /**
     * Set in requestDownload only when the active connection is mobile and the caller allowed
     * mobile data. Cleared on Wi-Fi or when there is no network. While it is set, the receiver
     * leaves running downloads alone on a mobile connection.
     */
    private boolean mCanUseMobileData;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread running the
     * constructor, and every listener callback runs on that thread.
     */
    private Handler mHandler;
    /**
     * In-memory mirror of the downloads table, also used as the lock object in several methods.
     */
    private ArrayList<DownloadInfo> mDownloadInfos;
    /**
     * Live worker threads, capped at DownloadingThread.MAX_SIZE. Access is guarded by
     * synchronizing on the list itself.
     */
    private ArrayList<DownloadingThread> mThreads;
    private ArrayList<DownloadListener> mDownloadListeners = new ArrayList<DownloadListener>();

    /**
     * Callbacks are delivered on mHandler's thread. onMobileDataConfirm gets true when the active
     * network is not Wi-Fi and mobile data has not been allowed, and false when Wi-Fi connects.
     */
    public interface DownloadListener {
        void onDownloadStart(DownloadInfo info);
        void onProgressChanged(DownloadInfo info, int progress);
        void onDownloadFailed(DownloadInfo info);
        void onDownloadComplete(DownloadInfo info);
        void onDownloadPending(DownloadInfo info);
        void onDownloadPaused(DownloadInfo info);
        void onDownloadPendingByNetwork(DownloadInfo info);
        void onDownloadDelete(DownloadInfo info);
        void onMobileDataConfirm(boolean isConnected);
        void onAllTaskDone();
    }

    /**
     * Loading the saved rows does not start any thread. Queued items wait until something calls
     * startDownload.
     */
    public RecordDownLoader(Context context) {
        mDownloadInfos = new ArrayList<DownloadInfo>();
        mThreads = new ArrayList<DownloadingThread>();
        mReceiverUnregisterCount = new AtomicInteger();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                DownloadInfo info = null;
                switch (msg.what) {
                    case MSG_PENDING: //will download it later
                        info = (DownloadInfo)msg.obj;
                        notifyDownloadPending(info);
                        break;
                    case MSG_START_DOWNLOAD:
                        info = (DownloadInfo)msg.obj;
                        notifyDownloadStart(info);
                        break;
                    case MSG_PAUSED:
                        info = (DownloadInfo)msg.obj;
                        notifyDownloadPaused(info);
                        break;
                    case MSG_DOWNLOAD_COMPLETE:
                        info = (DownloadInfo)msg.obj;
                        // The completed item leaves the list before listeners run, so a listener
                        // calling getDownloadInfo for it gets null.
                        removeFromDownloadList(info.id);
                        notifyDownloadComplete(info);
                        break;
                    case MSG_DOWNLOAD_FAILED:
                        info = (DownloadInfo)msg.obj;
                        notifyDownloadFailed(info);
                        break;
                    case MSG_PROGRESS_CHANGED:
                        info = (DownloadInfo)msg.obj;
                        int progress = msg.arg1;
                        notifyDownloadProgressChange(info, progress);
                        break;
                    case MSG_DELETE:
                        info = (DownloadInfo)msg.obj;
                        // For a running download that was deleted, handleResult also posts
                        // MSG_THREAD_DONE afterwards. threadDone then finds nothing to remove, and
                        // startDownload simply runs again.
                        removeFromDownloadList(info.id);
                        threadDone(info);
                        notifyDownloadDeleted(info);
                        startDownload();
                        break;
                    case MSG_CHECK_NEXT_DOWNLOAD:
                        startDownload();
                        break;
                    case MSG_THREAD_DONE:
                        info = (DownloadInfo)msg.obj;
                        threadDone(info);
                        startDownload();
                        break;
                    case MSG_MOBILE_DATA_CONFIRM:
                        // arg1 is 1 when the receiver saw a non-Wi-Fi network without mobile-data
                        // permission, and 0 on Wi-Fi.
                        notifyMobileDataConfirm(msg.arg1 != 0);
                        break;
                    case MSG_PENDING_BY_NETWORK:
                        info = (DownloadInfo) msg.obj;
                        notifyDownloadPendingByNetwork(info);
                        break;
                    default:
                }
            }
        };
        mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        refreshDownloadList();
    }

    public void addDownloadListener(DownloadListener listener) {
        synchronized (mDownloadListeners) {
            mDownloadListeners.add(listener);
        }
    }

    public void removeDownloadListener(DownloadListener listener) {
        synchronized (mDownloadListeners) {
            mDownloadListeners.remove(listener);
        }
    }

    /**
     * The record must match exactly one row in the records table. Otherwise the request is logged
     * and dropped, and no download row is written.
     */
    public void requestDownload(long recInfoId, boolean canUseMobileData) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        RecordFileInfo recInfo = null;
        try {
            cursor = resolver.query(RecordDatabaseHelper.Records.CONTENT_URI,
                    null,
                    "_id=?",
                    new String[]{String.valueOf(recInfoId)},
                    null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                recInfo = RecordFileInfo.createFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (recInfo == null) {
            Log.w(TAG, "Could not find record file info which recId is " + recInfoId);
            return;
        }
        int initStatus;
        // No network gives STATUS_FAILED. Mobile data allowed by the caller, or Wi-Fi, gives
        // STATUS_PENDING. Any other connection waits in STATUS_NETWORK_PENDING.
        if (!ConnectivityHelper.getInstance().isNetworkConnected()) {
            initStatus = STATUS_FAILED;
        } else if (canUseMobileData || ConnectivityHelper.getInstance().isWifiConnected()) {
            initStatus = STATUS_PENDING;
        } else {
            initStatus = STATUS_NETWORK_PENDING;
        }
        // Only an entry with the same recId and the same computed status is skipped. For example,
        // a paused or failed entry is requeued with the new status.
        boolean needUpdateStatus = true;
        for (int i = 0; i < mDownloadInfos.size(); i++) {
            DownloadInfo item = mDownloadInfos.get(i);
            if (item.recId == recInfoId) {
                if (item.status == initStatus) {
                    needUpdateStatus = false;//already initStatus,do nothing
                }
                break;
            }
        }
        if (needUpdateStatus) {
            DownloadInfo downloadInfo = null;
            try {
                cursor = resolver.query(RecordDatabaseHelper.Downloads.CONTENT_URI,
                        null, "rec_id=?",
                        new String[]{String.valueOf(recInfoId)}, null);
                ContentValues values = new ContentValues();
                values.put("file_id", recInfo.fileId);
                values.put("rec_id", recInfo.dbId);
                values.put("file_size", recInfo.size);
                values.put("file_name", recInfo.fileName);
                values.put("status", initStatus);
                downloadInfo = new DownloadInfo();
                downloadInfo.recId = recInfo.dbId;
                downloadInfo.status = initStatus;
                downloadInfo.fileId = recInfo.fileId;
                // An existing downloads row is updated and keeps its file_path and _id, so the
                // same partial path is reused. Otherwise a new hidden path is made and a row is
                // inserted, and the row id comes from the returned URI.
                if (cursor != null && cursor.getCount() != 0) {
                    mContext.getContentResolver().update(RecordDatabaseHelper.Downloads.CONTENT_URI, values,
                            "rec_id=?",
                            new String[]{String.valueOf(recInfoId)});
                    cursor.moveToFirst();
                    downloadInfo.downloadPath = cursor.getString(cursor.getColumnIndex("file_path"));
                    downloadInfo.id = cursor.getLong(cursor.getColumnIndex("_id"));
                } else {
                    downloadInfo.downloadPath = createDownloadingPath(recInfo);
                    values.put("file_path", downloadInfo.downloadPath);
                    Uri retUri = mContext.getContentResolver().insert(RecordDatabaseHelper.Downloads.CONTENT_URI, values);
                    downloadInfo.id = ContentUris.parseId(retUri);
                }
                // Replaces the list entry with the same row id, or inserts the new entry in status
                // order.
                addToDownloadInfos(downloadInfo);
                // Every status other than STATUS_PENDING, including STATUS_FAILED, is posted as
                // pending by network.
                Message msg = mHandler.obtainMessage(initStatus == STATUS_PENDING
                                                            ? MSG_PENDING : MSG_PENDING_BY_NETWORK,
                                                        downloadInfo);
                mHandler.sendMessage(msg);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // On Wi-Fi the flag is left as it was. It is set only while the current connection is
            // mobile data.
            if (Utils.isMobileDataConnection(mContext) && canUseMobileData) {
                mCanUseMobileData = true;
            }
            // Runs even for failed or network-pending results. A network-pending item still counts
            // as work, so the connectivity receiver gets registered for it.
            startDownload();
        }
    }

    /**
     * An unknown recId is logged and ignored.
     */
    public void requestDelete(long recId) {
        synchronized (mDownloadInfos) {
            DownloadInfo downloadInfo = getDownloadInfo(recId);
            if (downloadInfo == null) {
                Log.w(TAG, "requestDelete failed downloadInfo not exist recId = " + recId);
                return;
            }
            // Work with no running thread is removed here directly. A running download, even one
            // the network receiver set back to pending, is only flagged, and its thread removes the
            // file and row in handleResult.
            if (downloadInfo.status != STATUS_DOWNLOADING && !checkDownloadingThreadExist(downloadInfo)) {
                if (downloadInfo.downloadPath != null) {
                    File file = new File(downloadInfo.downloadPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                long id = downloadInfo.id;
                mContext.getContentResolver().delete(RecordDatabaseHelper.Downloads.CONTENT_URI,
                        "_id=?", new String[] {String.valueOf(id)});
                Message msg = mHandler.obtainMessage(MSG_DELETE, downloadInfo);
                mHandler.sendMessage(msg);
                return;
            }
        }
        // The running thread is flagged, interrupted, and its handleResult is called right here on
        // the caller's thread. The isHandled guard makes the worker's own later call return at
        // once.
        synchronized (mThreads) {
            for (DownloadingThread thread : mThreads) {
                if (thread.dInfo.recId == recId) {
                    thread.deleted = true;
                    thread.interrupt();
                    thread.handleResult(false);
                    break;
                }
            }
        }
    }

    /**
     * Only items that have a live thread are affected. A pending item without a thread keeps its
     * status.
     */
    public void requestPause(long recId) {
        synchronized (mThreads) {
            for (DownloadingThread thread : mThreads) {
                if (thread.dInfo.recId == recId) {
                    thread.paused = true;
                    thread.interrupt();
                    thread.handleResult(false);
                    break;
                }
            }
        }
    }

    /**
     * Linear scan that returns the first entry with a matching recId, or null if none matches.
     */
    public DownloadInfo getDownloadInfo(long recInfoId) {
        for (DownloadInfo info : mDownloadInfos) {
            if (info.recId == recInfoId) {
                return info;
            }
        }
        return null;
    }

    /**
     * This count and the two below are summed by startDownload to decide whether any work remains.
     */
    public int getPendingCount() {
        int count = 0;
        for (DownloadInfo info : mDownloadInfos) {
            if (info.status == STATUS_PENDING) {
                count++;
            }
        }
        return count;
    }

    public int getNetworkPendingCount() {
        int count = 0;
        for (DownloadInfo info : mDownloadInfos) {
            if (info.status == STATUS_NETWORK_PENDING) {
                count++;
            }
        }
        return count;
    }

    public int getDownloadingCount() {
        int count = 0;
        for (DownloadInfo info : mDownloadInfos) {
            if (info.status == STATUS_DOWNLOADING) {
                count++;
            }
        }
        return count;
    }

    /**
     * Type 1 picks the call-recording cloud directory, type 2 the FM directory, and anything else
     * the default. The name is a dot, then fileName, then the current milliseconds. For "a.mp3"
     * that gives dir + "/.a.mp3" followed by the time digits, so repeated requests get distinct
     * paths.
     */
    private String createDownloadingPath(RecordFileInfo info) {
        String path = RecorderConstants.PATH_RECORD_CLOUD;
        switch (info.type) {
            case 1:
                path = RecorderConstants.PATH_RECORD_CALL_CLOUD;
                break;
            case 2:
                path = RecorderConstants.PATH_RECORD_FM_CLOUD;
                break;
            default:
                path = RecorderConstants.PATH_RECORD_CLOUD;
        }
        path = path + "/." + info.fileName + System.currentTimeMillis();
        return path;
    }

    /**
     * Uses the same directory choice and splits the name at its last '.', so the name must contain
     * one. It tries the plain base name first, then base(1), base(2) and so on, and returns the
     * first path that does not exist. With a.mp3 and a(1).mp3 present, it returns a(2).mp3.
     */
    private File findRenamedFile(RecordFileInfo info) {
        String dir = RecorderConstants.PATH_RECORD_CLOUD;
        switch (info.type) {
            case 1:
                dir = RecorderConstants.PATH_RECORD_CALL_CLOUD;
                break;
            case 2:
                dir = RecorderConstants.PATH_RECORD_FM_CLOUD;
                break;
            default:
                dir = RecorderConstants.PATH_RECORD_CLOUD;
        }
        final String extension = info.fileName.substring(info.fileName.lastIndexOf('.'));
        final String preFileName = info.fileName.substring(0, info.fileName.lastIndexOf('.'));
        int number = 0;
        do {
            String fileName = (number == 0) ? preFileName : preFileName + "(" + number + ")";
            String filePath = dir + "/" + fileName + extension;
            File file = new File(filePath);
            if (!file.exists()) {
                return file;
            }
            number++;
        } while (true);
    }

    /**
     * Each notify method below walks the listener list on mHandler's thread and forwards one event
     * to every listener.
     */
    private void notifyDownloadStart(DownloadInfo info) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onDownloadStart(info);
        }
    }

    private void notifyDownloadProgressChange(DownloadInfo info, int progress) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onProgressChanged(info, progress);
        }
    }

    private void notifyDownloadFailed(DownloadInfo info) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onDownloadFailed(info);
        }
    }

    private void notifyDownloadComplete(DownloadInfo info) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onDownloadComplete(info);
        }
    }

    private void notifyDownloadPending(DownloadInfo info) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onDownloadPending(info);
        }
    }

    private void notifyDownloadPaused(DownloadInfo info) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onDownloadPaused(info);
        }
    }

    private void notifyDownloadPendingByNetwork(DownloadInfo info) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onDownloadPendingByNetwork(info);
        }
    }

    private void notifyDownloadDeleted(DownloadInfo info) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onDownloadDelete(info);
        }
    }

    private void notifyMobileDataConfirm(boolean isConnected) {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onMobileDataConfirm(isConnected);
        }
    }

    private void notifyAllTaskDone() {
        for (DownloadListener listener : mDownloadListeners) {
            listener.onAllTaskDone();
        }
    }

    /**
     * Returns the earliest match in list order. Because of the status ordering, that is the first
     * pending entry placed after any downloading ones.
     */
    private DownloadInfo getNextDownloadInfo() {
        synchronized (mDownloadInfos) {
            Iterator<DownloadInfo> itr = mDownloadInfos.iterator();
            while (itr.hasNext()) {
                DownloadInfo info = itr.next();
                // A STATUS_PENDING item can still have a live thread, because the network
                // receiver switches downloading items back to pending without stopping their
                // threads. Skipping those items avoids two threads for one record.
                if (info.status == STATUS_PENDING && !checkDownloadingThreadExist(info)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Starts at most one thread per call. The second slot fills on a later call, such as the one
     * after MSG_THREAD_DONE, MSG_DELETE or MSG_CHECK_NEXT_DOWNLOAD.
     */
    private void startDownload() {
        // Paused and failed items are not counted, so a list holding only those is treated as
        // finished.
        boolean hasTask = getPendingCount() + getDownloadingCount() + getNetworkPendingCount() > 0;
        if (hasTask) {
            registerNetStateReceiver();
            synchronized (mThreads) {
                if (mThreads.size() < DownloadingThread.MAX_SIZE) {
                    DownloadInfo nextDownload = getNextDownloadInfo();
                    if (nextDownload != null) {
                        DownloadingThread nextDownloadThread = new DownloadingThread(nextDownload);
                        // A thread whose constructor already set STATUS_FAILED is never started or
                        // tracked. Its new status keeps it from being picked again, and the next
                        // item is checked instead.
                        if (!nextDownloadThread.stop) {
                            mThreads.add(nextDownloadThread);
                            nextDownloadThread.start();
                        } else {
                            mHandler.sendEmptyMessage(MSG_CHECK_NEXT_DOWNLOAD);
                        }
                    } else {
                        Log.w(TAG, "download task empty");
                    }
                } else {
                    Log.w(TAG, "thread queue is full, pendding downloading");
                }
            }
        } else {
            // Unregistering first makes listeners see onAllTaskDone only after connectivity
            // changes stop being tracked.
            unregisterNetStateReceiver();
            notifyAllTaskDone();
        }
    }

    /**
     * An entry with the same row id is replaced in place and keeps its position. A new entry goes
     * before the first entry whose status is strictly greater. With statuses [1,2,2,5], a new
     * status-2 entry goes at index 3, after the existing 2s.
     */
    private void addToDownloadInfos(DownloadInfo info) {
        for (int i = 0; i < mDownloadInfos.size(); i++) {
            if (mDownloadInfos.get(i).id == info.id) {
                mDownloadInfos.set(i, info);
                return;
            }
        }
        int pos;
        for (pos = 0; pos < mDownloadInfos.size(); pos++) {
            if (mDownloadInfos.get(pos).status > info.status) {
                break;
            }
        }
        mDownloadInfos.add(pos, info);
    }

    /**
     * Matches on the downloads row id, not on recId, and removes only the first match.
     */
    private void removeFromDownloadList(long dbId) {
        synchronized (mDownloadInfos) {
            for (int i = 0; i < mDownloadInfos.size(); i++) {
                if (dbId == mDownloadInfos.get(i).id) {
                    mDownloadInfos.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Each matched entry goes through updateDownloadInfoStatus, so the database row changes as
     * well as the in-memory status.
     */
    private void changeAllDownloadInfoStatus(int oldStatus, int newStatus) {
        synchronized (mDownloadInfos) {
            for (DownloadInfo info : mDownloadInfos) {
                if (info.status == oldStatus) {
                    updateDownloadInfoStatus(info, newStatus);
                }
            }
        }
    }

    /**
     * Rows are read into a temporary list first, and the lock is held only for the swap. A null or
     * empty cursor leaves the in-memory list empty.
     */
    private void refreshDownloadList() {
        ArrayList<DownloadInfo> temp = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(RecordDatabaseHelper.Downloads.CONTENT_URI, null,
                    null, null, "status");
            if (cursor != null && cursor.getCount() != 0) {
                temp = new ArrayList<DownloadInfo>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadInfo item = DownloadInfo.createFromCursor(cursor);
                    temp.add(item);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        synchronized (mDownloadInfos) {
            mDownloadInfos.clear();
            if (temp != null) {
                for (DownloadInfo item : temp) {
                    mDownloadInfos.add(item);
                }
            }
        }
    }

    /**
     * When called again with no register in between, the count is already above 0 and nothing
     * happens. If nothing was ever registered, only the null field is cleared.
     */
    private void unregisterNetStateReceiver() {
        int count = mReceiverUnregisterCount.getAndIncrement();
        if (count == 0) {
            if (mNetStateReceiver != null) {
                mContext.unregisterReceiver(mNetStateReceiver);
            }
            mNetStateReceiver = null;
        }
    }

    /**
     * Registers at most one receiver at a time. It listens for the immediate connectivity-change
     * action string and re-arms the unregister counter.
     */
    private void registerNetStateReceiver() {
        if (mNetStateReceiver == null) {
            mNetStateReceiver = new NetStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE");
            mContext.registerReceiver(mNetStateReceiver, filter);
            mReceiverUnregisterCount.set(0);
        }
    }

    /**
     * Matches on recId and scans mThreads without taking its lock.
     */
    private boolean checkDownloadingThreadExist(DownloadInfo info) {
        boolean hasThread = false;
        for (DownloadingThread thread : mThreads) {
            if (thread != null && thread.dInfo.recId == info.recId) {
                hasThread = true;
            }
        }
        return hasThread;
    }

    /**
     * Matches on the DownloadInfo row id and removes the first thread found. Nothing happens if
     * the thread is already gone.
     */
    private void threadDone(DownloadInfo info) {
        synchronized (mThreads) {
            for (int i = 0; i < mThreads.size(); i++) {
                if (mThreads.get(i).dInfo.id == info.id) {
                    mThreads.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * The in-memory status changes first, then the downloads row with the same _id is updated.
     */
    private void updateDownloadInfoStatus(DownloadInfo dInfo, int status) {
        dInfo.status = status;
        ContentValues values = new ContentValues();
        long id = dInfo.id;
        values.put("status", status);
        mContext.getContentResolver().update(RecordDatabaseHelper.Downloads.CONTENT_URI, values,
                "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * If the record row is gone, or the query gives no cursor, every downloads row for that recId
     * is deleted and null is returned. A null result makes DownloadingThread mark the item failed.
     */
    public RecordFileInfo getRecordFileInfo(DownloadInfo info) {
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        try {
            cursor = resolver.query(RecordDatabaseHelper.Records.CONTENT_URI,
                    null,
                    "_id=?",
                    new String[]{String.valueOf(info.recId)},
                    null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    return RecordFileInfo.createFromCursor(cursor);
                } else {
                    resolver.delete(RecordDatabaseHelper.Downloads.CONTENT_URI,
                            "rec_id=?",
                            new String[]{String.valueOf(info.recId)});
                }
            } else {
                resolver.delete(RecordDatabaseHelper.Downloads.CONTENT_URI,
                        "rec_id=?",
                        new String[]{String.valueOf(info.recId)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }

    /**
     * On Wi-Fi, waiting and running items become pending and the queue is restarted, with running
     * threads left alive. On a non-Wi-Fi network without mobile-data permission, pending items are
     * demoted and every thread is stopped. On mobile with permission nothing changes, and with no
     * active network only the flag is cleared.
     */
    private class NetStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    mHandler.obtainMessage(MSG_MOBILE_DATA_CONFIRM, 0, 0).sendToTarget();
                    mCanUseMobileData = false;
                    changeAllDownloadInfoStatus(STATUS_NETWORK_PENDING,
                            STATUS_PENDING);
                    changeAllDownloadInfoStatus(STATUS_DOWNLOADING,
                            STATUS_PENDING);
                    startDownload();
                } else if (!mCanUseMobileData) {
                    mHandler.obtainMessage(MSG_MOBILE_DATA_CONFIRM, 1, 0).sendToTarget();
                    changeAllDownloadInfoStatus(STATUS_PENDING,
                            STATUS_NETWORK_PENDING);
                    synchronized (mThreads) {
                        // Iterates backwards because each handleResult call here takes the
                        // networkChanged branch. That branch calls threadDone, which removes the
                        // thread from mThreads on this same thread through the reentrant lock, so
                        // the lower indices stay valid.
                        for (int i = mThreads.size() - 1; i >= 0; i--) {
                            DownloadingThread thread = mThreads.get(i);
                            //because thread interrupted the mThread maybe be changed.
                            thread.networkChanged = true;
                            thread.interrupt();
                            thread.handleResult(false);
                        }
                    }
                }
            } else {
                mCanUseMobileData = false;
            }
        }

    }

    /**
     * The constructor runs on the caller's thread. It checks that the record still exists, makes
     * sure the target directory exists, marks the item downloading and posts MSG_START_DOWNLOAD.
     * If any step fails it sets stop and the thread must not be started. run performs the blocking
     * transfer, and handleResult turns the outcome into status, file and message changes.
     */
    private class DownloadingThread extends Thread {
        private DownloadInfo dInfo;
        private RecordFileInfo rInfo;
        private boolean deleted;
        private boolean paused;
        private boolean networkChanged;
        private boolean isHandled;
        private boolean stop;

        DownloadingThread(DownloadInfo info) {
            dInfo = info;
            isHandled = false;
            // A record that no longer exists marks the item failed, and the stop flag tells
            // startDownload not to run this thread.
            rInfo = (info == null ? null : getRecordFileInfo(info));
            if (rInfo == null) {
                updateDownloadInfoStatus(info, STATUS_FAILED);
                stop = true;
                return;
            }
            File dFile = (info.downloadPath == null ? null : new File(info.downloadPath));
            // The parent directory is created when it is missing. If mkdirs reports failure, the
            // item is marked failed.
            if (dFile == null || !dFile.getParentFile().exists()) {
                if (dFile == null || !dFile.getParentFile().mkdirs()) {
                    updateDownloadInfoStatus(info, STATUS_FAILED);
                    Log.w(TAG, "Could not create dirs for " + info.downloadPath);
                    stop = true;
                    return;
                }
            }
            updateDownloadInfoStatus(info, STATUS_DOWNLOADING);
            stop = false;
            Message msg = mHandler.obtainMessage(MSG_START_DOWNLOAD, info);
            mHandler.sendMessage(msg);
        }

        /**
         * Can be entered from the worker's run and from other threads through requestDelete,
         * requestPause or the receiver. The synchronized check-and-set lets only the first call
         * act. Outcomes are checked in order: success, then networkChanged, deleted, paused, and
         * otherwise failed.
         */
        public void handleResult(boolean result) { //multi entries
            synchronized (this) {
                if (!isHandled) {
                    isHandled = true;
                } else {
                    return;
                }
            }
            ContentResolver resolver = mContext.getContentResolver();
            long recId = dInfo.recId;
            if (result) {
                // On success the downloads row is removed, the dot-prefixed temporary file is
                // renamed to a free visible name, and the record row's file_path is written
                // through the sync-adapter URI. The list entry is removed when
                // MSG_DOWNLOAD_COMPLETE is handled.
                dInfo.status = STATUS_INIT;
                resolver.delete(RecordDatabaseHelper.Downloads.CONTENT_URI,
                        "rec_id=?",
                        new String[] {String.valueOf(recId)});
                File renamed = findRenamedFile(rInfo);
                new File(dInfo.downloadPath).renameTo(renamed);
                dInfo.downloadPath = renamed.getAbsolutePath();
                rInfo.filePath = dInfo.downloadPath;
                rInfo.inLocal = true;
                ContentValues values = new ContentValues();
                values.put("file_path", renamed.getAbsolutePath());
                resolver.update(SyncUtils.getUriFromSyncAdapter(RecordDatabaseHelper.Records.CONTENT_URI),
                        values, "_id=?",
                        new String[] {String.valueOf(dInfo.recId)});
                Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_COMPLETE, dInfo);
                mHandler.sendMessage(msg);
            } else {
                // This branch removes the thread directly and posts no message, so no per-item
                // callback or startDownload follows from here. The receiver has already posted
                // MSG_MOBILE_DATA_CONFIRM.
                if (networkChanged) {
                    updateDownloadInfoStatus(dInfo, STATUS_NETWORK_PENDING);
                    threadDone(dInfo);
                    return;
                } else if (deleted) {
                    if (dInfo.downloadPath != null) {
                        File file = new File(dInfo.downloadPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    long id = dInfo.id;
                    mContext.getContentResolver().delete(RecordDatabaseHelper.Downloads.CONTENT_URI,
                            "_id=?", new String[] {String.valueOf(id)});
                    Message msg = mHandler.obtainMessage(MSG_DELETE, dInfo);
                    mHandler.sendMessage(msg);
                    Log.w(TAG, "Download deleted");
                } else if (paused) {
                    updateDownloadInfoStatus(dInfo, STATUS_PAUSED);
                    Message msg = mHandler.obtainMessage(MSG_PAUSED, dInfo);
                    mHandler.sendMessage(msg);
                    Log.w(TAG, "Download paused");
                } else {
                    updateDownloadInfoStatus(dInfo, STATUS_FAILED);
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED, dInfo);
                    mHandler.sendMessage(msg);
                    Log.w(TAG, "Download failed");
                }
            }
            // Posted after the outcome message. The handler processes messages in order, so
            // listeners see the outcome before threadDone and the next startDownload run.
            Message msg = mHandler.obtainMessage(MSG_THREAD_DONE, dInfo);
            mHandler.sendMessage(msg);
        }

        @Override
        public void run() {
            File downloadFile = new File(dInfo.downloadPath);
            Account account = SyncUtils.getXiaomiAccount(mContext);
            boolean result = false;
            try {
                RecordSyncMaster.download(mContext, account,
                    SyncUtils.getExtToken(mContext, account), rInfo, downloadFile, new TransferListener(dInfo));
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "Download failed info: " + dInfo, e);
            }
            handleResult(result);
        }

        /**
         * Maximum number of threads startDownload keeps in mThreads at once.
         */
        private static final int MAX_SIZE = 2;
    }

    /**
     * Receives transfer callbacks on the download's thread, stores the progress in the downloads
     * row and posts it to mHandler.
     */
    private class TransferListener extends KscTransferListener {
        DownloadInfo dInfo;

        TransferListener(DownloadInfo info) {
            dInfo = info;
        }

        @Override
        public void onDataReceived(long current, long total) {
            // Integer percentage, truncated. For example, current 512 of total 2048 gives 25.
            // Because both values are ints, the check below fires on any change of at least one
            // whole percent, which limits database writes and messages to about one per percent.
            int progress = (int) ((float) current / total * 100);
            if (Math.abs(dInfo.progress - progress) >= 1) {
                dInfo.progress = progress;
                ContentValues values = new ContentValues();
                values.put("progress", progress);
                mContext.getContentResolver().update(RecordDatabaseHelper.Downloads.CONTENT_URI, values,
                        "rec_id=?",
                        new String[] {String.valueOf(dInfo.recId)});
                Message msg = new Message();
                msg.what = MSG_PROGRESS_CHANGED;
                msg.obj = dInfo;
                msg.arg1 = progress;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Left empty; only received data is tracked for downloads.
         */
        @Override
        public void onDataSended(long total, long recieve) {}

    }

}
