/* Stand-in for the phone maker's framework resources: its dark no-title theme is the framework's. */
package miui;

public final class R {
    public static final class style {
        public static final int Theme_Dark_NoTitle = android.R.style.Theme_Material_NoActionBar;
    }
}
