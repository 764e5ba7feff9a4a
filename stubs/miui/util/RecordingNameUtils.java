/*
 * Stand-in for the phone maker's recording name parser. Call and FM recordings are named
 * "<title>_<yyyyMMddHHmmss>"; the title is the part before the last '_'.
 */
package miui.util;

import android.content.Context;

public class RecordingNameUtils {
    private static String titleOf(String recordingName) {
        int index = recordingName.lastIndexOf('_');
        return index > 0 ? recordingName.substring(0, index) : recordingName;
    }

    public static String getCallRecordingTitle(Context context, String recordingName) {
        return titleOf(recordingName);
    }

    public static String getFMRecordingTitle(String recordingName) {
        return titleOf(recordingName);
    }
}
