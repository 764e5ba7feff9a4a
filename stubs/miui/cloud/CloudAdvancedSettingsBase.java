/*
 * Stand-in for the maker's cloud settings screen: the app's preference screen, whose main sync
 * switch reads and sets the account's automatic sync of the app's provider.
 */
package miui.cloud;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import miui.accounts.ExtraAccountManager;
import miui.preference.PreferenceActivity;

public abstract class CloudAdvancedSettingsBase extends PreferenceActivity {
    protected abstract boolean canSync(boolean mobileSyncOff, String account);

    protected abstract String getMainSyncPreferenceKey();

    protected abstract int getPreferencesResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesResourceId());
        final Account account = ExtraAccountManager.getXiaomiAccount(this);
        final String authority;
        try {
            authority = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers[0].authority;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        TwoStatePreference main = (TwoStatePreference) findPreference(getMainSyncPreferenceKey());
        main.setEnabled(account != null);
        main.setChecked(account != null && ContentResolver.getSyncAutomatically(account, authority));
        main.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (Boolean) newValue;
                if (on && !canSync(false, account.name)) {
                    return false;
                }
                ContentResolver.setSyncAutomatically(account, authority, on);
                return true;
            }
        });
    }
}
