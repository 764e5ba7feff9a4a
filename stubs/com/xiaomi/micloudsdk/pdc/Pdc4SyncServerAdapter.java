/* Stand-in for the maker's cloud SDK: the record server of the signed-in account. */
package com.xiaomi.micloudsdk.pdc;

import android.accounts.Account;
import android.app.ActivityThread;

import com.xiaomi.opensdk.pdc.SyncServerAdapter;

import miui.accounts.ExtraAccountManager;

public class Pdc4SyncServerAdapter implements SyncServerAdapter {
    public Pdc4SyncServerAdapter(String appName, String namespace) {
    }

    @Override
    public String getAccountName() {
        Account account = ExtraAccountManager.getXiaomiAccount(ActivityThread.currentApplication());
        return account == null ? null : account.name;
    }
}
