/* Stand-in for the maker's record sync SDK: the records changed since a sync token. */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.opensdk.pdc.Constants.ErrorType;

import java.util.ArrayList;
import java.util.List;

public class DownloadOperation {
    public static class Result {
        ErrorType mErrorType = ErrorType.OK;
        final List<SyncRecord> mRecords = new ArrayList<>();
        boolean mHasMore;
        String mSyncToken;
        long mWatermark;

        public ErrorType getErrorType() {
            return mErrorType;
        }

        public int getRecordCount() {
            return mRecords.size();
        }

        public SyncRecord getRecordAt(int index) {
            return mRecords.get(index);
        }

        public boolean hasMore() {
            return mHasMore;
        }

        public String getSyncToken() {
            return mSyncToken;
        }

        public long getWatermark() {
            return mWatermark;
        }

        public long getRetryTime() {
            return 0;
        }
    }
}
