/* Stand-in for the maker's cloud helper: whether sync of an authority is off for the account, and a dialog to turn it on. */
package miui.cloud.util;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;

import miui.accounts.ExtraAccountManager;

public class SyncAlertHelper {
    public static boolean isNeedAlert(Context context, String authority) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        return account == null || !ContentResolver.getSyncAutomatically(account, authority);
    }

    public static void startSyncAlertDialog(final Activity activity, final String authority) {
        final Account account = ExtraAccountManager.getXiaomiAccount(activity);
        if (account == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(authority)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentResolver.setSyncAutomatically(account, authority, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
