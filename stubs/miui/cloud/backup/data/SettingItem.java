/* Stand-in for the maker's settings backup SDK: one backed-up setting. */
package miui.cloud.backup.data;

public abstract class SettingItem<T> {
    private final T mValue;

    protected SettingItem(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }
}
