/*
 * Stand-in for the maker's cloud sync base: an AbstractThreadedSyncAdapter that fills the account,
 * its extended auth token (of the given token type) and the sync result, then runs
 * onPerformMiCloudSync; a CloudServerException counts as an auth or I/O error.
 */
package com.xiaomi.micloudsdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;

public abstract class SyncAdapterBase extends AbstractThreadedSyncAdapter {
    protected Context mContext;
    protected ContentResolver mResolver;
    protected Account mAccount;
    protected ExtendedAuthToken mExtToken;
    protected SyncResult mSyncResult;
    private final String mAuthTokenType;

    public SyncAdapterBase(Context context, boolean autoInitialize, String authTokenType) {
        super(context, autoInitialize);
        mContext = context;
        mResolver = context.getContentResolver();
        mAuthTokenType = authTokenType;
    }

    protected abstract void onPerformMiCloudSync(Bundle extras) throws CloudServerException;

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        mAccount = account;
        mSyncResult = syncResult;
        String token = AccountManager.get(mContext).peekAuthToken(account, mAuthTokenType);
        mExtToken = ExtendedAuthToken.parse(token);
        if (mExtToken == null) {
            syncResult.stats.numAuthExceptions++;
            return;
        }
        try {
            onPerformMiCloudSync(extras);
        } catch (CloudServerException e) {
            Log.e("SyncAdapterBase", "cloud server error", e);
            if (e.statusCode == 401) {
                syncResult.stats.numAuthExceptions++;
            } else {
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
