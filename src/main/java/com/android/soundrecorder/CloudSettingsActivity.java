/*
 * Cloud sync settings screen built on CloudAdvancedSettingsBase, which supplies its preference XML
 * and main sync key and lets sync proceed for any account. Its Wi‑Fi-only switch lives in the
 * default shared preferences and is read statically by isSyncOnlyInWifi. Turning that switch on
 * while off Wi‑Fi cancels the running "records" sync at once.
 */
package com.android.soundrecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import miui.cloud.CloudAdvancedSettingsBase;

public class CloudSettingsActivity extends CloudAdvancedSettingsBase {
    /**
     * Defaults to true, so the Wi‑Fi-only rule applies until the user turns the switch off.
     */
    public static boolean isSyncOnlyInWifi(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("sync_only_in_wifi", true);
    }

    protected boolean canSync(boolean mobileSyncOff, String account) {
        return true;
    }

    protected String getMainSyncPreferenceKey() {
        return "pref_key_sync_record";
    }

    protected int getPreferencesResourceId() {
        return R.xml.cloud_settings;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findPreference("sync_only_in_wifi").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue arrives as a boxed Boolean; switching the option off takes no immediate
                // action.
                if (newValue.equals(true)) {
                    NetworkInfo info = ((ConnectivityManager) CloudSettingsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // Not on Wi-Fi: stop any running sync
                    if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
                        ContentResolver.cancelSync(SyncUtils.getXiaomiAccount(CloudSettingsActivity.this), "records");
                    }
                }
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }
}
