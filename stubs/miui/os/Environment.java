/* Stand-in for the phone maker's miui.os.Environment: the host's external storage and its MIUI folder. */
package miui.os;

import java.io.File;

public class Environment {
    public static File getExternalStorageDirectory() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    public static File getExternalStorageMiuiDirectory() {
        return new File(getExternalStorageDirectory(), "MIUI");
    }

    public static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }
}
