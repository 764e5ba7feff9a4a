/* Stand-in for the phone maker's SDK application: creates its delegate and forwards onCreate and onTerminate. */
package miui.external;

public abstract class Application extends android.app.Application {
    private ApplicationDelegate mDelegate;

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    public void onCreate() {
        super.onCreate();
        mDelegate = onCreateApplicationDelegate();
        mDelegate.attach(this);
        mDelegate.onCreate();
    }

    @Override
    public void onTerminate() {
        if (mDelegate != null) {
            mDelegate.onTerminate();
        }
        super.onTerminate();
    }
}
