/* Stand-in for the maker's cloud helper: opens the cloud member screen of the maker's cloud app. */
package miui.cloud;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CloudSyncUtils {
    public static void startMiCloudMemberActivity(Context context, String packageName) {
        try {
            context.startActivity(new Intent("com.xiaomi.action.MICLOUD_MEMBER").putExtra("source", packageName));
        } catch (ActivityNotFoundException e) {
            Log.w("CloudSyncUtils", "no cloud member screen", e);
        }
    }
}
