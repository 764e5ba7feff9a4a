/* Stand-in for the maker's file SDK: the answer to an upload request. */
package com.xiaomi.opensdk.file.sdk;

public class FileUploadRequestResult {
    public final String requestId;

    public FileUploadRequestResult(String requestId) {
        this.requestId = requestId;
    }
}
