/*
 * Static helpers for the recorder. They format durations, dates and record titles, build unused
 * recording paths, estimate duration from file size, and map file names to extensions and MIME
 * types. They also count unsynced records and rename a recording while updating the media store
 * and record database. Two pieces of static state are shared: a cache of call-recording titles
 * keyed by bare file name, and a status bar method looked up once by reflection when the class
 * loads. The status bar helpers do nothing when that lookup failed.
 */
package com.android.soundrecorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Files;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.soundrecorder.data.RecordDatabaseHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import miui.date.Calendar;
import miui.provider.Recordings.Records;
import miui.util.RecordingNameUtils;

public class Utils {
    /**
     * Resolved once in the static block below; it stays null when the class or method is absent,
     * which turns setSilentMode and showExtraStatusBar into no-ops.
     */
    private static Method StatusBarManager_setStatus;
    /**
     * Caches caller titles by recording name without extension, so repeated title formatting skips
     * the lookup; only non-empty titles are stored, and entries are never removed.
     */
    private static HashMap<String, String> sCallerMap = new HashMap<>();

    static {
        // Looks up setStatus(int, String, Bundle) by reflection; either lookup failure is logged
        // and leaves the field null instead of failing class loading.
        try {
            Class clazz = Class.forName("android.app.StatusBarManager");
            StatusBarManager_setStatus = clazz.getMethod("setStatus", Integer.TYPE, String.class, Bundle.class);
        } catch (ClassNotFoundException e) {
            Log.e("SoundRecorder:Utils", "ClassNotFound", e);
            StatusBarManager_setStatus = null;
        } catch (NoSuchMethodException e) {
            Log.e("SoundRecorder:Utils", "MethodNotFound", e);
            StatusBarManager_setStatus = null;
        }
    }

    public static String formatTimeToString(Context context, long duration) {
        // Splits the duration into whole minutes and the remainder, so 125 gives 2 and 5 for the
        // format string.
        return context.getString(R.string.progress_time_format, (int) (duration / 60), (int) (duration % 60));
    }

    public static String formatDuration(int duration) {
        // Zero is shown as one second, so a zero duration gives 00:01 instead of 00:00.
        int time = duration == 0 ? 1 : duration;
        int hours = time / 3600;
        int minutes = (time % 3600) / 60;
        int seconds = time % 60;
        StringBuilder durationSb = new StringBuilder();
        // Hours appear only when non-zero: 3725 gives 01:02:05, while 65 gives 01:05.
        if (hours > 0) {
            durationSb.append(String.format("%02d:", hours));
        }
        durationSb.append(String.format("%02d:%02d", minutes, seconds));
        return durationSb.toString();
    }

    public static String formatDurationToName(Context context, long duration) {
        long hours = duration / 3600;
        long mins = (duration % 3600) / 60;
        long secs = duration % 60;
        StringBuilder durationNameSb = new StringBuilder();
        if (hours > 0) {
            durationNameSb.append(context.getString(R.string.duration_hours, String.valueOf(hours)));
        }
        if (mins > 0) {
            durationNameSb.append(context.getString(R.string.duration_minutes, String.valueOf(mins)));
        }
        // Both branches reduce to no hours and some seconds, so seconds are dropped once an hour
        // is present: 3725 yields only the hour and minute parts, 65 yields minute and second
        // parts, and 0 yields an empty string.
        if ((hours <= 0 && mins > 0 && secs > 0) || (hours <= 0 && mins <= 0 && secs > 0)) {
            durationNameSb.append(context.getString(R.string.duration_seconds, String.valueOf(secs)));
        }
        return durationNameSb.toString();
    }

