/* Stand-in for the phone maker's status bar listener. */
package miui.app;

public interface OnStatusBarChangeListener {
    void onStatusBarHeightChange(int height);
}
