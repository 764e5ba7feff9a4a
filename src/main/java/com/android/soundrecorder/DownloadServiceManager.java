/*
 * Keeps the app's client-side view of recording downloads and passes requests to the download
 * service over Binder. A cached list of download rows is loaded from the content provider when the
 * manager is built and again whenever the service reports it is idle. While no service is bound,
 * getDownloadInfo answers from that cache; once bound, it asks the service. Delete, download and
 * pause requests made while unbound are queued, the service is started and bound, and the queue is
 * replayed in order after the callback is registered. Events from the service update the cached
 * status and then reach registered listeners through a Handler.
 */
package com.android.soundrecorder;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.soundrecorder.data.RecordDatabaseHelper;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The DownloadServiceManager manages the communication between DownloadService
 * and it's client. It exposes aspects of the download service that's needed to
 * be visiable publicly; registers callback to get back response from server;
 * get latest information from database and simply calls to server to export the
 * function made avaliable by server.
 */
public class DownloadServiceManager {
    private static final String TAG = "SoundRecorder:DownloadServiceManager";

    /**
     * Single shared instance, created lazily by getInstance; it keeps only the application
     * context, so it can outlive the activity that first asked for it.
     */
    private static DownloadServiceManager sInstance;

    private Context mContext;

    /**
     * Cache of download rows, ordered by the status column as queried in refreshDownloadList and
     * guarded by locking on the list itself; getDownloadInfo reads it only while mService is null.
     */
    private ArrayList<DownloadInfo> mDownloadInfos = new ArrayList<DownloadInfo>();

    /**
     * Null until onServiceConnected and again after unbindService; every request method tests it
     * to choose between calling the service and queueing.
     */
    private IDownloadService mService;

    /**
     * FIFO of requests made while mService was null, drained by onServiceConnected.
     */
    private LinkedList<RequestItem> mRequestItemQueue = new LinkedList<RequestItem>();

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface returns the service's own Stub when it lives in this process and a
            // marshalling Proxy otherwise.
            mService = IDownloadService.Stub.asInterface(service);
            try {
                // Registering before the replay means the service already holds the callback when
                // the replayed requests reach it.
                mService.registerDownloadCallback(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "registerDownloadCallback failed", e);
            }

            // Replay the requests queued while the service was not bound.
            for (RequestItem item;;) {
                // poll returns null on an empty queue, which ends the loop; since mService is now
                // set, each request method below calls the service directly instead of queueing
                // again.
                item = mRequestItemQueue.poll();
                if (item == null) {
                    break;
                }

                switch (item.request) {
                case RequestItem.DELETE:
                    requestDelete(item.recId);
                    break;
                case RequestItem.DOWNLOAD:
                    requestDownload(item.recId, item.forceStart);
                    break;
                case RequestItem.PAUSE:
                    requestPause(item.recId);
                    break;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private void bindService() {
        Intent intent = new Intent(mContext, DownloadService.class);
        // Starting before binding makes it a started service, so unbinding alone does not destroy
        // it; BIND_AUTO_CREATE creates it if needed.
        mContext.startService(intent);

        // A failed bind is only logged; queued requests then stay in mRequestItemQueue until a
        // later bind connects.
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "Could not bind service: " + intent);
        }
    }

    /**
     * Download listeners, guarded by locking on this list.
     */
    private ArrayList<DownloadEventListener> mListeners = new ArrayList<DownloadEventListener>();

    private ArrayList<MobileDataConfirmListener> mMobileDataConfirmListeners = new ArrayList<MobileDataConfirmListener>();

    /**
     * Built during field initialization, so its Handler uses the looper of the thread that first
     * calls getInstance, or the main looper if that thread has none.
     */
    private DownloadCallback mCallback = new DownloadCallback();

    public interface MobileDataConfirmListener {
        public void onMobileDataConfirm(boolean mobiledata);
    }

    public interface DownloadEventListener {
        /**
         * what is the service's event code, rId the record id and dId the download row id that the
         * cache matches against.
         */
        public void onDownloadEvent(int what, long rId, long dId, String path, int progress);
    }

    /**
     * When the service is not running, rows left in status 2, 5 or 1 are rewritten to 4 before the
     * cache is loaded, so the cache starts from the reset values.
     */
    private DownloadServiceManager(Context context) {
        mContext = context.getApplicationContext();
        if (!DownloadService.isRunning()) {
            // reset the status of leftover tasks.
            resetTasks();
        }
        refreshDownloadList();
    }

    /**
     * Get the instance of DownloadServiceManager class.
     */
    public static DownloadServiceManager getInstance(Context context) {
        // Only the first call's context is used; later calls ignore their argument.
        if (sInstance == null) {
            sInstance = new DownloadServiceManager(context);
        }
        return sInstance;
    }

