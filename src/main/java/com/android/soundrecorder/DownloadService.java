/*
 * Bound service that runs record downloads for its clients. The IDownloadService binder forwards
 * requests to a RecordDownLoader, and the service, registered as that loader's listener, relays
 * each loader event to all registered IDownloadCallback clients as an integer event type with the
 * record id, row id, path and progress. Most events also refresh a foreground notification
 * counting active downloads, and a finished download posts a separate completion notification. The
 * service stops itself when its clients unbind, and the static isRunning flag reports whether an
 * instance exists.
 */
package com.android.soundrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import miui.provider.Recordings;

public class DownloadService extends Service implements RecordDownLoader.DownloadListener {
    /**
     * Set in onCreate and cleared in onDestroy, so isRunning reports whether an instance exists in
     * this process.
     */
    private static boolean sIsRunning;
    /**
     * The binder methods run on binder threads and only forward to the private methods below;
     * forceStart reaches the loader as its canUseMobileData flag.
     */
    private Binder mBinder = new IDownloadService.Stub() {
        public void registerDownloadCallback(IDownloadCallback callback) throws RemoteException {
            DownloadService.this.registerDownloadCallback(callback);
        }

        public void unregisterDownloadCallback(IDownloadCallback callback) throws RemoteException {
            DownloadService.this.unregisterDownloadCallback(callback);
        }

        public void requestDownload(long id, boolean forceStart) throws RemoteException {
            DownloadService.this.requestDownload(id, forceStart);
        }

        public void requestPause(long id) throws RemoteException {
            DownloadService.this.requestPause(id);
        }

        public void requestDelete(long id) throws RemoteException {
            DownloadService.this.requestDelete(id);
        }

        public DownloadInfo getDownloadInfo(long id) throws RemoteException {
            return DownloadService.this.getDownloadInfo(id);
        }
    };
    /**
     * Clients registered through the binder. It is also the lock that serializes every broadcast,
     * since RemoteCallbackList rejects a beginBroadcast while another broadcast is in progress.
     */
    private RemoteCallbackList<IDownloadCallback> mDownloadCallbacks = new RemoteCallbackList<>();
    private NotificationManager mNotificationManager;
    private RecordDownLoader mRecordDownLoader;

    public void onAllTaskDone() {
        notifyServiceIdle();
    }

    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    public void onCreate() {
        super.onCreate();
        this.mRecordDownLoader = new RecordDownLoader(this);
        this.mRecordDownLoader.addDownloadListener(this);
        this.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        sIsRunning = true;
    }

    public void onDestroy() {
        super.onDestroy();
        this.mRecordDownLoader.removeDownloadListener(this);
        sIsRunning = false;
    }

    /**
     * Event codes sent to clients are 1 pending, 2 start, 3 progress, 4 complete, 5 paused, 6
     * failed, 7 delete and 8 pending by network. The count notification is refreshed first so it
     * reflects the finished task.
     */
    public void onDownloadComplete(DownloadInfo downloadInfo) {
        updateDownloadingNotification();
        notifyDownloadChange(4, downloadInfo, downloadInfo.progress);
        showDownloadCompleteNotification(downloadInfo);
    }

    public void onDownloadDelete(DownloadInfo downloadInfo) {
        updateDownloadingNotification();
        notifyDownloadChange(7, downloadInfo, downloadInfo.progress);
    }

    public void onDownloadFailed(DownloadInfo downloadInfo) {
        updateDownloadingNotification();
        notifyDownloadChange(6, downloadInfo, downloadInfo.progress);
    }

    public void onDownloadPaused(DownloadInfo downloadInfo) {
        updateDownloadingNotification();
        notifyDownloadChange(5, downloadInfo, downloadInfo.progress);
    }

    public void onDownloadPending(DownloadInfo downloadInfo) {
        updateDownloadingNotification();
        notifyDownloadChange(1, downloadInfo, downloadInfo.progress);
    }

    /**
     * Unlike the other state events, this one leaves the downloading notification as it is.
     */
    public void onDownloadPendingByNetwork(DownloadInfo downloadInfo) {
        notifyDownloadChange(8, downloadInfo, downloadInfo.progress);
    }

