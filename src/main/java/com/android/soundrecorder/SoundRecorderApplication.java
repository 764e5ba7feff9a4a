/*
 * Sets up shared services once per process through a delegate. The delegate's onCreate switches
 * AsyncTask to a parallel executor and initialises the cloud request layer. Only in the main app
 * process does it also start a storage sync, register ScannerReceiver so each media scanner
 * broadcast for a file: URI starts another sync, and start statistics. onTerminate repeats the
 * process-name check so the receiver is unregistered only where it was registered.
 */
package com.android.soundrecorder;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.micloudsdk.utils.MiStatHelper;
import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

import miui.external.Application;
import miui.os.Build;

public class SoundRecorderApplication extends Application {
    private static final String TAG = "SoundRecorder:SoundRecorderApplication";
    private static final String STAT_APP_ID_GLOBAL = "YOUR_STAT_APP_ID";
    private static final String STAT_APP_KEY_GLOBAL = "YOUR_STAT_APP_KEY";

    private ScannerReceiver mScannerReceiver;

    /**
     * Matches this pid against the running processes; returns null when none matches, which then
     * fails the main-process checks.
     */
    private String getCurProcessName() {
        final int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo : ((ActivityManager) getSystemService(
                ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * setDefaultExecutor is looked up by reflection because it is not part of the public AsyncTask
     * API; on any failure the default executor stays and the error is only logged.
     */
    private void setAsyncTaskParallel() {
        try {
            Method method = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
            method.invoke(null, AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Method not found", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Invocation error", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Access error", e);
        }
    }

    private class ScannerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
          // Each scan broadcast restarts the sync; SdcardSynchronizer starts a new sync thread
          // only if none is running.
          SdcardSynchronizer.getInstance(getApplicationContext()).startSync();
        }
    }

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new ApplicationDelegate();
    }

    class ApplicationDelegate extends miui.external.ApplicationDelegate {
        @Override
        public void onCreate() {
            super.onCreate();
            setAsyncTaskParallel();
            Request.init(this);

            // Other processes of the app skip the sync, the receiver and the statistics setup.
            if (TextUtils.equals(getCurProcessName(), getApplicationInfo().processName)) {
                SdcardSynchronizer.getInstance(getApplicationContext()).startSync();
                mScannerReceiver = new ScannerReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
                filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // both carry the scanned file or folder as a file: URI
                filter.addDataScheme("file");
                registerReceiver(mScannerReceiver, filter);

                // The last argument is true only on builds that are not international.
                MiStatHelper.start(this, STAT_APP_ID_GLOBAL, STAT_APP_KEY_GLOBAL, !Build.IS_INTERNATIONAL_BUILD);
                MiStatHelper.enableAutoRecord();
                MiStatHelper.setEventFilter(new HttpEventFilter() {
                    @Override
                    public HttpEvent onEvent(HttpEvent event) {
                        // The event is returned unchanged, so no HTTP event is dropped or altered.
                        event.getUrl();
                        return event;
                    }
                });
            }
        }

        @Override
        public void onTerminate() {
            super.onTerminate();
            if (TextUtils.equals(getCurProcessName(), getApplicationInfo().processName)) {
                unregisterReceiver(mScannerReceiver);
            }
        }
    }
}
