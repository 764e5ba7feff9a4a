/* Stand-in for the maker's cloud helper: 1 while a sync of the account runs, else 0. */
package miui.cloud.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import miui.accounts.ExtraAccountManager;

public class SyncStatusHelper {
    public static int getSyncStatus(Context context) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        return account != null && ContentResolver.isSyncActive(account, "records") ? 1 : 0;
    }
}
