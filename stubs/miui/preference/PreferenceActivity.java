/* Stand-in for the phone maker's PreferenceActivity: the framework's. */
package miui.preference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
