/*
 * Holds one recording's metadata. It is filled either from a database cursor by createFromCursor
 * or field by field by other code, such as the folder scan in RecordLoader. toString prints a
 * short summary. The fields are package-private and mutable, so loaders update them in place; the
 * duration task, for example, rewrites duration on objects the listener already holds.
 * createFromCursor reads only the columns the cursor has, so a narrow projection leaves the other
 * fields at their Java defaults.
 */
package com.android.soundrecorder;

import android.database.Cursor;

public class RecordFileInfo {
    String filePath;
    String fileName;
    String sha1;
    String fileId;
    String content;
    String recDesc;
    long size;
    long createTime;
    long dbSyncTime;
    long cloudSyncTime;
    /**
     * The _id of the records row. Files found on storage without a row get the negated
     * System.nanoTime reading from RecordLoader.
     */
    long dbId;
    /**
     * The duration task stores the MediaPlayer milliseconds divided by 1000.
     */
    int duration;//s
    /**
     * True only when the in_cloud column holds exactly 1.
     */
    boolean inCloud;
    boolean inLocal;
    /**
     * The kind of recording, from rec_type, using the values in RecordLoader.RECORDER_TYPES.
     */
    int type;
    /**
     * The raw sync_dirty integer. RecordCleaner sets it to 1 for local-only rows.
     */
    int syncDirty;

    /**
     * Returns null for a null cursor. Otherwise it reads the current row without moving the
     * cursor. A column the cursor lacks (getColumnIndex returns -1) leaves its field null, 0 or
     * false.
     */
    public static RecordFileInfo createFromCursor(Cursor cursor) {
        RecordFileInfo info = null;
        if (cursor != null) {
            info = new RecordFileInfo();
            int index = cursor.getColumnIndex("_id");
            if (index != -1) {
                info.dbId = cursor.getLong(index);
            }
            index = cursor.getColumnIndex("file_path");
            if (index != -1) {
                info.filePath = cursor.getString(index);
            }
            index = cursor.getColumnIndex("file_name");
            if (index != -1) {
                info.fileName = cursor.getString(index);
            }
            index = cursor.getColumnIndex("file_size");
            if (index != -1) {
                info.size = cursor.getLong(index);
            }
            index = cursor.getColumnIndex("create_time");
            if (index != -1) {
                info.createTime = cursor.getLong(index);
            }
            index = cursor.getColumnIndex("db_sync_time");
            if (index != -1) {
                info.dbSyncTime = cursor.getLong(index);
            }
            index = cursor.getColumnIndex("cloud_sync_time");
            if (index != -1) {
                info.cloudSyncTime = cursor.getLong(index);
            }
            index = cursor.getColumnIndex("sha1");
            if (index != -1) {
                info.sha1 = cursor.getString(index);
            }
            index = cursor.getColumnIndex("file_id");
            if (index != -1) {
                info.fileId = cursor.getString(index);
            }
            index = cursor.getColumnIndex("rec_desc");
            if (index != -1) {
                info.recDesc = cursor.getString(index);
            }
            index = cursor.getColumnIndex("content");
            if (index != -1) {
                info.content = cursor.getString(index);
            }
            index = cursor.getColumnIndex("in_local");
            if (index != -1) {
                // A stored 1 gives true; 0, 2 or any other number gives false.
                info.inLocal = cursor.getInt(index) == 1;
            }
            index = cursor.getColumnIndex("in_cloud");
            if (index != -1) {
                info.inCloud = cursor.getInt(index) == 1;
            }
            index = cursor.getColumnIndex("duration");
            if (index != -1) {
                info.duration = cursor.getInt(index);
            }
            index = cursor.getColumnIndex("rec_type");
            if (index != -1) {
                info.type = cursor.getInt(index);
            }
            index = cursor.getColumnIndex("sync_dirty");
            if (index != -1) {
                info.syncDirty = cursor.getInt(index);
            }
        }
        return info;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\tfilePath = ")
        .append(filePath)
        .append("\r\n\t\tfileName = ")
        .append(fileName)
        .append("\r\n\t\ttype = ")
        .append(type)
        .append("\r\n\t\tid =")
        .append(dbId);
        return builder.toString();
    }
}
