/* Stand-in for the phone maker's miui.text.ExtraTextUtils: file size text from the framework's formatter. */
package miui.text;

import android.content.Context;
import android.text.format.Formatter;

public class ExtraTextUtils {
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
