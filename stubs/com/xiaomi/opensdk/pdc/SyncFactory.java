/*
 * Stand-in for the maker's record sync SDK: creates, updates and deletes records of the stand-in
 * cloud, with eTag conflicts, and downloads the records changed since a sync token.
 */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.micloudsdk.request.StandInCloud;
import com.xiaomi.opensdk.pdc.Constants.ConflictType;
import com.xiaomi.opensdk.pdc.Constants.ErrorType;
import com.xiaomi.opensdk.pdc.Constants.RecordStatus;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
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

    private static SyncRecord toSyncRecord(JSONObject record) throws JSONException {
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.id = record.getString("id");
        syncRecord.eTag = record.getLong("eTag");
        syncRecord.status = RecordStatus.valueOf(record.getString("status"));
        syncRecord.contentJson = record.getJSONObject("content");
        return syncRecord;
    }

    private StandInCloud cloud() {
        String account = mAdapter.getAccountName();
        return account == null ? null : StandInCloud.of(account);
    }

    UploadOperation.Result run(UploadOperation op) throws SyncException {
        UploadOperation.Result result = new UploadOperation.Result();
        synchronized (StandInCloud.class) {
            StandInCloud cloud = cloud();
            if (cloud == null) {
                result.mErrorType = ErrorType.AUTH_FAILED;
                return result;
            }
            try {
                JSONObject record = null;
                JSONArray records = cloud.records();
                for (int i = 0; op.mId != null && i < records.length(); i++) {
                    if (op.mId.equals(records.getJSONObject(i).getString("id"))) {
                        record = records.getJSONObject(i);
                    }
                }
                if ("create".equals(op.mKind) && record == null) {
                    record = new JSONObject().put("id", cloud.newId()).put("eTag", 0)
                            .put("type", op.mType).put("content", op.mContent);
                    records.put(record);
                } else if (record == null) {
                    result.mErrorType = ErrorType.UNRETRIABLE_ERROR;
                    return result;
                } else if (record.getLong("eTag") != op.mETag) {
                    result.mConflictType = ConflictType.ETAG;
                    result.mConflictRecord = toSyncRecord(record);
                    return result;
                } else if (op.mContent != null) {
                    record.put("content", op.mContent);
                }
                record.put("status", op.mContent == null ? RecordStatus.DELETED : RecordStatus.NORMAL);
                record.put("eTag", record.getLong("eTag") + 1);
                record.put("changed", cloud.version() + 1);
                cloud.commit();
                result.mRecord = toSyncRecord(record);
            } catch (JSONException | IOException e) {
                throw new SyncException("Cloud store failed: " + e);
            }
        }
        return result;
    }

    public DownloadOperation.Result download(String syncToken) throws SyncException {
        DownloadOperation.Result result = new DownloadOperation.Result();
        synchronized (StandInCloud.class) {
            StandInCloud cloud = cloud();
            if (cloud == null) {
                result.mErrorType = ErrorType.AUTH_FAILED;
                return result;
            }
            if (syncToken != null && !syncToken.isEmpty() && !syncToken.matches("\\d+")) {
                result.mErrorType = ErrorType.NEED_RESYNC;
                return result;
            }
            try {
                long since = syncToken == null || syncToken.isEmpty() ? 0 : Long.parseLong(syncToken);
                JSONArray records = cloud.records();
                for (int i = 0; i < records.length(); i++) {
                    if (records.getJSONObject(i).getLong("changed") > since) {
                        result.mRecords.add(toSyncRecord(records.getJSONObject(i)));
                    }
                }
                result.mWatermark = cloud.version();
                result.mSyncToken = String.valueOf(result.mWatermark);
            } catch (JSONException e) {
                throw new SyncException("Cloud store failed: " + e);
            }
        }
        return result;
    }
}
