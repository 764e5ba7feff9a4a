/* Stand-in for the maker's settings backup SDK: one backed-up setting. */
package miui.cloud.backup.data;

public abstract class SettingItem<T> {
    private final String mKey;
    private final T mValue;

    protected SettingItem(String key, T value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public T getValue() {
        return mValue;
    }
}
