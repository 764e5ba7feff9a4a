/* Stand-in for the maker's settings backup SDK: what an app backs up and restores. */
package miui.cloud.backup;

import android.content.Context;

import miui.cloud.backup.data.DataPackage;

public interface ICloudBackup {
    int getCurrentVersion(Context context);

    void onBackupSettings(Context context, DataPackage dataPackage);

    void onRestoreSettings(Context context, DataPackage dataPackage, int version);
}
