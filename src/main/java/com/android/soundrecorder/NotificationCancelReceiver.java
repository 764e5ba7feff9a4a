/*
 * On the cancel action with a non-empty "extra_rectype" extra, resets that recording type's unread
 * notification count to 0 and deletes its rows from the recording notifications provider; other
 * actions and empty types are ignored.
 */
package com.android.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import miui.provider.Recordings;

public class NotificationCancelReceiver extends BroadcastReceiver {
    public static String ACTION_NOTIFCANCEL = "com.android.soundrecorder.action.CANCEL_NOTIFICATION";

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // equals is called on the constant, so a null action simply does not match.
        if (ACTION_NOTIFCANCEL.equals(action)) {
            String recType = intent.getStringExtra("extra_rectype");
            if (!TextUtils.isEmpty(recType)) {
                Recordings.setNotificationUnreadCount(context, recType, 0, null);
                context.getContentResolver().delete(Recordings.RecordingNotifications.CONTENT_URI, "rec_type=?", new String[]{recType});
            }
        }
    }
}
