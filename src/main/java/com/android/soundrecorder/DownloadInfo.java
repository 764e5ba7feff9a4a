/*
 * Parcelable record of one download: its local path, name, status, progress, record id, file id,
 * size and row id. It is filled either from a database cursor row or from a Parcel, which lets it
 * be returned across the download service's binder.
 */
package com.android.soundrecorder;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        // Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
        // field in one method without the other shifts every later value.
        public DownloadInfo createFromParcel(Parcel in) {
            DownloadInfo info = new DownloadInfo();
            info.downloadPath = in.readString();
            info.name = in.readString();
            info.status = in.readInt();
            info.progress = in.readInt();
            info.recId = in.readLong();
            info.fileId = in.readString();
            info.size = in.readLong();
            info.id = in.readLong();
            return info;
        }

        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
    String downloadPath;
    String fileId;
    long id;
    String name;
    int progress;
    long recId;
    long size;
    int status;

    public int describeContents() {
        return 0;
    }

    /**
     * Reads the cursor's current row. A null cursor yields null, and any column absent from the
     * cursor leaves its field at the default (0 or null). For example, a cursor holding only "_id"
     * and "status" returns an object whose path, name and file id are null.
     */
    public static DownloadInfo createFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        DownloadInfo info = new DownloadInfo();
        int idx = cursor.getColumnIndex("_id");
        if (idx != -1) {
            info.id = cursor.getLong(idx);
        }
        idx = cursor.getColumnIndex("file_path");
        if (idx != -1) {
            info.downloadPath = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("file_name");
        if (idx != -1) {
            info.name = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("status");
        if (idx != -1) {
            info.status = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("progress");
        if (idx != -1) {
            info.progress = cursor.getInt(idx);
        }
        idx = cursor.getColumnIndex("rec_id");
        if (idx != -1) {
            info.recId = cursor.getLong(idx);
        }
        idx = cursor.getColumnIndex("file_id");
        if (idx != -1) {
            info.fileId = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("file_size");
        // File size is read last, so a missing column returns early with size 0.
        if (idx == -1) {
            return info;
        }
        info.size = cursor.getLong(idx);
        return info;
    }

    public String toString() {
        // Omits progress, file id and size.
        return "\t\tpath = " + this.downloadPath + "\r\n" + "\t\tname =" + this.name + "\r\n" + "\t\tstatue = " + this.status + "\r\n" + "\t\trecId = " + this.recId + "\r\n" + "\t\tid = " + this.id;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.downloadPath);
        dest.writeString(this.name);
        dest.writeInt(this.status);
        dest.writeInt(this.progress);
        dest.writeLong(this.recId);
        dest.writeString(this.fileId);
        dest.writeLong(this.size);
        dest.writeLong(this.id);
    }
}
