/*
 * Reports recording usage. On each handled intent it gathers the recording files from the record
 * root and the call and FM record directories. It totals their count, combined size and largest
 * size, and sends these as one analytics event in its own session. The analytics instance is
 * obtained in onCreate and cleared in onDestroy, and the work runs on the worker thread that
 * IntentService provides.
 */
package com.android.soundrecorder.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.android.soundrecorder.RecorderConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import miui.analytics.Analytics;

public class AnalyticsService extends IntentService {
    private Analytics mAnalytics;
    /**
     * Accepts existing non-directory files whose lowercased path ends in .mp3, .3gpp or .amr, so
     * unlike Utils.isRecordFile the match ignores case.
     */
    FileFilter mRecordFileFilter = new FileFilter() {
        public boolean accept(File file) {
            String path = file.getAbsolutePath().toLowerCase();
            if (file.exists() && !file.isDirectory() && (path.endsWith(".mp3") || path.endsWith(".3gpp") || path.endsWith(".amr"))) {
                return true;
            }
            return false;
        }
    };

    public AnalyticsService() {
        super("SoundRecorderAnalyticsService");
    }

    private void trackRecordFiles() {
        ArrayList<File> recordfiles = new ArrayList<>();
        File[] files = new File(RecorderConstants.PATH_RECORD_ROOT).listFiles(this.mRecordFileFilter);
        // listFiles returns null for a missing or unreadable directory, so each directory
        // contributes only when it could be listed.
        if (files != null) {
            recordfiles.addAll(Arrays.asList(files));
        }
        File[] callFiles = new File(RecorderConstants.PATH_RECORD_CALL).listFiles(this.mRecordFileFilter);
        if (callFiles != null) {
            recordfiles.addAll(Arrays.asList(callFiles));
        }
        File[] fmFiles = new File(RecorderConstants.PATH_RECORD_FM).listFiles(this.mRecordFileFilter);
        if (fmFiles != null) {
            recordfiles.addAll(Arrays.asList(fmFiles));
        }
        // With no files, all three values stay 0 and the event is still sent.
        long count = 0;
        long allSize = 0;
        long maxSize = 0;
        Iterator<File> iterator = recordfiles.iterator();
        while (iterator.hasNext()) {
            long size = iterator.next().length();
            allSize += size;
            if (maxSize < size) {
                maxSize = size;
            }
            count++;
        }
        Map<String, String> valuemap = new HashMap<>();
        valuemap.put("count", String.valueOf(count));
        valuemap.put("all_size_in_bytes", String.valueOf(allSize));
        valuemap.put("max_size_in_bytes", String.valueOf(maxSize));
        this.mAnalytics.startSession(this);
        this.mAnalytics.trackEvent("SoundRecorder", valuemap);
        this.mAnalytics.endSession();
    }

    public void onCreate() {
        super.onCreate();
        this.mAnalytics = Analytics.getInstance();
    }

    public void onDestroy() {
        super.onDestroy();
        this.mAnalytics = null;
    }

    protected void onHandleIntent(Intent intent) {
        trackRecordFiles();
    }
}
