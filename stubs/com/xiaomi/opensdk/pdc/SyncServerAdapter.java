/* Stand-in for the maker's record sync SDK: the server a SyncFactory talks to. */
package com.xiaomi.opensdk.pdc;

public interface SyncServerAdapter {
    UploadOperation.Result upload(UploadOperation operation) throws SyncException;

    DownloadOperation.Result download(String syncToken) throws SyncException;
}
