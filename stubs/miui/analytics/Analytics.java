/* Stand-in for the phone maker's analytics: keeps and logs the sessions and events it is given; nothing leaves the machine. */
package miui.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {
    private static final Analytics sInstance = new Analytics();
    private final List<Map<String, String>> mEvents = new ArrayList<>();
    private boolean mInSession;

    public static Analytics getInstance() {
        return sInstance;
    }

    public void startSession(Context context) {
        mInSession = true;
    }

    public void trackEvent(String event, Map<String, String> values) {
        Log.i("Analytics", event + " " + values + (mInSession ? "" : " (no session)"));
        mEvents.add(new HashMap<>(values));
    }

    public void endSession() {
        mInSession = false;
    }

    public List<Map<String, String>> getEvents() {
        return mEvents;
    }
}