    public static String formatFileTime(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    public static String formatRecordTitle(Context context, String fileName, int recordType) {
        // The extension is cut at the last dot so call records are cached and parsed by the bare
        // name.
        int index = fileName.lastIndexOf('.');
        String recordingName = index != -1 ? fileName.substring(0, index) : fileName;
        // Type 1 builds the caller title plus the call time parsed from the name, type 2 uses the
        // FM title, and any other type shows the bare name.
        if (recordType == 1) {
            String callerName;
            if (sCallerMap.containsKey(recordingName)) {
                callerName = sCallerMap.get(recordingName);
            } else {
                callerName = RecordingNameUtils.getCallRecordingTitle(context, recordingName);
                if (!TextUtils.isEmpty(callerName)) {
                    sCallerMap.put(recordingName, callerName);
                }
            }
            return callerName + " " + getCallRecordTime(context, recordingName);
        } else if (recordType == 2) {
            return RecordingNameUtils.getFMRecordingTitle(recordingName);
        } else {
            return recordingName;
        }
    }

    public static String generateRecordingPath(Context context, String mimeType) {
        // Any MIME type other than AMR or 3GPP, including null, falls back to .mp3.
        String fileSuffix = ".mp3";
        if ("audio/amr".equals(mimeType)) {
            fileSuffix = ".amr";
        } else if ("audio/3gpp".equals(mimeType)) {
            fileSuffix = ".3gpp";
        }
        Calendar calendar = new Calendar();
        // The name is the current date and time with each colon replaced by a separator resource,
        // followed by a suffix resource.
        String fileName = DateUtils.formatDateRange(context, calendar.getTimeInMillis(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME).replaceAll(":", context.getString(R.string.file_name_time_separator)) + context.getString(R.string.file_name_suffix);
        File file = new File(RecorderConstants.PATH_RECORD_ROOT + "/" + fileName + fileSuffix);
        // If the name is taken, numbered variants are tried from (2) upward until one does not
        // exist; the file itself is not created here.
        int num = 2;
        while (file.exists()) {
            file = new File(RecorderConstants.PATH_RECORD_ROOT + "/" + (fileName + "(" + num + ")") + fileSuffix);
            num++;
        }
        return file.getAbsolutePath();
    }

    /**
     * Expects the name to end with an underscore followed by a yyyyMMddHHmmss stamp and returns
     * only the time of day, with colons replaced as in generateRecordingPath. With no underscore
     * it returns null; if the stamp does not parse, the raw text after the underscore is returned.
     */
    private static String getCallRecordTime(Context context, String name) {
        String callerName = null;
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            int index = name.lastIndexOf('_');
            if (index == -1) {
                return null;
            }
            callerName = name.substring(index + 1);
            Date date = inFormat.parse(callerName);
            callerName = DateUtils.formatDateRange(context, date.getTime(), date.getTime(), DateUtils.FORMAT_SHOW_TIME).replaceAll(":", context.getString(R.string.file_name_time_separator)) + context.getString(R.string.file_name_suffix);
            return callerName;
        } catch (ParseException e) {
            e.printStackTrace();
            return callerName;
        }
    }

    /**
     * Estimates duration by dividing file size by a fixed rate chosen by record type, or by
     * extension for any other type; an 80000-byte .mp3 of a type other than 1 or 2 gives 10. An
     * unknown extension leaves the rate at 0 and returns 0 rather than dividing by zero.
     */
    public static int getDurationFromFileSize(RecordFileInfo fileInfo) {
        int rate = 0;
        switch (fileInfo.type) {
            case 1:
                rate = 1000;
                break;
            case 2:
                rate = 4000;
                break;
            default:
                if (fileInfo.fileName.endsWith(".mp3")) {
                    rate = 8000;
                    break;
                } else if (fileInfo.fileName.endsWith(".amr")) {
                    rate = 3000;
                    break;
                } else if (fileInfo.fileName.endsWith(".3gpp")) {
                    rate = 20000;
                    break;
                }
                break;
        }
        return rate == 0 ? 0 : (int) (fileInfo.size / rate);
    }

    public static String getFileExtension(String fileName) {
        // Returns the extension with its dot, so a.b.mp3 gives .mp3; no dot, or a dot only at
        // position 0 as in .nomedia, gives an empty string.
        int dotPos = fileName.lastIndexOf('.');
        return dotPos > 0 ? fileName.substring(dotPos) : "";
    }

    public static String getFileNameWithoutExtension(String fileName) {
        // Uses the same dot-after-position-0 rule as getFileExtension, so the two split a name
        // consistently.
        if (fileName.lastIndexOf('.') > 0) {
            return fileName.substring(0, fileName.lastIndexOf('.'));
        }
        return fileName;
    }

    public static String getMimeType(String fileName) {
        String type = null;
        int i = fileName.lastIndexOf('.');
        // Without a dot the wildcard type is returned; otherwise the lowercased text after the
        // last dot is looked up, mtz is mapped explicitly, and an unknown extension also falls
        // back to the wildcard.
        if (i == -1) {
            return "*/*";
        }
        String ext = fileName.substring(i + 1, fileName.length()).toLowerCase();
        type = MimeUtils.guessMimeTypeFromExtension(ext);
        if (ext.equals("mtz")) {
            type = "application/miui-mtz";
        }
        if (type == null) {
            return "*/*";
        }
        return type;
    }

    public static int getUnsyncedRecordsCount(Context context) {
        int count = 0;
        Cursor dirtyCursor = null;
        try {
            // Asks the provider for count(_id) over rows with sync_dirty=1, which yields a single
            // row holding the count; a null or empty cursor leaves the result 0, and the cursor is
            // closed in every case.
            dirtyCursor = context.getContentResolver().query(Records.CONTENT_URI, new String[]{"count(_id)"}, "sync_dirty=1", null, null);
            if (dirtyCursor != null) {
                if (dirtyCursor.getCount() > 0) {
                    dirtyCursor.moveToFirst();
                    count = dirtyCursor.getInt(0);
                }
            }
        } finally {
            if (dirtyCursor != null) {
                dirtyCursor.close();
            }
        }
        return count;
    }

    /**
     * Any active network other than Wi-Fi counts as mobile. With no active network the result is
     * false.
     */
    public static boolean isMobileDataConnection(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isRecordFile(String fileName) {
        // The suffix match is case sensitive and null gives false; the accepted suffixes are the
        // three that generateRecordingPath produces.
        return fileName != null && (fileName.endsWith(".mp3") || fileName.endsWith(".amr") || fileName.endsWith(".3gpp"));
    }

    /**
     * oldFilePath only selects the database row to update, while the file renamed is
     * recordFile.filePath. Returns false without changes for an empty target, a target equal to
     * the current path, or a failed rename.
     */
    public static boolean renameRecordFile(Context context, RecordFileInfo recordFile, String oldFilePath, String newFilePath) {
        if (TextUtils.isEmpty(newFilePath) || newFilePath.equals(recordFile.filePath)) {
            return false;
        }
        File oldFile = new File(recordFile.filePath);
        File newFile = new File(newFilePath);
        // Index updates run only after the rename succeeds, so a failed rename leaves both stores
        // untouched.
        if (oldFile.renameTo(newFile)) {
            ContentResolver cr = context.getContentResolver();
            // The caller's record object is updated in place to the new path and name.
            recordFile.filePath = newFile.getAbsolutePath();
            recordFile.fileName = newFile.getName();
            // The old path's media store row is removed, then the record row is repointed and
            // marked sync_dirty with the current time, so getUnsyncedRecordsCount counts it.
            cr.delete(Files.getContentUri("external"), "_data=?", new String[]{oldFile.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put("file_path", newFilePath);
            values.put("file_name", newFile.getName());
            values.put("sync_dirty", 1);
            values.put("cloud_sync_time", System.currentTimeMillis());
            cr.update(RecordDatabaseHelper.Records.CONTENT_URI, values, "file_path=?", new String[]{oldFilePath});
            // Asks for a rescan of the whole record root rather than only the new file.
            requestMediaScannerToScan(context, RecorderConstants.PATH_RECORD_ROOT);
            return true;
        }
        return false;
    }

    public static void requestMediaScannerToScan(Context context, String path) {
        // Null or empty paths are ignored; the broadcast targets the media provider's scanner
        // receiver by explicit class name.
        if (!TextUtils.isEmpty(path)) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
            scanIntent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(scanIntent);
        }
    }

    public static void setSilentMode(Context context, boolean silent, boolean silentModeChangedByUser) {
        // Does nothing when the reflected method was not found; otherwise it sends both flags with
        // status code 2.
        if (StatusBarManager_setStatus != null) {
            Bundle extras = new Bundle();
            extras.putBoolean("com.miui.app.ExtraStatusBarManager.extra_recorder_enter_silent_mode", silent);
            extras.putBoolean("com.miui.app.ExtraStatusBarManager.extra_recorder_silent_mode_changed_by_user", silentModeChangedByUser);
            setStatus(context, 2, "com.miui.app.ExtraStatusBarManager.action_status_recorder", extras);
        }
    }

    /**
     * Callers must check the reflected method for null first. Invocation failures are logged and
     * swallowed, so callers get no signal that the status was not set.
     */
    private static void setStatus(Context context, int what, String action, Bundle extras) {
        Object statusBarService = context.getSystemService("statusbar");
        Log.e("SoundRecorder:Utils", "setStatus what = " + what + " action = " + action + " ext = " + extras);
        try {
            StatusBarManager_setStatus.invoke(statusBarService, what, action, extras);
        } catch (InvocationTargetException e1) {
            Log.e("SoundRecorder:Utils", "InvocationTargetException", e1);
        } catch (IllegalAccessException e2) {
            Log.e("SoundRecorder:Utils", "IllegalAccessException", e2);
        }
    }

    public static void showExtraStatusBar(Context context, boolean show, String title, boolean isStart, long duration) {
        Log.e("SoundRecorder:Utils", "showExtraStatusBar show " + show);
        // The show flag selects status code 1 or 0, and the title, timer state and duration travel
        // in the extras.
        if (StatusBarManager_setStatus != null) {
            Bundle extras = new Bundle();
            extras.putString("com.miui.app.ExtraStatusBarManager.extra_recorder_title", title);
            extras.putBoolean("com.miui.app.ExtraStatusBarManager.extra_recorder_timer_on_off", isStart);
            extras.putLong("com.miui.app.ExtraStatusBarManager.extra_recorder_duration", duration);
            setStatus(context, show ? 1 : 0, "com.miui.app.ExtraStatusBarManager.action_status_recorder", extras);
        }
    }
}
