/*
 * The cloud server of the maker's SDK stand-ins, in-process: per account, files (name, id, sha1,
 * size, modify time, bytes) and records (id, eTag, status, JSON content), kept in the folder that
 * the system property "cloud.dir" names (default: "stand-in-cloud" in the temp directory).
 * Every change raises the account's version, which serves as the list and record sync token.
 */
package com.xiaomi.micloudsdk.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInCloud {
    private final File mDir;
    private final JSONObject mState;

    private StandInCloud(File dir) throws IOException, JSONException {
        mDir = dir;
        File state = new File(dir, "state.json");
        if (state.exists()) {
            mState = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
        } else {
            dir.mkdirs();
            mState = new JSONObject().put("version", 1).put("nextId", 1)
                    .put("files", new JSONArray()).put("records", new JSONArray()).put("uploads", new JSONObject());
        }
    }

    /** The store of one account; each call reads it anew from its folder. */
    public static StandInCloud of(String account) {
        File root = new File(System.getProperty("cloud.dir",
                new File(System.getProperty("java.io.tmpdir"), "stand-in-cloud").getPath()));
        try {
            return new StandInCloud(new File(root, account));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable cloud store of " + account, e);
        }
    }

    public JSONArray files() throws JSONException {
        return mState.getJSONArray("files");
    }

    public JSONArray records() throws JSONException {
        return mState.getJSONArray("records");
    }

    /** Pending uploads by upload id. */
    public JSONObject uploads() throws JSONException {
        return mState.getJSONObject("uploads");
    }

    public long version() throws JSONException {
        return mState.getLong("version");
    }

    public String newId() throws JSONException {
        long id = mState.getLong("nextId");
        mState.put("nextId", id + 1);
        return String.valueOf(id);
    }

    /** Raises the version and writes the store back. */
    public long commit() throws JSONException, IOException {
        long version = version() + 1;
        mState.put("version", version);
        try (FileOutputStream out = new FileOutputStream(new File(mDir, "state.json"))) {
            out.write(mState.toString().getBytes(StandardCharsets.UTF_8));
        }
        return version;
    }

    /** The bytes of a file, by sha1. */
    public File blob(String sha1) {
        File blobs = new File(mDir, "blobs");
        blobs.mkdirs();
        return new File(blobs, sha1);
    }

    public JSONObject findFile(String key, String value) throws JSONException {
        JSONArray files = files();
        for (int i = 0; i < files.length(); i++) {
            if (value.equals(files.getJSONObject(i).getString(key))) {
                return files.getJSONObject(i);
            }
        }
        return null;
    }

    public JSONObject addFile(String name, String sha1, long size) throws JSONException {
        JSONObject file = new JSONObject().put("id", newId()).put("name", name).put("sha1", sha1)
                .put("size", size).put("modify_time", System.currentTimeMillis());
        files().put(file);
        return file;
    }

    public boolean removeFile(String id) throws JSONException {
        JSONArray files = files();
        for (int i = 0; i < files.length(); i++) {
            if (id.equals(files.getJSONObject(i).getString("id"))) {
                files.remove(i);
                return true;
            }
        }
        return false;
    }
}
