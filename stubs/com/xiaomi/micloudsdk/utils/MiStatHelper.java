/* Stand-in for the maker's statistics helper: logs what it is given; nothing leaves the machine. */
package com.xiaomi.micloudsdk.utils;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;

public class MiStatHelper {
    public static void start(Context context, String appId, String appKey, boolean enable) {
        Log.i("MiStatHelper", "start " + appId + " enabled=" + enable);
    }

    public static void enableAutoRecord() {
        Log.i("MiStatHelper", "auto record");
    }

    public static void setEventFilter(HttpEventFilter filter) {
        Log.i("MiStatHelper", "event filter " + filter);
    }
}
