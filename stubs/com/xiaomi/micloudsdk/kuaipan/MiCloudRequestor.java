/* Stand-in for the maker's cloud SDK: the steps of a file transfer, which the app's requestor fills in. */
package com.xiaomi.micloudsdk.kuaipan;

import android.accounts.Account;
import android.content.Context;

import cn.kuaipan.android.exception.KscException;
import cn.kuaipan.android.kss.KssMaster.IRemote;
import cn.kuaipan.android.kss.upload.KssUploadInfo;
import cn.kuaipan.android.kss.upload.UploadFileInfo;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MiCloudRequestor<T extends IRemote> {
    protected final Context mContext;
    protected final Account mAccount;
    protected final ExtendedAuthToken mExtToken;

    public MiCloudRequestor(Context context, Account account, ExtendedAuthToken extToken) {
        mContext = context;
        mAccount = account;
        mExtToken = extToken;
    }

    protected abstract JSONObject handleRequestUploadResultJson(JSONObject json, T item) throws JSONException;

    protected abstract JSONObject handleRequestDownloadResultJson(JSONObject json, T item) throws JSONException;

    protected abstract JSONObject handleCommitUploadResult(JSONObject json, T item) throws JSONException;

    protected abstract String getCommitUploadPostString(T item, KssUploadInfo info) throws JSONException;

    protected abstract String getRequestUploadPostString(T item, UploadFileInfo info) throws JSONException;

    protected abstract String getRequestUploadURL(T item);

    protected abstract String getRequestDownloadURL(T item);

    protected abstract String getCommitUploadURL(T item, KssUploadInfo info);

    protected abstract HashMap<String, String> getRequestUploadParams(T item, UploadFileInfo info)
            throws KscException, InterruptedException;

    protected abstract HashMap<String, String> getRequestDownloadParams(T item)
            throws KscException, InterruptedException;

    protected abstract HashMap<String, String> getCommitUploadParams(T item, KssUploadInfo info)
            throws KscException, InterruptedException;
}
