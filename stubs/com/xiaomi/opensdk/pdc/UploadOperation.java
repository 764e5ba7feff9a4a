/* Stand-in for the maker's record sync SDK: a create, update or delete of one record. */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.opensdk.pdc.Constants.ConflictType;
import com.xiaomi.opensdk.pdc.Constants.ErrorType;

import org.json.JSONObject;

public class UploadOperation {
    final String mKind;
    final String mType;
    final String mId;
    final JSONObject mContent;
    final long mETag;

    UploadOperation(String kind, String type, String id, JSONObject content, long eTag) {
        mKind = kind;
        mType = type;
        mId = id;
        mContent = content;
        mETag = eTag;
    }

    public static class Result {
        ErrorType mErrorType = ErrorType.OK;
        ConflictType mConflictType = ConflictType.NONE;
        SyncRecord mRecord;
        SyncRecord mConflictRecord;

        public ErrorType getErrorType() {
            return mErrorType;
        }

        public ConflictType getConflictType() {
            return mConflictType;
        }

        public SyncRecord getRecord() {
            return mRecord;
        }

        public SyncRecord getConflictRecord() {
            return mConflictRecord;
        }

        public boolean isRetriable() {
            return mErrorType == ErrorType.RETRIABLE_ERROR;
        }

        public long getRetryTime() {
            return 0;
        }
    }
}
