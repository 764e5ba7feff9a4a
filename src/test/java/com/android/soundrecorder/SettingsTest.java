/*
 * Exercises the settings screen as a user would: it opens the screen through the system's
 * app-preferences intent, taps rows and chooses from the quality dialog. Each value is then read
 * back through the static getters of SoundRecorderSettings. Other tests check which rows depend on
 * device features, on an active recording or on a headset. They also check that the backup service
 * restores saved values and ignores empty ones, and that the analytics service counts record files
 * on disk. Feature flags are system properties, and they are cleared after each test so they do
 * not carry into the next one.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.android.soundrecorder.analytics.AnalyticsReceiver;
import com.android.soundrecorder.analytics.AnalyticsService;
import com.android.soundrecorder.backup.SoundRecorderBackupService;

import java.io.File;
import java.io.FileOutputStream;

import miui.cloud.backup.data.DataPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {
    @After
    public void tearDown() {
        System.clearProperty("feature.support_record_param");
        System.clearProperty("feature.support_interview_record_param");
    }

    /** Opens the app's settings as the system's page for the app does. */
    private static SoundRecorderSettings settings() throws ClassNotFoundException {
        // Only the action and package are given, so the settings activity must be reached through
        // its intent filter rather than by class.
        return Host.open(new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(Host.APP.getPackageName()));
    }

    private static Preference pref(SoundRecorderSettings activity, String key) {
        return activity.getPreferenceScreen().findPreference(key);
    }

    /** Taps the preference's row, as a user does. */
    private static void tap(SoundRecorderSettings activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference object. They are then clicked
            // through the adapter's own view, so the list's normal click handling runs.
            if (list.getAdapter().getItem(i) == pref(activity, key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.idle(10);
                return;
            }
        }
        // A key that is not in the list fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    @Test
    public void changesPersistAndAreReadBack() throws Exception {
        File file = ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "Song.mp3", 1000000L);
        // Playback is started first so the effect of the earpiece toggle below can be seen.
        mBinder.startPlayback(0, file.getPath());
        Host.waitFor(() -> state() == 4);
        SoundRecorderSettings activity = settings();
        Host.idle(10);
        // The scene row is absent when the feature properties are unset.
        assertNull(pref(activity, "pref_key_extra_param"));
        assertEquals("Standard(VBR, smaller files)", pref(activity, "pref_key_recording_quality").getSummary());

        tap(activity, "pref_key_enable_earpiece");
        assertTrue(SoundRecorderSettings.isEarpieceMode(activity));
        // The toggle sends the service a start request. Once that request is delivered, the
        // playback begun above has stopped and the state reads 0.
        Host.deliverStartedServices(mService);
        assertEquals(0, mBinder.getState());
        tap(activity, "pref_key_enable_led_indicator");
        assertTrue(SoundRecorderSettings.isLedEnable(activity));
        tap(activity, "pref_key_enable_recording_silent_mode");
        // Silent mode and the rename prompt start on, so one tap turns each off. Earpiece and LED
        // start off, so one tap turns each on.
        assertFalse(SoundRecorderSettings.isRecordingSilentModeEnable(activity));
        tap(activity, "pref_key_tip_rename_stop_recording");
        assertFalse(SoundRecorderSettings.needToShowRenameDialog(activity));

        tap(activity, "pref_key_recording_quality");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 of the quality dialog is quality 1, High. Choosing it closes the dialog and
        // updates the summary.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        Host.idle(10);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, SoundRecorderSettings.getRecordingQuality(activity));
        assertEquals("High(192 kbps)", pref(activity, "pref_key_recording_quality").getSummary());

        // a headset disables the earpiece, and its removal enables it again
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.idle(10);
        assertFalse(pref(activity, "pref_key_enable_earpiece").isEnabled());
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle(10);
        assertTrue(pref(activity, "pref_key_enable_earpiece").isEnabled());
    }

    /**
     * Wraps the binder call so it can be used inside a waitFor lambda, which cannot throw the
     * checked RemoteException.
     */
    private int state() {
        try {
            return mBinder.getState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sceneListWithItsFeatureAndDisabledWhileRecording() throws Exception {
        // With both properties on, the scene row appears with three entries, and the default
        // recording param becomes the music preset.
        System.setProperty("feature.support_record_param", "true");
        System.setProperty("feature.support_interview_record_param", "true");
        startRecording("audio/mpeg", true);
        assertEquals(1, mBinder.getState());
        assertEquals("record_preset=music", SoundRecorderSettings.getDefaultRecordingParam(Host.APP));

        SoundRecorderSettings activity = settings();
        Host.idle(10);
        ListPreference scene = (ListPreference) pref(activity, "pref_key_extra_param");
        assertNotNull(scene);
        assertEquals(3, scene.getEntries().length);
        assertEquals("Music", scene.getSummary());
        // While recording, the scene, quality and silent-mode rows are locked, but the earpiece
        // row stays usable.
        assertFalse(scene.isEnabled());
        assertFalse(pref(activity, "pref_key_recording_quality").isEnabled());
        assertFalse(pref(activity, "pref_key_enable_recording_silent_mode").isEnabled());
        assertTrue(pref(activity, "pref_key_enable_earpiece").isEnabled());

        // Unplugging (state 0) unlocks the scene row even though recording continues. Plugging
        // back in locks it again, together with the earpiece row.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle(10);
        assertTrue(scene.isEnabled());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.idle(10);
        assertFalse(scene.isEnabled());
        assertFalse(pref(activity, "pref_key_enable_earpiece").isEnabled());
    }

    @Test
    public void settingsAreBackedUpAndRestored() {
        SoundRecorderBackupService backup = Robolectric.buildService(SoundRecorderBackupService.class).create().get();
        SoundRecorderSettings.setEarpieceModeEnabled(Host.APP, true);
        SoundRecorderSettings.setLedEnabled(Host.APP, true);
        SoundRecorderSettings.setRecordingSilentModeEnabled(Host.APP, false);
        SoundRecorderSettings.setRenameAfterRecordingFinished(Host.APP, false);
        SoundRecorderSettings.setDefaultRecordingSceneValue(Host.APP, "3");
        // Takes a snapshot of the five settings set just above.
        DataPackage saved = backup.backup();

        SoundRecorderSettings.setEarpieceModeEnabled(Host.APP, false);
        SoundRecorderSettings.setLedEnabled(Host.APP, false);
        SoundRecorderSettings.setRecordingSilentModeEnabled(Host.APP, true);
        SoundRecorderSettings.setRenameAfterRecordingFinished(Host.APP, true);
        SoundRecorderSettings.setDefaultRecordingSceneValue(Host.APP, "1");
        // Restoring must overwrite the changed values with the snapshot.
        backup.restore(saved);
        assertTrue(SoundRecorderSettings.isEarpieceMode(Host.APP));
        assertTrue(SoundRecorderSettings.isLedEnable(Host.APP));
        assertFalse(SoundRecorderSettings.isRecordingSilentModeEnable(Host.APP));
        assertFalse(SoundRecorderSettings.needToShowRenameDialog(Host.APP));
        assertEquals("3", SoundRecorderSettings.getDefaultRecordingSceneValue(Host.APP));

        // Keys that are present but have empty values are skipped, so earpiece and scene keep the
        // values restored before.
        DataPackage empty = new DataPackage(1);
        empty.addKeyValue("enable_earpiece", "");
        empty.addKeyValue("key_recording_scene", "");
        backup.restore(empty);
        assertTrue(SoundRecorderSettings.isEarpieceMode(Host.APP));
        assertEquals("3", SoundRecorderSettings.getDefaultRecordingSceneValue(Host.APP));
    }

    @Test
    public void usageStatisticsCountTheRecordFiles() throws Exception {
        ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "a.mp3", 1000000L);
        // Extension case is ignored, so b.AMR counts. Files in the call and FM folders are counted
        // together with those in the root.
        ListTest.mp3(RecorderConstants.PATH_RECORD_CALL, "b.AMR", 1000000L);
        File big = ListTest.mp3(RecorderConstants.PATH_RECORD_FM, "c.3gpp", 1000000L);
        // Appending 1000 bytes makes c.3gpp the largest file, at 6260 + 1000 = 7260 bytes.
        try (FileOutputStream out = new FileOutputStream(big, true)) {
            out.write(new byte[1000]);
        }
        // A .txt file and a folder named like an mp3 are both left out of the count.
        ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "notes.txt", 1000000L);
        new File(RecorderConstants.PATH_RECORD_ROOT, "folder.mp3").mkdirs();

        // The receiver only starts AnalyticsService, and the test then runs that service by hand.
        Host.APP.sendBroadcast(new Intent(Host.APP, AnalyticsReceiver.class));
        Host.idle(10);
        Intent start = shadowOf(Host.APP).getNextStartedService();
        assertEquals(AnalyticsService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(AnalyticsService.class, start).create().startCommand(0, 1);
        // The event may be logged after startCommand returns, so the log is polled.
        Host.waitFor(() -> ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.startsWith("SoundRecorder")));
        String event = ShadowLog.getLogsForTag("Analytics").stream()
                .filter(log -> log.msg.startsWith("SoundRecorder")).findFirst().get().msg;
        assertTrue(event, event.contains("count=3"));
        // Three files of 6260 bytes plus the 1000 appended bytes give 19780.
        assertTrue(event, event.contains("all_size_in_bytes=" + (3 * 6260 + 1000)));
        assertTrue(event, event.contains("max_size_in_bytes=7260"));
    }
}
