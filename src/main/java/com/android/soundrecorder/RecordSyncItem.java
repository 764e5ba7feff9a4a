/*
 * Wraps a recording's file info as a sync item whose identity is the file's sha1 value.
 */
package com.android.soundrecorder;

import cn.kuaipan.android.kss.KssMaster.IRemote;

public class RecordSyncItem implements IRemote {
    RecordFileInfo syncedFileInfo;

    public RecordSyncItem(RecordFileInfo recordFileInfo) {
        syncedFileInfo = recordFileInfo;
    }

    @Override
    public String getIdentity() {
        return syncedFileInfo.sha1;
    }
}
