/* Stand-in for the phone maker's activity: the framework's, with a status bar height listener told once at start. */
package miui.app;

public class Activity extends android.app.Activity {
    public void setOnStatusBarChangeListener(OnStatusBarChangeListener listener) {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        listener.onStatusBarHeightChange(id > 0 ? getResources().getDimensionPixelSize(id) : 0);
    }
}
