/*
 * Watches free space on external storage while a listener is attached and reports problems through
 * StorageListener.onStorageError. startMonitor checks mount state and space once. It then
 * registers a receiver for media eject and unmount broadcasts and posts message 0 to mHandler.
 * That message runs checkStorageSpace every 60 seconds, reposting itself until space drops below 1
 * MiB. stopMonitor cancels pending checks, unregisters the receiver and drops the listener; it
 * runs on critically low space, on a received media broadcast, or when the owner calls it.
 */
package com.android.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import miui.os.Environment;

public class StorageMonitor {

    public interface StorageListener {

        void onStorageError(int errcode);

    }

    private StorageListener mListener;

    private BroadcastReceiver mReceiver;

    private boolean mReceiverRegistered = false;

    private Context mContext;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * periodic checks run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    checkStorageSpace();
                    break;
                default:
                    break;
            }
        }

    };

    public StorageMonitor(Context context) {
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (android.content.Intent.ACTION_MEDIA_EJECT.equals(action)
                        || android.content.Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    mListener.onStorageError(3);
                }
                stopMonitor();
            }

        };
        mContext = context;
    }

    /**
     * Thresholds are 1 MiB and 3 MiB. Under 1 MiB it reports code 2 and stops monitoring. Under 3
     * MiB it reports code 1 and checks again in a minute. Otherwise it checks again silently; e.g.
     * 2,000,000 bytes free gives code 1 and a new check.
     */
    private void checkStorageSpace() {
        int errcode = 0;
        long available = getAvailableSize();
        if (available < 1048576L) {
            errcode = 2;
            if (mListener != null) {
                mListener.onStorageError(errcode);
            }
            stopMonitor();
            return;
        } else if (available < 3145728L) {
            errcode = 1;
            if (mListener != null) {
                mListener.onStorageError(errcode);
            }
            mHandler.sendEmptyMessageDelayed(0, 60000);
        } else {
            mHandler.sendEmptyMessageDelayed(0, 60000);
        }
        return;
    }

    private long getAvailableSize() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        long blockSize = fs.getBlockSize();
        // blockSize is held as a long, so the product is computed in 64 bits and does not overflow
        // on large volumes.
        return fs.getAvailableBlocks() * blockSize;
    }

    /**
     * Returns 3 if storage is unmounted, 2 if under 1 MiB is free, otherwise 0. With a null
     * listener it still returns 0 but registers nothing and schedules no check.
     */
    public int startMonitor(StorageListener listener) {
        if (!Environment.isExternalStorageMounted()) {
            return 3;
        } else {
            long availableSize = getAvailableSize();
            if (availableSize < 1048576L) {
                return 2;
            }
        }

        if (listener != null) {
            mListener = listener;
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media mount broadcasts carry a file: data URI, so the filter must name that scheme
            // to match them.
            f.addDataScheme("file");
            mContext.registerReceiver(mReceiver, f);
            mReceiverRegistered = true;
            mHandler.sendEmptyMessageDelayed(0, 60000);
        }
        return 0;
    }

    public void stopMonitor() {
        mHandler.removeMessages(0);
        // The flag keeps a second stopMonitor call from unregistering an unregistered receiver,
        // which would throw IllegalArgumentException.
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        mListener = null;
    }

}
