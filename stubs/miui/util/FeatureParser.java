/* Stand-in for the phone maker's device feature flags: the system property "feature.<name>", else the caller's default. */
package miui.util;

public class FeatureParser {
    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = System.getProperty("feature." + name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
