/*
 * Stand-in for the phone maker's contract of this app's own provider (authority "records"):
 * its URIs, the unread counts kept in recordingnotifications, file sha1 and the notice that a
 * recording has finished (a media-scan broadcast, which the application listens for).
 */
package miui.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Recordings {
    public static class Records {
        public static final Uri CONTENT_URI = Uri.parse("content://records/records");
    }

    public static class RecordingNotifications {
        public static final Uri CONTENT_URI = Uri.parse("content://records/recordingnotifications");
    }

    public static String getSha1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void notifyRecording(Context context, String path, long duration) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
        intent.setPackage(context.getPackageName());
        intent.putExtra("path", path);
        intent.putExtra("duration", duration);
        context.sendBroadcast(intent);
    }

    public static int getNotificationUnreadCount(Context context, String recType) {
        try (Cursor cursor = context.getContentResolver().query(RecordingNotifications.CONTENT_URI,
                new String[] {"cnt_unread"}, "rec_type=?", new String[] {recType}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public static void setNotificationUnreadCount(Context context, String recType, int count, String desc) {
        ContentValues values = new ContentValues();
        values.put("cnt_unread", count);
        values.put("NOTIF_DESC", desc);
        if (context.getContentResolver().update(RecordingNotifications.CONTENT_URI, values,
                "rec_type=?", new String[] {recType}) == 0) {
            values.put("rec_type", recType);
            context.getContentResolver().insert(RecordingNotifications.CONTENT_URI, values);
        }
    }
}
