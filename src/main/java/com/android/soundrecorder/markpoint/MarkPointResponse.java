/*
 * Pairs a point decoded from the cloud with its record status: updateLocalMarkPointDatabase
 * deletes the local row on DELETED and merges or inserts the point on NORMAL.
 */
package com.android.soundrecorder.markpoint;

import com.xiaomi.opensdk.pdc.Constants.RecordStatus;

public class MarkPointResponse {
    private RecordStatus status;
    private MarkPoint resultPoint;

    public MarkPoint getResultPoint() {
        return resultPoint;
    }

    public RecordStatus getStatus() {
        return status;
    }

    public void setResultPoint(MarkPoint markPoint) {
        resultPoint = markPoint;
    }

    public void setStatus(RecordStatus status) {
        this.status = status;
    }
}
