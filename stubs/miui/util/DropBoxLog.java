/* Stand-in for the phone maker's miui.util.DropBoxLog: errors go to the log. */
package miui.util;

import android.util.Log;

public class DropBoxLog {
    public DropBoxLog e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        return this;
    }

    public void commit(String tag) {
    }
}
