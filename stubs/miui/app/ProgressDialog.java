/* Stand-in for the phone maker's ProgressDialog: the framework's. */
package miui.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