    /**
     * Queries every download row sorted by status and builds the new list outside the lock, so
     * readers wait only for the swap; a null or empty cursor leaves infos null and empties the
     * cache.
     */
    private void refreshDownloadList() {
        Cursor c = null;
        ArrayList<DownloadInfo> infos = null;

        try {
            c = mContext.getContentResolver().query(RecordDatabaseHelper.Downloads.CONTENT_URI,
                    null, null, null, "status");

            if (c != null && c.getCount() != 0) {
                infos = new ArrayList<DownloadInfo>();
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    infos.add(DownloadInfo.createFromCursor(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        synchronized (mDownloadInfos) {
            mDownloadInfos.clear();
            if (infos != null) {
                for (DownloadInfo info : infos) {
                    mDownloadInfos.add(info);
                }
            }
        }
    }

    /**
     * Removes only the first entry with a matching download id; an unknown id leaves the cache
     * unchanged.
     */
    private void removeDownloadInfo(long dlId) {
        synchronized (mDownloadInfos) {
            for (int i = 0; i < mDownloadInfos.size(); i++) {
                if (mDownloadInfos.get(i).id == dlId) {
                    mDownloadInfos.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Bulk update through the content resolver that sets status 4 on every row whose status is 2,
     * 5 or 1; only the constructor calls it.
     */
    private void resetTasks() {
        ContentValues cv = new ContentValues();
        cv.put("status", 4);
        mContext.getContentResolver().update(RecordDatabaseHelper.Downloads.CONTENT_URI, cv,
                "status in (?, ?, ?)",
                new String[] {
                        String.valueOf(2),
                        String.valueOf(5),
                        String.valueOf(1)
                });
    }

    /**
     * Does nothing while unbound. The callback is unregistered before unbinding so the service
     * stops calling back; clearing mService makes later requests queue and rebind, and makes
     * lookups fall back to the cache.
     */
    private void unbindService() {
        if (mService != null) {
            try {
                mService.unregisterDownloadCallback(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterDownloadCallback failed", e);
            }
            mContext.unbindService(mServiceConnection);
            mService = null;
        }
    }

    /**
     * Sets the status of the first cached entry with a matching download id; unknown ids are
     * ignored.
     */
    private void updateStatus(long dlId, int status) {
        synchronized (mDownloadInfos) {
            for (DownloadInfo info : mDownloadInfos) {
                if (info.id == dlId) {
                    info.status = status;
                    break;
                }
            }
        }
    }

    /**
     * Dismiss the tip dialog of mobile data.
     */
    public void dismissMobileDataTipDialog() {
        // Posts arg1 0 through the same path the service's confirmation takes, so listeners
        // receive onMobileDataConfirm(false) on the notifier's thread.
        mCallback.mEventNotifier.obtainMessage(DownloadCallback.EventNotifier.MOBILEDATA_CONFIRM, 0, 0)
                .sendToTarget();
    }

    /**
     * Returns the information indicate the state of task of the the special
     * record item.
     *
     */
    public DownloadInfo getDownloadInfo(long recId) {
        // Unbound: scans the cache by record id and returns the first match, or null. Bound: asks
        // the service, and a RemoteException yields null.
        if (mService == null) {
            synchronized (mDownloadInfos) {
                for (DownloadInfo info : mDownloadInfos) {
                    if (info.recId == recId) {
                        return info;
                    }
                }
            }

            return null;
        }

        try {
            return mService.getDownloadInfo(recId);
        } catch (RemoteException e) {
            Log.e(TAG, "getDownloadInfo failed", e);
            return null;
        }
    }

    public void notifyDownloadEvent(int what, long rId, long dId, String path, int progress) {
        // Listeners run one by one while mListeners is locked; EventNotifier calls this on its
        // looper thread.
        synchronized (mListeners) {
            for (DownloadEventListener listener : mListeners) {
                listener.onDownloadEvent(what, rId, dId, path, progress);
            }
        }
    }

    public void notifyMobiledataConfirm(boolean mobiledata) {
        synchronized (mMobileDataConfirmListeners) {
            for (MobileDataConfirmListener listener : mMobileDataConfirmListeners) {
                listener.onMobileDataConfirm(mobiledata);
            }
        }
    }

    /**
     * Can get events from this service when the task state is changed.
     *
     */
    public void registerDownloadEventListener(DownloadEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void registerMobileDataConfirmListener(MobileDataConfirmListener listener) {
        synchronized (mMobileDataConfirmListeners) {
            mMobileDataConfirmListeners.add(listener);
        }
    }

    /**
     * Every request method follows this pattern: when unbound it queues the request, starts a bind
     * and returns without contacting the service; when bound it calls straight through and only
     * logs a RemoteException.
     */
    public void requestDelete(long recId) {
        if (mService == null) {
            mRequestItemQueue.add(new RequestItem(RequestItem.DELETE, recId));
            bindService();
            return;
        }

        try {
            mService.requestDelete(recId);
        } catch (RemoteException e) {
            Log.e(TAG, "requestDelete failed", e);
        }
    }

    /**
     * Request to start or resume one task.
     *
     * @param recId The id of record item which to be downloaded to the local
     *            phone
     * @param forceStart Whether to force start.
     */
    public void requestDownload(long recId, boolean forceStart) {
        if (mService == null) {
            // forceStart is stored in the queued item so the replay passes the same value.
            mRequestItemQueue.add(new RequestItem(RequestItem.DOWNLOAD, recId, forceStart));
            bindService();
            return;
        }

        try {
            mService.requestDownload(recId, forceStart);
        } catch (RemoteException e) {
            Log.e(TAG, "requestDownload failed", e);
        }
    }

    /**
     * Request to pause the task of the special recId.
     *
     */
    public void requestPause(long recId) {
        if (mService == null) {
            mRequestItemQueue.add(new RequestItem(RequestItem.PAUSE, recId));
            bindService();
            return;
        }

        try {
            mService.requestPause(recId);
        } catch (RemoteException e) {
            Log.e(TAG, "requestPause failed", e);
        }
    }

    public void unregisterDownloadEventListener(DownloadEventListener listener) {
        synchronized (mListeners) {
            // ArrayList.remove drops one occurrence, so a listener added twice needs two calls.
            mListeners.remove(listener);
        }
    }

    public void unregisterMobileDataConfirmListener(MobileDataConfirmListener listener) {
        synchronized (mMobileDataConfirmListeners) {
            mMobileDataConfirmListeners.remove(listener);
        }
    }

    /**
     * Binder stub the service calls into. Its methods may run on a thread other than the
     * notifier's, so they touch only the synchronized cache and post everything else to
     * EventNotifier.
     */
    private class DownloadCallback extends IDownloadCallback.Stub {
        private EventNotifier mEventNotifier;

        /**
         * Packs the five event arguments into one object for Message.obj.
         */
        private class MsgEntity {
            int what;
            long rId;
            long dId;
            String path;
            int progress;

            MsgEntity(int _what, long _rId, long _dId, String _path, int _progress) {
                what = _what;
                rId = _rId;
                dId = _dId;
                path = _path;
                progress = _progress;
            }
        }

        /**
         * Delivers messages on its looper thread: DOWNLOAD_EVENT unpacks a MsgEntity and
         * MOBILEDATA_CONFIRM reads arg1 as a boolean.
         */
        private class EventNotifier extends Handler {
            static final int DOWNLOAD_EVENT = 1;
            static final int MOBILEDATA_CONFIRM = 2;

            EventNotifier(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                case DOWNLOAD_EVENT:
                    MsgEntity entity = (MsgEntity) msg.obj;
                    notifyDownloadEvent(entity.what, entity.rId, entity.dId, entity.path,
                            entity.progress);
                    break;
                case MOBILEDATA_CONFIRM:
                    notifyMobiledataConfirm(msg.arg1 != 0);
                    break;
                }
            }
        }

        public DownloadCallback() {
            Looper looper;
            // Prefers the constructing thread's looper, then the main looper.
            if ((looper = Looper.myLooper()) != null) {
                mEventNotifier = new EventNotifier(looper);
            } else if ((looper = Looper.getMainLooper()) != null) {
                mEventNotifier = new EventNotifier(looper);
            } else {
                mEventNotifier = null;
                Log.w(TAG, "Could not create evnet notifier");
            }
        }

        public void onDownloadEvent(int what, long rId, long dId, String path, int progress)
                throws RemoteException {
            // Keep the cached task status in step with the service's event.
            switch (what) {
            // Event code to cached status: 1 becomes 2, 2 becomes 1, 5 becomes 3, 6 becomes 4 and
            // 8 becomes 5; codes 4 and 7 remove the entry; any other code leaves the cache alone.
            case 1:
                updateStatus(dId, 2);
                break;
            case 2:
                updateStatus(dId, 1);
                break;
            case 4:
            case 7:
                removeDownloadInfo(dId);
                break;
            case 5:
                updateStatus(dId, 3);
                break;
            case 6:
                updateStatus(dId, 4);
                break;
            case 8:
                updateStatus(dId, 5);
                break;
            }
            // The cache is updated synchronously before this post, so listeners already see the
            // new status when the message is handled on the notifier's looper.
            mEventNotifier.obtainMessage(EventNotifier.DOWNLOAD_EVENT,
                    new MsgEntity(what, rId, dId, path, progress)).sendToTarget();
        }

        public void onMobileDataConfirm(boolean mobiledata) throws RemoteException {
            // The boolean travels as arg1, 1 or 0.
            mEventNotifier.obtainMessage(EventNotifier.MOBILEDATA_CONFIRM, mobiledata ? 1 : 0, 0)
                    .sendToTarget();
        }

        /**
         * On idle the manager unbinds and reloads the cache from the database, so later lookups
         * use current rows and later requests bind again.
         */
        public void onServiceIdle() throws RemoteException {
            unbindService();
            refreshDownloadList();
        }

    }

    /**
     * A deferred request: request holds DOWNLOAD, PAUSE or DELETE, and the replay reads forceStart
     * only for DOWNLOAD.
     */
    private class RequestItem {
        static final int DOWNLOAD = 1;
        static final int PAUSE = 2;
        static final int DELETE = 3;

        int request;
        long recId;
        boolean forceStart;

        /**
         * Defaults forceStart to false, as delete and pause requests use.
         */
        RequestItem(int _request, long _recId) {
            this(_request, _recId, false);
        }

        RequestItem(int _request, long _recId, boolean _forceStart) {
            request = _request;
            recId = _recId;
            forceStart = _forceStart;
        }
    }
}
