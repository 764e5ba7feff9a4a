/*
 * Static calls to the recorder namespace of the cloud file service, each made for a given account
 * and set of auth tokens. Listing, deleting, renaming and quota lookups build a parameter list and
 * format the endpoint with the account name. They hand both to the SyncUtils GET or POST helpers
 * and read the JSON reply. File content goes through MiCloudFileMaster: RecordSyncItem identifies
 * the file and RecordSyncRequestor supplies the endpoints and bodies. No state is kept between
 * calls.
 */
package com.android.soundrecorder;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import cn.kuaipan.android.exception.KscException;
import cn.kuaipan.android.http.IKscTransferListener;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.kuaipan.MiCloudFileMaster;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSyncMaster {
    private static final String TAG = "SoundRecorder:RecordSyncMaster";

    public static void download(Context context, Account account, ExtendedAuthToken tokens,
            RecordFileInfo remote, File local, IKscTransferListener listener) throws KscException,
            InterruptedException, CloudServerException {
        // The remote info is wrapped so the file master can identify the file by its sha1. A new
        // requestor carries the account and tokens for this single call.
        RecordSyncItem syncedItem = new RecordSyncItem(remote);
        MiCloudFileMaster miCloudFileMaster = new MiCloudFileMaster(context, 
                new RecordSyncRequestor(context, account, tokens));
        miCloudFileMaster.download(syncedItem, local, listener, true);
    }

    /**
     * Pages through the remote listing 50 entries at a time, sending the stored sync token and
     * replacing it with the token each page returns, so mToken ends with the newest one. With 120
     * files, requests go out at offsets 0, 50 and 100; the last page holds 20, fewer than 50, so
     * the loop ends. mFileList stays null when nothing is listed, including when the server
     * reports the data unchanged.
     */
    public static RecordFileListResponse getFileListFromXiaomi(Account account,
            ExtendedAuthToken tokens, ContentResolver contentResolver)
            throws BadPaddingException, CloudServerException,
            IllegalBlockSizeException, JSONException, URISyntaxException,
            IOException {
        RecordFileListResponse response = new RecordFileListResponse();
        ArrayList<RecordFileInfo> recordFileInfos;
        String url;
        int status;
        int listLimit = 50;
        int offset = 0;
        // The starting token is read from the stored sync token; SyncUtils decides its value.
        response.mToken = SyncUtils.getSyncToken(contentResolver, 1);

        do {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("userId", account.name));
            params.add(new BasicNameValuePair("ns", "recorder"));
            params.add(new BasicNameValuePair("dirId", "0"));
            params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
            params.add(new BasicNameValuePair("limit", String.valueOf(listLimit)));
            params.add(new BasicNameValuePair("use_token", "true"));
            params.add(new BasicNameValuePair("token", response.mToken));
            url = SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/dir/0/list",
                    account.name);
            JSONObject listResponseJson = SyncUtils.getFromXiaomi(url, params, account, tokens); 
            recordFileInfos = null;
            if (listResponseJson != null) {
                status = listResponseJson.getInt("code");
                int RETRY = 52000;
                // The retry code discards the token, any pages gathered so far and the stored
                // token, then lists again from offset 0 with an empty token. Because the loop is
                // do-while(true), continue starts the next pass and skips the pause and the offset
                // step.
                if (status == RETRY) {
                    response.mToken = "";
                    response.mFileList = null;
                    offset = 0;
                    SyncUtils.clearSyncToken(contentResolver, 1);
                    Log.w(TAG, "return retry code, execute retry");
                    continue;
                }

                if (listResponseJson.has("data")) {
                    JSONObject listResponseDataJson = listResponseJson.getJSONObject("data");
                    // Unchanged ends the loop with whatever pages were already gathered, which on
                    // the first page is nothing.
                    if (listResponseDataJson.has("unchanged") && listResponseDataJson.getBoolean("unchanged")) {
                        break;
                    }
                    if (listResponseDataJson.has("list")) {
                        recordFileInfos = SyncUtils.resolveRecordFileInfos(listResponseDataJson);
                    }
                    if (listResponseDataJson.has("token")) {
                        response.mToken = listResponseDataJson.getString("token");
                    }
                }
            }
            // A missing reply, missing data or missing list ends the loop, keeping the pages
            // already added.
            if (recordFileInfos == null) {
                break; 
            } else {
                if (response.mFileList == null) {
                    response.mFileList = new ArrayList<RecordFileInfo>();
                }
                response.mFileList.addAll(recordFileInfos);
                if (recordFileInfos.size() < listLimit) {
                    break;
                }
            }

            // Pauses half a second between page requests. An interrupt is only printed, and paging
            // goes on.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            offset += listLimit;
        } while (true);
        return response;
    }

    /**
     * Permanently deletes the files named by fileIds, which is passed to the server as given. The
     * result is whatever SyncUtils.isOperateSuccess reads from the reply.
     */
    public static boolean removeFileBatchFromXiaomi(Account account, ExtendedAuthToken tokens, String fileIds)
            throws JSONException, BadPaddingException, CloudServerException,
            IllegalBlockSizeException, IOException {
        boolean isSuccess;
        String url;
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", account.name));
        params.add(new BasicNameValuePair("ns", "recorder"));
        params.add(new BasicNameValuePair("file_ids", fileIds));
        params.add(new BasicNameValuePair("permanent", "true"));

        url = SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/file/batchdelete", 
                account.name);
        JSONObject response = SyncUtils.postToXiaomi(url, params, account, tokens);
        isSuccess = SyncUtils.isOperateSuccess(response);

        return isSuccess;
    }

    /**
     * Permanently deletes one file; its id goes into both the endpoint path and the parameters.
     */
    public static boolean removeSingleFileFromXiaomi(Account account, ExtendedAuthToken tokens, String fileId)
            throws JSONException, BadPaddingException, CloudServerException,
            IllegalBlockSizeException, IOException {
        boolean isSuccess;
        String url;
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", account.name));
        params.add(new BasicNameValuePair("ns", "recorder"));
        params.add(new BasicNameValuePair("fileId", fileId));
        params.add(new BasicNameValuePair("permanent", "true"));
        url = SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/file/%s/delete",
                account.name, fileId);
        JSONObject response = SyncUtils.postToXiaomi(url, params, account, tokens);
        isSuccess = SyncUtils.isOperateSuccess(response);

        return isSuccess;
    }

    /**
     * Renames by moving the file to parent 0 under the name that generateSyncFileName builds from
     * fileInfo, keeping the same id.
     */
    public static boolean renameFileFromXiaomi(Account account, ExtendedAuthToken tokens, RecordFileInfo fileInfo)
            throws JSONException, BadPaddingException, CloudServerException,
            IllegalBlockSizeException, IOException {
        boolean isSuccess;
        String url;
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", account.name));
        params.add(new BasicNameValuePair("ns", "recorder"));
        params.add(new BasicNameValuePair("id", fileInfo.fileId));
        params.add(new BasicNameValuePair("parent_id", "0"));
        params.add(new BasicNameValuePair("name", SyncUtils
                .generateSyncFileName(fileInfo)));
        url = SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/id/%s/move",
                account.name, fileInfo.fileId);
        JSONObject response = SyncUtils.postToXiaomi(url, params, account, tokens);
        isSuccess = SyncUtils.isOperateSuccess(response);

        return isSuccess;
    }

    /**
     * Uploads the local file at fileInfo.filePath with no transfer listener, so no progress is
     * reported.
     */
    public static void upload(Context context, Account account, ExtendedAuthToken tokens,
            RecordFileInfo fileInfo) throws KscException, InterruptedException,
            CloudServerException {
        File file = new File(fileInfo.filePath);
        RecordSyncItem syncedItem = new RecordSyncItem(fileInfo);
        MiCloudFileMaster miCloudFileMaster = new MiCloudFileMaster(context,
                new RecordSyncRequestor(context, account, tokens));
        miCloudFileMaster.upload(file, syncedItem, null);
    }

    /**
     * Returns the data.available value of the quota reply. A missing reply or field yields 0, the
     * same result as a full quota.
     */
    public static long getAvailableSpaces(Account account, ExtendedAuthToken tokens)
            throws BadPaddingException, CloudServerException,
            IllegalBlockSizeException, JSONException, URISyntaxException,
            IOException {
        long space = 0;
        JSONObject quotaResponse;
        JSONObject quotaResponseData;
        String url;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", account.name));
        params.add(new BasicNameValuePair("ns", "recorder"));

        url = SyncUtils.getURL("http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/%s/ns/recorder/quota",
                account.name);
        quotaResponse = SyncUtils.getFromXiaomi(url, params, account, tokens);

        if (quotaResponse != null && quotaResponse.has("data")) {
            quotaResponseData = quotaResponse.getJSONObject("data");
            if (quotaResponseData != null && quotaResponseData.has("available")) {
                space = quotaResponseData.getLong("available");
            }
        }

        return space;
    }
}
