/* Stand-in for the maker's cloud SDK: the record server of the signed-in account. */
package com.xiaomi.micloudsdk.pdc;

import com.xiaomi.opensdk.pdc.DownloadOperation;
import com.xiaomi.opensdk.pdc.SyncException;
import com.xiaomi.opensdk.pdc.SyncServerAdapter;
import com.xiaomi.opensdk.pdc.UploadOperation;

public class Pdc4SyncServerAdapter implements SyncServerAdapter {
    private final String mAppName;
    private final String mNamespace;

    public Pdc4SyncServerAdapter(String appName, String namespace) {
        mAppName = appName;
        mNamespace = namespace;
    }

    @Override
    public UploadOperation.Result upload(UploadOperation operation) throws SyncException {
        throw new SyncException("No cloud server");
    }

    @Override
    public DownloadOperation.Result download(String syncToken) throws SyncException {
        throw new SyncException("No cloud server");
    }
}
