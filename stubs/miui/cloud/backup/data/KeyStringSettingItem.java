/* Stand-in for the maker's settings backup SDK: a setting kept as a string. */
package miui.cloud.backup.data;

public class KeyStringSettingItem extends SettingItem<String> {
    public KeyStringSettingItem(String value) {
        super(value);
    }
}
