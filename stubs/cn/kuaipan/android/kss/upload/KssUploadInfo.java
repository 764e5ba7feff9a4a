/* Stand-in for the maker's file transfer SDK: a finished transfer, its request result and the kss commit block. */
package cn.kuaipan.android.kss.upload;

import org.json.JSONObject;

public class KssUploadInfo {
    private final Object mRequestResult;
    private final JSONObject mCommit;

    public KssUploadInfo(Object requestResult, JSONObject commit) {
        mRequestResult = requestResult;
        mCommit = commit;
    }

    public Object getRequestResult() {
        return mRequestResult;
    }

    public String getCommitString() {
        return mCommit.toString();
    }
}
