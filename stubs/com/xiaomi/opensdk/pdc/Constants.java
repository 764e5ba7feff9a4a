/* Stand-in for the maker's record sync SDK: result kinds. */
package com.xiaomi.opensdk.pdc;

public class Constants {
    public enum ErrorType {
        OK, RETRIABLE_ERROR, UNRETRIABLE_ERROR, NEED_RESYNC, AUTH_FAILED
    }

    public enum ConflictType {
        NONE, ETAG
    }

    public enum RecordStatus {
        NORMAL, DELETED
    }
}
