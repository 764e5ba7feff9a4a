/*
 * Starts AnalyticsService for every broadcast it receives, without looking at the intent.
 */
package com.android.soundrecorder.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AnalyticsService.class));
    }

}
