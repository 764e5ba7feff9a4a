/*
 * Supplies the recorder-specific parts of the file transfers that MiCloudRequestor runs: endpoint
 * URLs, request parameters encoded with the token's security value, request bodies, and reshaping
 * of server replies. Upload takes two steps. First a request whose reply carries the storage
 * details and an upload id, then a commit that sends that id back as upload_id. Download needs
 * only one request, for the file's storage details.
 */
package com.android.soundrecorder;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import cn.kuaipan.android.exception.KscException;
import cn.kuaipan.android.kss.upload.KssUploadInfo;
import cn.kuaipan.android.kss.upload.UploadFileInfo;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.kuaipan.MiCloudRequestor;
import com.xiaomi.opensdk.file.sdk.FileUploadRequestResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordSyncRequestor extends MiCloudRequestor<RecordSyncItem> {
    private static final String TAG = "SoundRecorder:MiCloudRequestor";

    public RecordSyncRequestor(Context context, Account account, ExtendedAuthToken extToken) {
        super(context, account, extToken);
    }

    /**
     * With code 0 and data, returns the data's kss object with requestId set to upload_id. When
     * the data has no kss, it returns the data itself marked with stat FILE_EXISTED. Any other
     * reply comes back as received. A null requestId leaves no requestId key, since org.json's put
     * removes the mapping for a null value.
     */
    @Override
    protected JSONObject handleRequestUploadResultJson(JSONObject json, RecordSyncItem item)
            throws JSONException {
        String requestId = null;
        if (json.getInt("code") == 0 && json.has("data")) {
            json = json.getJSONObject("data");
            if (json.has("kss")) {
                String uploadId = null;
                if (json.has("upload_id")) {
                    uploadId = json.getString("upload_id");
                }
                requestId = uploadId;
                json = json.getJSONObject("kss");
            } else {
                json.put("stat", "FILE_EXISTED");
                requestId = null;
            }
        }
        json.put("requestId", requestId);
        return json;
    }

    @Override
    protected JSONObject handleRequestDownloadResultJson(JSONObject json, RecordSyncItem item)
            throws JSONException {
        // Unwraps data.kss when present, else data, else returns the reply unchanged.
        if (json.has("data")) {
            JSONObject tempJson = json.getJSONObject("data");
            if (tempJson.has("kss")) {
                json = tempJson.getJSONObject("kss");
            } else {
                json = tempJson;
            }
        }
        return json;
    }

    @Override
    protected JSONObject handleCommitUploadResult(JSONObject json, RecordSyncItem item)
            throws JSONException {
        // Only code 0 yields stat OK; any other reply becomes an empty object.
        JSONObject response = new JSONObject();
        if (json.has("code") && json.getInt("code") == 0) {
            response.put("stat", "OK");
        }
        return response;
    }

    @Override
    protected String getCommitUploadPostString(RecordSyncItem item, KssUploadInfo info)
            throws JSONException {
        // The commit string is parsed as JSON and nested under a kss key; a malformed string
        // throws JSONException.
        JSONObject kssResponse = new JSONObject(info.getCommitString());
        JSONObject response = new JSONObject();
        response.put("kss", kssResponse);
        return response.toString();
    }

    @Override
    protected String getRequestUploadPostString(RecordSyncItem item, UploadFileInfo info)
            throws JSONException {
        // The same wrapping as the commit body, applied to the upload info's kss string.
        JSONObject kssResponse = new JSONObject(info.getKssString());
        JSONObject response = new JSONObject();
        response.put("kss", kssResponse);
        return response.toString();
    }

    @Override
    protected String getRequestUploadURL(RecordSyncItem item) {
        return SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/file",
                mAccount.name);
    }

    @Override
    protected String getRequestDownloadURL(RecordSyncItem item) {
        return SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/file/%s/storage",
                mAccount.name, item.syncedFileInfo.fileId);
    }

    @Override
    protected String getCommitUploadURL(RecordSyncItem item, KssUploadInfo info) {
        return SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/file/storage",
                mAccount.name);
    }

    /**
     * Each value is encoded with mExtToken.security. If encoding throws, the error is logged and
     * the map is returned holding only the entries added before the failure, possibly none.
     */
    @Override
    protected HashMap<String, String> getRequestUploadParams(RecordSyncItem item,
            UploadFileInfo info) throws KscException, InterruptedException {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            params.put("parent_id", SyncUtils.encodeData(mExtToken.security, "0"));
            params.put("name", SyncUtils.encodeData(mExtToken.security,
                    SyncUtils.generateSyncFileName(item.syncedFileInfo)));
            params.put("sha1", SyncUtils.encodeData(mExtToken.security, info.getSha1()));
        } catch (Exception e) {
            Log.e(TAG, "Exception when getRequestUploadParams", e);
        }
        return params;
    }

    @Override
    protected HashMap<String, String> getRequestDownloadParams(RecordSyncItem item) throws KscException, InterruptedException {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            params.put("parent_id", SyncUtils.encodeData(mExtToken.security, "0"));
            params.put("ns", SyncUtils.encodeData(mExtToken.security, "recorder"));
            params.put("fileId", SyncUtils.encodeData(mExtToken.security, item.syncedFileInfo.fileId));
            params.put("retry", SyncUtils.encodeData(mExtToken.security, String.valueOf(0)));
        } catch (Exception e) {
            Log.e(TAG, "getRequestDownParams ", e);
        }
        return params;
    }

    @Override
    protected HashMap<String, String> getCommitUploadParams(RecordSyncItem item, KssUploadInfo info)
            throws KscException, InterruptedException {
        HashMap<String, String> params = new HashMap<String, String>();
        // The id sent as upload_id is the requestId of the upload request result, read by casting
        // that result to FileUploadRequestResult.
        String requestId = ((FileUploadRequestResult) info.getRequestResult()).requestId;
        try {
            params.put("upload_id", SyncUtils.encodeData(mExtToken.security, requestId));
        } catch (Exception e) {
            Log.e(TAG, "getCommitUploadParams ", e);
        }
        return params;
    }
}
