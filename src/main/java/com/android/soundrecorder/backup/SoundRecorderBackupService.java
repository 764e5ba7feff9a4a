/*
 * Backup service that hands the backup framework a new SoundRecorderBackupImpl to perform settings
 * backup and restore.
 */
package com.android.soundrecorder.backup;

import miui.cloud.backup.CloudBackupServiceBase;
import miui.cloud.backup.ICloudBackup;

public class SoundRecorderBackupService extends CloudBackupServiceBase {
    @Override
    protected ICloudBackup getBackupImpl() {
        return new SoundRecorderBackupImpl();
    }
}
