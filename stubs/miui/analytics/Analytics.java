/* Stand-in for the phone maker's analytics: logs the sessions and events it is given; nothing leaves the machine. */
package miui.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Analytics {
    private static final Analytics sInstance = new Analytics();

    public static Analytics getInstance() {
        return sInstance;
    }

    public void startSession(Context context) {
        Log.i("Analytics", "session start");
    }

    public void trackEvent(String event, Map<String, String> values) {
        Log.i("Analytics", event + " " + values);
    }

    public void endSession() {
        Log.i("Analytics", "session end");
    }
}
