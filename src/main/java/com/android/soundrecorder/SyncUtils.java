/*
 * Static helpers for syncing recordings and mark points with the Xiaomi cloud. They fetch the
 * account and its micloud auth token, send signed GET and POST requests, and parse the JSON
 * replies. They also map between local RecordFileInfo objects and cloud file names, which pack
 * duration, type and creation time into underscore-separated suffixes. Sync tokens live in the
 * SyncTokens table keyed by token type, and writes are tagged with caller_is_syncadapter. The last
 * synced account name is kept in default shared preferences and compared by isAccountChanged.
 */
package com.android.soundrecorder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.markpoint.MarkPoint;
import com.android.soundrecorder.markpoint.MarkPointResponse;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.utils.CloudCoder;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.opensdk.pdc.SyncRecord;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import miui.accounts.ExtraAccountManager;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtils {

    /**
     * Writes the same keys that resolveRecordMark reads back from a record's content.
     */
    public static JSONObject buildMarkPointJson(MarkPoint mark) throws JSONException {
        JSONObject markJson = new JSONObject();
        markJson.put("sha1", mark.getSha1());
        markJson.put("timePoint", mark.getTimePoint());
        markJson.put("desp", mark.getDesp());
        markJson.put("type", mark.getType());
        return markJson;
    }

    /**
     * Deletes through the sync-adapter URI, so the provider sees the caller_is_syncadapter flag on
     * this change.
     */
    public static void clearSyncToken(ContentResolver resolver, int syncTokenType) {
        Uri uri = getUriFromSyncAdapter(RecordDatabaseHelper.SyncTokens.CONTENT_URI);
        resolver.delete(uri,
                "sync_token_type=?",
                new String[] {
                    String.valueOf(syncTokenType)
                });
    }

    /**
     * Encrypts the UTF-8 bytes of value with an AES cipher that CloudCoder builds from key. It
     * returns the result as Base64 on a single line, since NO_WRAP omits line breaks.
     */
    public static String encodeData(String key, String value) throws IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = CloudCoder.newAESCipher(key, Cipher.ENCRYPT_MODE);
        byte[] encryptData = cipher.doFinal(value.getBytes("UTF-8"));
        return Base64.encodeToString(encryptData, Base64.NO_WRAP);
    }

    /**
     * The format is <cleaned name>_<duration>_<type>_<createTime>_<current millis>, e.g.
     * "a:b.mp3", 5000, 1, 1000 at time 2000 gives "a：b.mp3_5000_1_1000_2000".
     * resolveRecordFileInfo parses these fields back from the right, so their order must match.
     */
    public static String generateSyncFileName(RecordFileInfo info) {
        // Falls back to the last path segment of filePath when fileName is null or empty.
        String fileName = info.fileName;
        if (TextUtils.isEmpty(fileName)) {
            File file = new File(info.filePath);
            fileName = file.getName();
        }
        String syncName = removeIllegalChars(fileName);
        syncName = new StringBuilder().append(syncName).append('_').
                append(info.duration).append('_').
                append(info.type).append('_').
                append(info.createTime).append('_').
                append(System.currentTimeMillis()).toString();
        return syncName;
    }

    /**
     * Uses the device's Xiaomi account when none is given. Returns null when there is no account
     * or when fetching the micloud token fails for any reason. getResult blocks until the account
     * manager answers.
     */
    public static ExtendedAuthToken getExtToken(Context context, Account account) {
        if (account == null) {
            account = getXiaomiAccount(context);
        }
        if (account == null) {
            return null;
        }
        AccountManager am = AccountManager.get(context);
        AccountManagerFuture<Bundle> accountManagerFuture = am.getAuthToken(account,
                "micloud", null, true, null, null);
        String authToken;
        try {
            Bundle authTokenBundle = accountManagerFuture.getResult();
            authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            Log.e("SoundRecorder:SyncUtils", "get extToken error: " + e.toString());
            e.printStackTrace();
            return null;
        }
        return ExtendedAuthToken.parse(authToken);
    }

    /**
     * Params are flattened into a map, so a repeated name sends only its last value, and a null
     * list sends no parameters. account must be non-null because its name goes into the signed
     * request.
     */
    public static JSONObject getFromXiaomi(String url, List<? extends NameValuePair> params,
            Account account, ExtendedAuthToken token) throws IllegalBlockSizeException,
            BadPaddingException, JSONException, IOException, URISyntaxException,
            CloudServerException {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        Map<String, String> paramMap = new HashMap<String, String>();
        for (NameValuePair param : params) {
            paramMap.put(param.getName(), param.getValue());
        }
        String response = Request.secureGet(account.name, token, url, paramMap);
        return new JSONObject(response);
    }

    /**
     * Returns an empty string, not null, when no token of this type is stored.
     */
    public static String getSyncToken(ContentResolver resolver, int syncTokenType) {
        return getTokenParam(resolver, "sync_token",
                syncTokenType);
    }

    private static String getTokenParam(ContentResolver resolver, String tokenCol, int syncTokenType) {
        String token = "";
        Cursor cursor = null;
        try {
            // Reads through the plain content URI, without the sync-adapter flag used for writes.
            cursor = resolver.query(RecordDatabaseHelper.SyncTokens.CONTENT_URI,
                    new String[] {
                        tokenCol
                    },
                    "sync_token_type=?",
                    new String[] {
                        String.valueOf(syncTokenType)
                    },
                    null);
            // Only the first row is read if several rows share the type.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                token = cursor.getString(cursor.getColumnIndex(tokenCol));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return token;
    }

    /**
     * A plain String.format wrapper; e.g. ("%s/files/%d", "a", 7) gives "a/files/7".
     */
    public static String getURL(String urlFormat, Object... extraInfo) {
        return String.format(urlFormat, extraInfo);
    }

    public static Uri getUriFromSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    public static Account getXiaomiAccount(Context context) {
        return ExtraAccountManager.getXiaomiAccount(context);
    }

    /**
     * Returns true when an account is signed in but its name differs from the stored one, or no
     * name was stored. Also returns true when no account is signed in but a name was stored.
     * Returns false when both are absent or the names match.
     */
    public static boolean isAccountChanged(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String oldAccount = sp.getString("key_synced_account", null);
        Account account = getXiaomiAccount(context);
        if (account != null) {
            if (TextUtils.isEmpty(oldAccount) || !oldAccount.equals(account.name)) {
                return true;
            }
            return false;
        }
        return !TextUtils.isEmpty(oldAccount);
    }

    /**
     * A reply counts as success only when its "result" field equals "ok", ignoring case; a null
     * object or missing field gives false.
     */
    public static boolean isOperateSuccess(JSONObject jObject) throws JSONException {
        if (jObject == null || !jObject.has("result")
                || !"ok".equalsIgnoreCase(jObject.getString("result"))) {
            return false;
        }
        return true;
    }

    public static boolean isUriFromSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
    }

    /**
     * Builds parameters the same way as getFromXiaomi, so duplicate names again collapse to the
     * last value.
     */
    public static JSONObject postToXiaomi(String url, List<? extends NameValuePair> params,
            Account account, ExtendedAuthToken token) throws IllegalBlockSizeException,
            BadPaddingException, JSONException, IOException, CloudServerException {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        Map<String, String> paramMap = new HashMap<String, String>();
        for (NameValuePair param : params) {
            paramMap.put(param.getName(), param.getValue());
        }

        String response = Request.securePost(account.name, token, url, paramMap);
        return new JSONObject(response);
    }

    /**
     * Colons become a fullwidth colon and the other listed characters become '!'; e.g. "a*b:c"
     * gives "a!b：c". Underscores are kept, which resolveRecordFileInfo tolerates because it only
     * strips fields from the right.
     */
    public static String removeIllegalChars(String name) {
        // Use this char for test: \/:*?"<>|#^
        String needRemove = "\\/:*?\"<>|#^";
        for (int i = 0; i < needRemove.length(); i++) {
            char ch = needRemove.charAt(i);
            if (ch == ':') {
                name = name.replace(':', '\uFF1A');
            } else {
                name = name.replace(ch, '!');
            }
        }
        return name;
    }

    /**
     * Reverses generateSyncFileName by cutting fields off the right of "name": first the upload
     * millis, then createTime, type and duration. E.g. "a：b.mp3_5000_1_1000_2000" gives createTime
     * 1000, type 1, duration 5000 and name "a：b.mp3". A field that is absent keeps its default of
     * zero.
     */
    public static RecordFileInfo resolveRecordFileInfo(JSONObject jRecordInfo)
            throws JSONException {
        RecordFileInfo info = new RecordFileInfo();
        long createTime = 0;
        int duration = 0;
        int type = 0;
        String fileName = jRecordInfo.getString("name");
        int separator = fileName.lastIndexOf('_');
        // An underscore at the very end stops stripping at that step, since no field text follows
        // it.
        if (separator != -1 && separator < fileName.length() - 1) {
            fileName = fileName.substring(0, separator);
        }

        separator = fileName.lastIndexOf('_');
        if (separator != -1 && separator < fileName.length() - 1) {
            // Non-numeric text here or at the type step throws NumberFormatException to the
            // caller; only the duration step catches it.
            createTime = Long.parseLong(fileName.substring(separator + 1));
            fileName = fileName.substring(0, separator);
        }

        separator = fileName.lastIndexOf('_');
        if (separator != -1 && separator < fileName.length() - 1) {
            type = Integer.parseInt(fileName.substring(separator + 1));
            fileName = fileName.substring(0, separator);
        }

        separator = fileName.lastIndexOf('_');
        if (separator != -1 && separator < fileName.length() - 1) {
            try {
                duration = Integer.parseInt(fileName.substring(separator + 1));
                fileName = fileName.substring(0, separator);
            } catch (NumberFormatException e) {
                duration = 0;
            }
        }

        info.inCloud = true;
        info.createTime = createTime;
        info.fileName = fileName;
        info.type = type;
        info.fileId = jRecordInfo.getString("id");
        info.size = jRecordInfo.getLong("size");
        info.sha1 = jRecordInfo.getString("sha1");
        info.cloudSyncTime = jRecordInfo.getLong("modify_time");
        info.duration = duration;
        // Zero means the name held no usable duration, so one is derived from the file size
        // instead.
        if (duration == 0) {
            info.duration = Utils.getDurationFromFileSize(info);
        }
        return info;
    }

    public static ArrayList<RecordFileInfo> resolveRecordFileInfos(JSONObject jResult)
            throws JSONException {
        // Entries of the "list" array are parsed in order; one malformed entry makes the whole
        // call throw.
        JSONArray jRecordInfos = jResult.getJSONArray("list");
        ArrayList<RecordFileInfo> result = new ArrayList<RecordFileInfo>();
        for (int i = 0; i < jRecordInfos.length(); i++) {
            result.add(resolveRecordFileInfo(jRecordInfos.getJSONObject(i)));
        }
        return result;
    }

    public static MarkPointResponse resolveRecordMark(SyncRecord syncRecord) throws JSONException {
        MarkPointResponse response = new MarkPointResponse();
        MarkPoint mark = new MarkPoint();
        // Content fields are read as strings and then parsed, so a non-numeric timePoint or type
        // throws NumberFormatException.
        JSONObject contentJSON = syncRecord.contentJson;
        mark.setSha1(contentJSON.getString("sha1"));
        mark.setTimePoint(Long.parseLong(contentJSON.getString("timePoint")));
        mark.setDesp(contentJSON.getString("desp"));
        mark.setType(Integer.parseInt(contentJSON.getString("type")));
        // The eTag, record id and status come from the sync record itself, not from its JSON
        // content.
        mark.seteTag(syncRecord.eTag);
        mark.setRecordId(syncRecord.id);
        response.setStatus(syncRecord.status);
        response.setResultPoint(mark);
        return response;
    }

    public static void saveSyncToken(ContentResolver resolver, String syncToken, long modifyTime,
            int syncTokenType) {
        // Clearing first means the inserted row replaces any earlier rows for this token type
        // instead of adding another.
        clearSyncToken(resolver, syncTokenType);
        ContentValues values = new ContentValues();
        values.put("water_mark", modifyTime);
        values.put("sync_token", syncToken);
        values.put("sync_token_type", syncTokenType);
        Uri uri = getUriFromSyncAdapter(RecordDatabaseHelper.SyncTokens.CONTENT_URI);
        resolver.insert(uri, values);
    }

    public static void updateSyncAccount(Context context, String account) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("key_synced_account", account);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }
}
