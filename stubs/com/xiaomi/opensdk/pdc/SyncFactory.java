/* Stand-in for the maker's record sync SDK: record operations against the server its adapter names. */
package com.xiaomi.opensdk.pdc;

import org.json.JSONObject;

public class SyncFactory {
    private final SyncServerAdapter mAdapter;

    public SyncFactory(SyncServerAdapter adapter) {
        mAdapter = adapter;
    }

    public UploadOperation newCreateOp(String type, String id, String parentId, String tag, JSONObject content) {
        return new UploadOperation("create", type, id, content, 0);
    }

    public UploadOperation newUpdateOp(String type, String id, String parentId, String tag, JSONObject content, long eTag) {
        return new UploadOperation("update", type, id, content, eTag);
    }

    public UploadOperation newDeleteOp(String type, String id, long eTag) {
        return new UploadOperation("delete", type, id, null, eTag);
    }

    public BatchUploadOperation newBatchUploadOp() {
        return new BatchUploadOperation(this);
    }

    public UploadOperation.Result create(String type, String id, String parentId, String tag, JSONObject content)
            throws SyncException {
        return run(newCreateOp(type, id, parentId, tag, content));
    }

    public UploadOperation.Result update(String type, String id, String parentId, String tag, JSONObject content,
            long eTag) throws SyncException {
        return run(newUpdateOp(type, id, parentId, tag, content, eTag));
    }

    public UploadOperation.Result delete(String type, String id, long eTag) throws SyncException {
        return run(newDeleteOp(type, id, eTag));
    }

    public DownloadOperation.Result download(String syncToken) throws SyncException {
        return mAdapter.download(syncToken);
    }

    UploadOperation.Result run(UploadOperation operation) throws SyncException {
        return mAdapter.upload(operation);
    }
}
