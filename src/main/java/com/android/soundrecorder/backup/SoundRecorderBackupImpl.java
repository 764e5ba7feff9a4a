/*
 * Saves five recorder preferences into a cloud backup data package and writes them back on
 * restore. onBackupSettings reads each value from SoundRecorderSettings and stores it as a string
 * under a fixed key. onRestoreSettings reads the same keys back through getStringValueFromPackage
 * and passes each value to the matching setter. Booleans are stored as the text "true" or "false",
 * and the recording scene is stored as its own string. Each backup key must match its restore key
 * exactly, or that setting is skipped on restore.
 */
package com.android.soundrecorder.backup;

import android.content.Context;
import android.text.TextUtils;

import com.android.soundrecorder.SoundRecorderSettings;

import miui.cloud.backup.ICloudBackup;
import miui.cloud.backup.data.DataPackage;
import miui.cloud.backup.data.KeyStringSettingItem;
import miui.cloud.backup.data.SettingItem;

public class SoundRecorderBackupImpl implements ICloudBackup {
    @Override
    public int getCurrentVersion(Context ctx) {
        return 1;
    }

    @Override
    public void onBackupSettings(Context ctx, DataPackage pkg) {
        // The five backup calls and the five restore calls below pair up by key, so adding a
        // setting needs a writer here and a reader in onRestoreSettings using the same key string.
        backupEarpieceSetting(ctx, pkg);
        backupLedIndicatorSetting(ctx, pkg);
        backupSilentModeSetting(ctx, pkg);
        backupShowRenameDialogSetting(ctx, pkg);
        backupRecordingSceneSetting(ctx, pkg);
    }

    @Override
    public void onRestoreSettings(Context ctx, DataPackage pkg, int version) {
        restoreEarpieceSetting(ctx, pkg);
        restoreLedIndicatorSetting(ctx, pkg);
        restoreSilentModeSetting(ctx, pkg);
        restoreShowRenameAfterRecordingSetting(ctx, pkg);
        restoreRecordingSceneSetting(ctx, pkg);
    }

    private static void backupSilentModeSetting(Context ctx, DataPackage pkg) {
        // String.valueOf(boolean) stores "true" or "false", which restoreSilentModeSetting parses
        // back with Boolean.parseBoolean.
        pkg.addKeyValue("enable_recording_silent_mode",
                String.valueOf(SoundRecorderSettings.isRecordingSilentModeEnable(ctx)));
    }

    private static void backupRecordingSceneSetting(Context ctx, DataPackage pkg) {
        // The scene is stored with no conversion, and restore writes the same string back unless
        // it is null or empty.
        pkg.addKeyValue("key_recording_scene", SoundRecorderSettings.getDefaultRecordingSceneValue(ctx));
    }

    private static void backupShowRenameDialogSetting(Context ctx, DataPackage pkg) {
        pkg.addKeyValue("tip_rename_stop_recording",
                String.valueOf(SoundRecorderSettings.needToShowRenameDialog(ctx)));
    }

    private static void backupLedIndicatorSetting(Context ctx, DataPackage pkg) {
        pkg.addKeyValue("enable_led_indicator", String.valueOf(SoundRecorderSettings.isLedEnable(ctx)));
    }

    private static void backupEarpieceSetting(Context ctx, DataPackage pkg) {
        pkg.addKeyValue("enable_earpiece", String.valueOf(SoundRecorderSettings.isEarpieceMode(ctx)));
    }

    private static void restoreSilentModeSetting(Context ctx, DataPackage pkg) {
        String enable = getStringValueFromPackage(pkg,
                "enable_recording_silent_mode");
        // A missing key, a non-string item or an empty value leaves the current setting as it is
        // instead of forcing it to false. Any non-empty text other than "true" (case ignored)
        // parses to false.
        if (!TextUtils.isEmpty(enable)) {
            SoundRecorderSettings.setRecordingSilentModeEnabled(ctx, Boolean.parseBoolean(enable));
        }
    }

    private static void restoreLedIndicatorSetting(Context ctx, DataPackage pkg) {
        String enable = getStringValueFromPackage(pkg, "enable_led_indicator");
        if (!TextUtils.isEmpty(enable)) {
            SoundRecorderSettings.setLedEnabled(ctx, Boolean.parseBoolean(enable));
        }
    }

    private static void restoreEarpieceSetting(Context ctx, DataPackage pkg) {
        String enable = getStringValueFromPackage(pkg, "enable_earpiece");
        if (!TextUtils.isEmpty(enable)) {
            SoundRecorderSettings.setEarpieceModeEnabled(ctx, Boolean.parseBoolean(enable));
        }
    }

    private static void restoreShowRenameAfterRecordingSetting(Context ctx, DataPackage pkg) {
        String enable = getStringValueFromPackage(pkg, "tip_rename_stop_recording");
        if (!TextUtils.isEmpty(enable)) {
            SoundRecorderSettings.setRenameAfterRecordingFinished(ctx, Boolean.parseBoolean(enable));
        }
    }

    private static void restoreRecordingSceneSetting(Context ctx, DataPackage pkg) {
        String defaultScene = getStringValueFromPackage(pkg, "key_recording_scene");
        if (!TextUtils.isEmpty(defaultScene)) {
            SoundRecorderSettings.setDefaultRecordingSceneValue(ctx, defaultScene);
        }
    }

    private static String getStringValueFromPackage(DataPackage pkg, String key) {
        // Only a KeyStringSettingItem yields its value. A null item or an item of another type
        // fails the instanceof test and yields null, which every restore method treats as absent.
        SettingItem item = pkg.get(key);
        if (item instanceof KeyStringSettingItem) {
            return ((KeyStringSettingItem) item).getValue();
        }
        return null;
    }
}