    public void onDownloadStart(DownloadInfo downloadInfo) {
        updateDownloadingNotification();
        notifyDownloadChange(2, downloadInfo, downloadInfo.progress);
    }

    /**
     * When confirmed is true, the ongoing notification is swapped for the network pause notice;
     * clients are told in either case.
     */
    public void onMobileDataConfirm(boolean confirmed) {
        if (confirmed) {
            showNetworkNotification(true);
        }
        notifyMobileDataConfirm(confirmed);
    }

    /**
     * Sends the progress argument rather than downloadInfo.progress, and does not touch the
     * notification.
     */
    public void onProgressChanged(DownloadInfo downloadInfo, int progress) {
        notifyDownloadChange(3, downloadInfo, progress);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted after its process is killed; its work comes through
        // binding.
        return START_NOT_STICKY;
    }

    /**
     * onUnbind runs once every client has unbound. stopSelf then lets the system destroy the
     * service, and returning the default (false) means onRebind is not called for later binds.
     */
    public boolean onUnbind(Intent intent) {
        stopSelf();
        return super.onUnbind(intent);
    }

    /**
     * Calls each live client with the event; a RemoteException from one client is logged and the
     * loop moves on to the rest. finishBroadcast must always follow beginBroadcast, and catching
     * inside the loop ensures it is reached even when calls fail.
     */
    private void notifyDownloadChange(int type, DownloadInfo info, int progress) {
        synchronized (this.mDownloadCallbacks) {
            int n = this.mDownloadCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mDownloadCallbacks.getBroadcastItem(i).onDownloadEvent(type, info.recId, info.id, info.downloadPath, progress);
                } catch (RemoteException e) {
                    Log.e("SoundRecorder:DownloadService", "Call back failed", e);
                }
            }
            this.mDownloadCallbacks.finishBroadcast();
        }
    }

    private void notifyMobileDataConfirm(boolean confirmed) {
        synchronized (this.mDownloadCallbacks) {
            int n = this.mDownloadCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    this.mDownloadCallbacks.getBroadcastItem(i).onMobileDataConfirm(confirmed);
                } catch (RemoteException e) {
                    Log.e("SoundRecorder:DownloadService", "notifyMobileDataConfirm call back failed", e);
                }
            }
            this.mDownloadCallbacks.finishBroadcast();
        }
    }

    private void notifyServiceIdle() {
        synchronized (this.mDownloadCallbacks) {
            int N = this.mDownloadCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    this.mDownloadCallbacks.getBroadcastItem(i).onServiceIdle();
                } catch (RemoteException e) {
                    Log.e("SoundRecorder:DownloadService", "notifyServiceIdle call back failed", e);
                }
            }
            this.mDownloadCallbacks.finishBroadcast();
        }
    }

    /**
     * Holds the broadcast lock, so registration waits for any broadcast in progress.
     */
    private void registerDownloadCallback(IDownloadCallback cb) {
        synchronized (this.mDownloadCallbacks) {
            this.mDownloadCallbacks.register(cb);
        }
    }

    private void requestDownload(long id, boolean canUseMobileData) {
        this.mRecordDownLoader.requestDownload(id, canUseMobileData);
    }

    private void requestPause(long id) {
        this.mRecordDownLoader.requestPause(id);
    }

    private void requestDelete(long id) {
        this.mRecordDownLoader.requestDelete(id);
    }

    private DownloadInfo getDownloadInfo(long recId) {
        return this.mRecordDownLoader.getDownloadInfo(recId);
    }

    private void unregisterDownloadCallback(IDownloadCallback cb) {
        synchronized (this.mDownloadCallbacks) {
            this.mDownloadCallbacks.unregister(cb);
        }
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * stopForeground(true) first removes the ongoing downloading notification. The pause notice
     * then reuses the same notification id, so a later startForeground or cancel in
     * updateDownloadingNotification replaces or removes it.
     */
    private void showNetworkNotification(boolean show) {
        stopForeground(true);
        if (show) {
            Intent intent = new Intent(this, SoundRecorder.class);
            intent.setAction(Intent.ACTION_PICK);
            intent.putExtra("extra_rectype", "rec_paused");
            intent.putExtra("extra_dirpath", RecorderConstants.PATH_RECORD_CLOUD);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this request code so the new
            // extras take effect.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.stat_notify_download);
            builder.setContentText(getString(R.string.pause_reason_network));
            builder.setContentTitle(getString(R.string.pause_title_network));
            builder.setContentIntent(contentIntent);
            builder.setTicker(getString(R.string.pause_title_network));
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            this.mNotificationManager.notify(-1015449746, builder.build());
            return;
        }
        this.mNotificationManager.cancel(-1015449746);
    }

    /**
     * Keeps a running unread count for "rec_download": each completion adds one and saves it back.
     * With a count of 1 the notification opens the downloaded file and shows its path. For
     * example, a second completion before the count is reset shows the plural items text for 2 and
     * opens the list without data.
     */
    private void showDownloadCompleteNotification(DownloadInfo info) {
        if (info != null) {
            RecordFileInfo fileInfo = this.mRecordDownLoader.getRecordFileInfo(info);
            if (fileInfo != null) {
                int count = Recordings.getNotificationUnreadCount(this, "rec_download") + 1;
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setAction(Intent.ACTION_PICK);
                intent.setClass(this, SoundRecorder.class);
                intent.putExtra("extra_rectype", "rec_download");
                // Types 0, 1 and 2 pick the plain, call and FM cloud folders; any other type
                // leaves the directory extra unset.
                switch (fileInfo.type) {
                    case 0:
                        intent.putExtra("extra_dirpath", RecorderConstants.PATH_RECORD_CLOUD);
                        break;
                    case 1:
                        intent.putExtra("extra_dirpath", RecorderConstants.PATH_RECORD_CALL_CLOUD);
                        break;
                    case 2:
                        intent.putExtra("extra_dirpath", RecorderConstants.PATH_RECORD_FM_CLOUD);
                        break;
                }
                if (count == 1) {
                    intent.setData(Uri.parse(fileInfo.filePath));
                }
                // FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras and data
                // with this intent's.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = new Notification.Builder(this);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.stat_notify_download);
                builder.setContentTitle(getString(R.string.title_download_complete));
                if (count == 1) {
                    builder.setContentText(info.downloadPath);
                } else {
                    builder.setContentText(getResources().getQuantityString(R.plurals.items, count, count));
                }
                builder.setTicker(getString(R.string.title_download_complete));
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                Intent cancelIntent = new Intent(NotificationCancelReceiver.ACTION_NOTIFCANCEL);
                cancelIntent.putExtra("extra_rectype", "rec_download");
                // Dismissing the notification broadcasts the cancel action tagged with the same
                // record type.
                builder.setDeleteIntent(PendingIntent.getBroadcast(this, 0, cancelIntent, 0));
                // Uses a different id from the downloading notification, so completion notices
                // survive stopForeground(true).
                this.mNotificationManager.notify(-1015449745, builder.build());
                Recordings.setNotificationUnreadCount(this, "rec_download", count, null);
            }
        }
    }

    /**
     * With nothing downloading, leaves the foreground state and cancels the shared id, which also
     * clears a network pause notice. Otherwise it posts or updates the ongoing foreground
     * notification with the current count.
     */
    private void updateDownloadingNotification() {
        int count = this.mRecordDownLoader.getDownloadingCount();
        if (count == 0) {
            stopForeground(true);
            this.mNotificationManager.cancel(-1015449746);
            return;
        }
        Intent intent = new Intent(this, SoundRecorder.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.putExtra("extra_rectype", "rec_downloading");
        intent.putExtra("extra_dirpath", RecorderConstants.PATH_RECORD_CLOUD);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.stat_notify_download);
        builder.setContentText(getString(R.string.record_state_downloading, count));
        builder.setContentTitle(getString(R.string.download_service_name));
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        startForeground(-1015449746, builder.build());
    }
}
