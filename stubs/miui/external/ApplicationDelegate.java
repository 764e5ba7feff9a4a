/* Stand-in for the phone maker's SDK application delegate: a ContextWrapper on the application. */
package miui.external;

import android.content.ContextWrapper;

public class ApplicationDelegate extends ContextWrapper {
    public ApplicationDelegate() {
        super(null);
    }

    void attach(android.app.Application application) {
        attachBaseContext(application);
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }
}
