/*
 * Stand-in for the maker's cloud SDK: signed requests to the cloud server, answered in-process by
 * StandInCloud; no host in a URL is contacted. The parameters of the file transfer steps come
 * encrypted with the token's key, as the app's requestor sends them.
 */
package com.xiaomi.micloudsdk.request;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.utils.CloudCoder;
import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final Pattern PATH = Pattern.compile(".*/user/([^/]+)/ns/recorder/(.*)");
    private static final long QUOTA = Long.getLong("cloud.quota", 1L << 30);

    public static void init(Context context) {
    }

    public static String secureGet(String userId, ExtendedAuthToken token, String url,
            Map<String, String> params) throws CloudServerException {
        return answer(userId, token, url, params);
    }

    public static String securePost(String userId, ExtendedAuthToken token, String url,
            Map<String, String> params) throws CloudServerException {
        return answer(userId, token, url, params);
    }

    private static String decrypt(ExtendedAuthToken token, String value) throws GeneralSecurityException {
        Cipher cipher = CloudCoder.newAESCipher(token.security, Cipher.DECRYPT_MODE);
        return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0).put("result", "ok");
    }

    private static String answer(String userId, ExtendedAuthToken token, String url,
            Map<String, String> params) throws CloudServerException {
        Matcher m = PATH.matcher(Uri.parse(url).getPath());
        if (token == null || !m.matches() || !m.group(1).equals(userId)) {
            throw new CloudServerException(401, "Unauthorized: " + url);
        }
        String[] op = m.group(2).split("/");
        synchronized (StandInCloud.class) {
            StandInCloud cloud = StandInCloud.of(userId);
            try {
                JSONObject answer = answer(cloud, token, op, params);
                if (answer == null) {
                    throw new CloudServerException(404, "Not found: " + url);
                }
                return answer.toString();
            } catch (JSONException | IOException | GeneralSecurityException e) {
                throw new CloudServerException(400, "Bad request: " + e);
            }
        }
    }

    private static JSONObject answer(StandInCloud cloud, ExtendedAuthToken token, String[] op,
            Map<String, String> params) throws JSONException, IOException, GeneralSecurityException {
        String what = op.length == 1 ? op[0] : op[0] + "/" + (op.length == 2 ? op[1] : "*/" + op[2]);
        switch (what) {
            case "quota": {
                long used = 0;
                for (int i = 0; i < cloud.files().length(); i++) {
                    used += cloud.files().getJSONObject(i).getLong("size");
                }
                return ok().put("data", new JSONObject().put("available", QUOTA - used));
            }
            case "dir/*/list": {
                String version = String.valueOf(cloud.version());
                String known = params.get("token");
                if (version.equals(known)) {
                    return ok().put("data", new JSONObject().put("unchanged", true));
                }
                if (known != null && !known.isEmpty() && !known.matches("\\d+")) {
                    return new JSONObject().put("code", 52000);
                }
                int offset = Integer.parseInt(params.get("offset"));
                int limit = Integer.parseInt(params.get("limit"));
                JSONArray page = new JSONArray();
                for (int i = offset; i < cloud.files().length() && i < offset + limit; i++) {
                    page.put(cloud.files().get(i));
                }
                return ok().put("data", new JSONObject().put("list", page).put("token", version));
            }
            case "file/batchdelete":
                for (String id : params.get("file_ids").split(",")) {
                    cloud.removeFile(id);
                }
                cloud.commit();
                return ok();
            case "file/*/delete":
                cloud.removeFile(op[1]);
                cloud.commit();
                return ok();
            case "id/*/move": {
                JSONObject file = cloud.findFile("id", op[1]);
                if (file == null) {
                    return null;
                }
                file.put("name", params.get("name")).put("modify_time", System.currentTimeMillis());
                cloud.commit();
                return ok();
            }
            case "file": {
                String sha1 = decrypt(token, params.get("sha1"));
                String name = decrypt(token, params.get("name"));
                JSONObject kss = new JSONObject(params.get("data")).getJSONObject("kss");
                if (cloud.blob(sha1).exists()) {
                    JSONObject file = cloud.addFile(name, sha1, kss.getLong("size"));
                    cloud.commit();
                    return ok().put("data", file);
                }
                String uploadId = cloud.newId();
                cloud.uploads().put(uploadId, new JSONObject().put("name", name).put("sha1", sha1)
                        .put("size", kss.getLong("size")));
                cloud.commit();
                return ok().put("data", new JSONObject().put("upload_id", uploadId)
                        .put("kss", new JSONObject().put("upload_id", uploadId).put("sha1", sha1)));
            }
            case "file/storage": {
                String uploadId = decrypt(token, params.get("upload_id"));
                JSONObject upload = cloud.uploads().optJSONObject(uploadId);
                if (upload == null || !cloud.blob(upload.getString("sha1")).exists()) {
                    return null;
                }
                cloud.uploads().remove(uploadId);
                JSONObject file = cloud.addFile(upload.getString("name"), upload.getString("sha1"),
                        upload.getLong("size"));
                cloud.commit();
                return ok().put("data", file);
            }
            case "file/*/storage": {
                JSONObject file = cloud.findFile("id", decrypt(token, params.get("fileId")));
                if (file == null) {
                    return null;
                }
                return ok().put("data", new JSONObject().put("kss", new JSONObject()
                        .put("sha1", file.getString("sha1")).put("size", file.getLong("size"))));
            }
            default:
                return null;
        }
    }
}
