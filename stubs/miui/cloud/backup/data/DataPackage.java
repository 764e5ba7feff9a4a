/* Stand-in for the maker's settings backup SDK: the settings of one backup, by key. */
package miui.cloud.backup.data;

import java.util.HashMap;
import java.util.Map;

public class DataPackage {
    private final int mVersion;
    private final Map<String, SettingItem> mItems = new HashMap<>();

    public DataPackage(int version) {
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    public void addKeyValue(String key, String value) {
        mItems.put(key, new KeyStringSettingItem(value));
    }

    public SettingItem get(String key) {
        return mItems.get(key);
    }
}
