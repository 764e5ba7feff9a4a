/* Stand-in for the phone maker's lock settings: privacy mode is off unless the setting "privacy_mode_enabled" is 1. */
package android.security;

import android.content.Context;
import android.provider.Settings;

public class ChooseLockSettingsHelper {
    private final Context mContext;

    public ChooseLockSettingsHelper(Context context) {
        mContext = context;
    }

    public boolean isPrivacyModeEnabled() {
        return Settings.Secure.getInt(mContext.getContentResolver(), "privacy_mode_enabled", 0) == 1;
    }
}
