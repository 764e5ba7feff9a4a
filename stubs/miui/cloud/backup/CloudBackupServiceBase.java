/*
 * Stand-in for the maker's settings backup service, the backup host's entry: backup() fills a
 * DataPackage from the app's ICloudBackup, restore() hands one back to it.
 */
package miui.cloud.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import miui.cloud.backup.data.DataPackage;

public abstract class CloudBackupServiceBase extends Service {
    protected abstract ICloudBackup getBackupImpl();

    public DataPackage backup() {
        ICloudBackup impl = getBackupImpl();
        DataPackage dataPackage = new DataPackage(impl.getCurrentVersion(this));
        impl.onBackupSettings(this, dataPackage);
        return dataPackage;
    }

    public void restore(DataPackage dataPackage) {
        getBackupImpl().onRestoreSettings(this, dataPackage, dataPackage.getVersion());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
