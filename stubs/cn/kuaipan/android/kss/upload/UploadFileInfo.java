/* Stand-in for the maker's file transfer SDK: the file to upload, its sha1 and size as a kss block. */
package cn.kuaipan.android.kss.upload;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileInfo {
    private final String mSha1;
    private final long mSize;

    public UploadFileInfo(String sha1, long size) {
        mSha1 = sha1;
        mSize = size;
    }

    public String getSha1() {
        return mSha1;
    }

    public String getKssString() throws JSONException {
        return new JSONObject().put("sha1", mSha1).put("size", mSize).toString();
    }
}
