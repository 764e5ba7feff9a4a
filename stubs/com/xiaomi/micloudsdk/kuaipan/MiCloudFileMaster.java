/* Stand-in for the maker's cloud SDK: runs a requestor's upload and download steps. */
package com.xiaomi.micloudsdk.kuaipan;

import android.content.Context;

import cn.kuaipan.android.exception.KscException;
import cn.kuaipan.android.http.IKscTransferListener;
import cn.kuaipan.android.kss.KssMaster.IRemote;

import java.io.File;

public class MiCloudFileMaster<T extends IRemote> {
    private final Context mContext;
    private final MiCloudRequestor<T> mRequestor;

    public MiCloudFileMaster(Context context, MiCloudRequestor<T> requestor) {
        mContext = context;
        mRequestor = requestor;
    }

    public void upload(File file, T item, IKscTransferListener listener)
            throws KscException, InterruptedException {
        throw new KscException("No cloud server");
    }

    public void download(T item, File dest, IKscTransferListener listener, boolean resume)
            throws KscException, InterruptedException {
        throw new KscException("No cloud server");
    }
}
