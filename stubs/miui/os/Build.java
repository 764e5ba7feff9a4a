/* Stand-in for the phone maker's miui.os.Build: a domestic build unless the system property says otherwise. */
package miui.os;

public class Build {
    public static final boolean IS_INTERNATIONAL_BUILD = Boolean.getBoolean("miui.international");
}
