/*
 * Keeps the sound recorder's options in one shared preference file read in multi-process mode,
 * through static getters and setters that other components call, and shows them on a settings
 * screen. onCreate loads the XML preferences. It adds a recording-scene list when FeatureParser
 * reports record parameters, and a quality dialog when the stored flag allows it. It then
 * registers a headset receiver and starts and binds RecorderService. Once bound, and on each
 * resume, the scene, silent-mode and quality items are disabled while a recording runs. Headset
 * events toggle the earpiece and scene items, and onDestroy unbinds and unregisters.
 */
package com.android.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import miui.preference.PreferenceActivity;
import miui.util.FeatureParser;

public class SoundRecorderSettings extends PreferenceActivity implements OnPreferenceChangeListener {
    /**
     * Null until onServiceConnected and again after unbindService; updatePreference does nothing
     * while it is null.
     */
    private IRecorderService mService;
    private HeadsetPlugReceiver mHeadsetPlugReceiver;
    /**
     * These match the platform's "state" extra on ACTION_HEADSET_PLUG: 0 for unplugged, 1 for
     * plugged.
     */
    private final int HEADSET_PLUG_OUT = 0;
    private final int HEADSET_PLUG_IN = 1;

    /**
     * Handles both actions that registerHeadsetReceiver adds to its filter, changing only the
     * enabled state of items on this screen.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean recordParamsSupported = isRecordParamsSupported();
            // The becoming-noisy broadcast has no state extra, so it is handled like an unplug:
            // the earpiece item and, where supported, the scene item are enabled again.
            if (TextUtils.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY, intent.getAction())) {
                if (recordParamsSupported) {
                    enablePreference("pref_key_extra_param", true);
                }
                enablePreference("pref_key_enable_earpiece", true);
            } else {
                // A missing extra gives -1, which reaches the default branch and is only logged.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                case HEADSET_PLUG_OUT:
                    if (recordParamsSupported) {
                        enablePreference("pref_key_extra_param", true);
                    }
                    enablePreference("pref_key_enable_earpiece", true);
                    break;
                case HEADSET_PLUG_IN:
                    // With a headset plugged in, the earpiece toggle is disabled; the scene item
                    // is disabled too only on devices that support record parameters.
                    enablePreference("pref_key_enable_earpiece", false);
                    if (!recordParamsSupported) {
                        break;
                    }
                    enablePreference("pref_key_extra_param", false);
                    // the scene choice is disabled now, so close its dialog if it is showing
                    dismissRecordSceneChooseDialog();
                    break;
                default:
                    Log.d("SoundRecorder:SoundRecorderSettings", "Error state : " + state);
                    break;
                }
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IRecorderService.Stub.asInterface(service);
            // Runs as soon as the binder arrives, because the first onResume usually finds
            // mService still null and skips the update.
            updatePreference();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isRecordingSilentModeEnable(Context context) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).getBoolean(
                        "pref_key_enable_recording_silent_mode", true);
    }

    public static boolean setRecordingSilentModeEnabled(Context context,
            boolean enable) {
        // commit writes synchronously and returns whether the write reached storage; the other
        // boolean setters return it the same way.
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("pref_key_enable_recording_silent_mode",
                        enable).commit();
    }

    /**
     * Defaults to false, so earpiece mode is off until the user or a caller turns it on.
     */
    public static boolean isEarpieceMode(Context context) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).getBoolean(
                        "pref_key_enable_earpiece", false);
    }

    public static boolean setEarpieceModeEnabled(Context context, boolean enable) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("pref_key_enable_earpiece", enable)
                .commit();
    }

    /**
     * Defaults to false when the key was never stored.
     */
    public static boolean isLedEnable(Context context) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).getBoolean(
                        "pref_key_enable_led_indicator", false);
    }

    public static boolean setLedEnabled(Context context, boolean enable) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("pref_key_enable_led_indicator",
                        enable).commit();
    }

    public static void setRenameAfterRecordingFinished(Context context,
            boolean enabled) {
        context.getSharedPreferences("com.android.soundrecorder_preferences",
                Context.MODE_MULTI_PROCESS).edit().putBoolean(
                "pref_key_tip_rename_stop_recording", enabled)
                .commit();
    }

    /**
     * Defaults to true, so the rename prompt shows until setRenameAfterRecordingFinished stores
     * false.
     */
    public static boolean needToShowRenameDialog(Context context) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).getBoolean(
                        "pref_key_tip_rename_stop_recording", true);
    }

    /**
     * A stored flag, not a device feature check; it defaults to true and decides whether onCreate
     * adds the quality item and onResume removes it.
     */
    private static boolean isRecordingQualitySupported(Context context) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).getBoolean(
                        "pref_key_enable_recording_quality",
                        true);
    }

    public static void enableRecordingQualityPreference(Context context,
            boolean enable) {
        context.getSharedPreferences("com.android.soundrecorder_preferences",
                Context.MODE_MULTI_PROCESS).edit().putBoolean(
                "pref_key_enable_recording_quality", enable)
                .commit();
    }

    /**
     * Device feature flag from FeatureParser, false when the feature is not listed.
     */
    public static boolean isRecordParamsSupported() {
        return FeatureParser.getBoolean("support_record_param", false);
    }

    /**
     * Returns "audio/mpeg" whatever context is passed.
     */
    public static String getDefaultRecordType(Context context) {
        return "audio/mpeg";
    }

    public static String getDefaultRecordingSceneValue(Context context) {
        // The fallback "1" matches the default value given to the scene list in onCreate.
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).getString(
                        "pref_key_extra_param", "1");
    }

    public static boolean setDefaultRecordingSceneValue(Context context,
            String value) {
        return context
                .getSharedPreferences("com.android.soundrecorder_preferences",
                        Context.MODE_MULTI_PROCESS).edit()
                .putString("pref_key_extra_param", value).commit();
    }

    /**
     * Maps the stored scene to a parameter string: "1" gives music, "2" voice and "3" interview.
     * For example, a stored "2" returns "record_preset=voice". It returns null when the device
     * lacks record-parameter support or the stored value is none of these three.
     */
    public static String getDefaultRecordingParam(Context context) {
        String result = null;

        if (!isRecordParamsSupported()) {
            return result;
        }

        String defaultScene = getDefaultRecordingSceneValue(context);
        if ("1".equals(defaultScene)) {
            result = "record_preset=music";
        } else if ("2".equals(defaultScene)) {
            result = "record_preset=voice";
        } else if ("3".equals(defaultScene)) {
            result = "record_preset=interview";
        }
        return result;
    }

    private static boolean isInterviewRecordParamSupported() {
        return FeatureParser.getBoolean("support_interview_record_param", false);
    }

    public static int getRecordingQuality(Context context) {
        // Kept as a string because list-style preferences store their entry values as strings; the
        // default is "2".
        String value = context.getSharedPreferences(
                "com.android.soundrecorder_preferences",
                Context.MODE_MULTI_PROCESS).getString(
                "pref_key_recording_quality", String.valueOf(2));

        // A stored value that is not a number makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(value);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.soundrecorder_preferences);

        PreferenceScreen root = getPreferenceScreen();

        Preference enableEarpiecePre = root
                .findPreference("pref_key_enable_earpiece");
        enableEarpiecePre.setOnPreferenceChangeListener(this);

        if (isRecordParamsSupported()) {

            // Built in code rather than XML, so the item exists only on supporting devices. The
            // entry names depend on interview support, while the entry values always come from the
            // same array.
            ListPreference recordingScenePre = new ListPreference(this);
            recordingScenePre.setKey("pref_key_extra_param");
            recordingScenePre.setTitle(R.string.recording_scene);
            if (isInterviewRecordParamSupported()) {
                recordingScenePre.setEntries(R.array.music_voice_interview_recording_scence_name_list);
            } else {
                recordingScenePre.setEntries(R.array.music_voice_recording_scence_name_list);
            }
            recordingScenePre.setEntryValues(R.array.recording_scence_value_list);
            recordingScenePre.setDialogTitle(R.string.recording_scene_dialog_title);
            recordingScenePre.setOnPreferenceChangeListener(this);
            recordingScenePre.setDefaultValue("1");
            // The summary shows the stored value, not the default, so it matches what
            // getDefaultRecordingParam will use.
            String defaultRecordScene = getDefaultRecordingSceneValue(this);
            // The index of the stored value picks the matching display name for the summary.
            int index = recordingScenePre.findIndexOfValue(defaultRecordScene);
            recordingScenePre.setSummary(recordingScenePre.getEntries()[index]);
            root.addItemFromInflater(recordingScenePre);

        }

        // Registered once here and released in onDestroy; the null check inside
        // registerHeadsetReceiver prevents a second registration.
        registerHeadsetReceiver();

        if (isRecordingQualitySupported(this)) {
            addRecordQualityPreference(root);
        }

        // The private no-argument overload, which both starts and binds RecorderService.
        bindService();
    }

    /**
     * Adds a dialog preference whose summary joins the chosen entry and its entry summary through
     * getQualitySummary.
     */
    private void addRecordQualityPreference(PreferenceScreen root) {
        DoubleLineDialogPreference recordingQualityPre = new DoubleLineDialogPreference(
                this);
        recordingQualityPre.setTitle(R.string.recording_quality_setting);
        recordingQualityPre
                .setKey("pref_key_recording_quality");
        recordingQualityPre.setEntries(R.array.recording_quality_entry);
        recordingQualityPre.setEntryValues(R.array.recording_quality_value);
        recordingQualityPre.setEntrySummaries(R.array.recording_quality_summary);
        recordingQualityPre.setDialogTitle(R.string.recording_quality_setting);
        recordingQualityPre.setOnPreferenceChangeListener(this);
        recordingQualityPre.setDefaultValue(String.valueOf(2));
        // Uses the stored quality, so with the default "2" the summary is the entry at the index
        // of "2" followed by its summary in parentheses.
        recordingQualityPre.setSummary(getQualitySummary(recordingQualityPre,
                String.valueOf(getRecordingQuality(this))));
        root.addItemFromInflater(recordingQualityPre);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding before the receiver, the reverse of the order used in onCreate.
        unbindService();
        unregisterHeadsetReceiver();
    }

    /**
     * Returning true lets the framework store newValue; any key not handled here returns false,
     * and that change is rejected.
     */
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if ("pref_key_extra_param".equals(pref
                .getKey())) {
            ListPreference recordScenePre = (ListPreference) pref;
            int index = recordScenePre.findIndexOfValue((String) newValue);
            // The summary is set from newValue because the stored value has not been updated yet
            // when this listener runs.
            recordScenePre.setSummary(recordScenePre.getEntries()[index]);
            return true;
        } else if ("pref_key_enable_earpiece".equals(pref
                .getKey())) {
            // Stops any playback through RecorderService as the earpiece setting changes.
            RecorderService.stopPlayBack(this, true);
            return true;
        } else if ("pref_key_recording_quality".equals(pref
                .getKey())) {
            DoubleLineDialogPreference qualityPre = (DoubleLineDialogPreference) pref;
            qualityPre.setSummary(getQualitySummary(qualityPre, newValue
                    .toString()));
            return true;
        }
        return false;
    }

    /**
     * Looks up the index of value in the entry values and reads the entry and the entry summary at
     * that same index, giving "entry(summary)".
     */
    private String getQualitySummary(DoubleLineDialogPreference qualityPre,
            String value) {
        int qualityIndex = qualityPre.findIndexOfValue(value);
        return qualityPre.getEntries()[qualityIndex].toString()
                + "("
                + qualityPre.getEntrySummaries()[qualityIndex].toString()
                + ")";
    }

    protected void onResume() {
        super.onResume();
        // On the first resume mService is usually null, so onServiceConnected performs the update
        // instead.
        updatePreference();

        // The flag can be turned off through enableRecordingQualityPreference after onCreate has
        // added the item, so the item is removed here.
        if (!isRecordingQualitySupported(this)) {
            removeRecordQualityPreference();
        }
    }

    /**
     * Does nothing when the item was never added.
     */
    private void removeRecordQualityPreference() {
        PreferenceScreen root = getPreferenceScreen();
        Preference qualityPre = root
                .findPreference("pref_key_recording_quality");
        if (qualityPre != null) {
            root.removePreference(qualityPre);
        }
    }

    private void updatePreference() {
        if (mService != null) {
            // If the remote call throws, isRecording stays false and every item stays enabled.
            boolean isRecording = false;
            try {
                isRecording = mService.isRecording();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            //only when sound recorder is idle status, we can change scene value
            enablePreference("pref_key_extra_param",
                    !isRecording);

            enablePreference(
                    "pref_key_enable_recording_silent_mode",
                    !isRecording);

            enablePreference("pref_key_recording_quality",
                    !isRecording);
        }
    }

    private void enablePreference(String key, boolean enable) {
        // Keys with no item on the screen are ignored, for example the scene item on devices
        // without record parameters.
        Preference pre = getPreferenceScreen().findPreference(key);
        if (pre != null) {
            pre.setEnabled(enable);
        }
    }

    private void bindService() {
        Intent intent = new Intent(this, RecorderService.class);
        // Starting the service as well as binding it keeps it running after this screen unbinds,
        // until it is stopped.
        startService(intent);
        boolean isBound = bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        if (!isBound) {
            Log.e("SoundRecorder:SoundRecorderSettings",
                    "Could not bind service: " + intent);
        }
    }

    private void unbindService() {
        // also when the connection callback has not come yet
        unbindService(mServiceConnection);
        // Cleared so that any later updatePreference call becomes a no-op.
        mService = null;
    }

    private void registerHeadsetReceiver() {
        if (mHeadsetPlugReceiver == null) {
            mHeadsetPlugReceiver = new HeadsetPlugReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter
                    .addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mHeadsetPlugReceiver, intentFilter);
        }
    }

    private void unregisterHeadsetReceiver() {
        // The null reset lets a later registerHeadsetReceiver call register a fresh receiver.
        if (mHeadsetPlugReceiver != null) {
            unregisterReceiver(mHeadsetPlugReceiver);
            mHeadsetPlugReceiver = null;
        }
    }

    /**
     * Called after a headset plug-in disables the scene item; getDialog returns null when the
     * choice dialog is not showing, so nothing is dismissed then.
     */
    private void dismissRecordSceneChooseDialog() {
        Preference pref = getPreferenceScreen().findPreference(
                "pref_key_extra_param");
        if (pref == null) {
            return;
        }

        ListPreference scenePref = (ListPreference) pref;
        if (scenePref.getDialog() != null) {
            scenePref.getDialog().dismiss();
        }
    }
}
