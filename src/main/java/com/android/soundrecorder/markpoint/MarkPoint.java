/*
 * Holds one mark point on a recording: a time offset, a type and a description, plus the fields
 * used to sync it (local row id, recording sha1 or path, cloud record id and eTag).
 * createFromCursor builds one from a provider row, while the sync code fills points directly
 * through the setters.
 */
package com.android.soundrecorder.markpoint;

import android.database.Cursor;

public class MarkPoint {
    private String recordId;
    private long _id;
    private String path;
    private String sha1;
    private long timePoint;
    /**
     * Starts as an empty string rather than null, but createFromCursor can still replace it with a
     * null column value.
     */
    private String desp = "";
    private int type;
    /**
     * Zero means the point has no cloud copy, so deleteSingleMarkPoint queues no remote delete for
     * it.
     */
    private long eTag;

    /**
     * Never returns null: a null cursor gives a point with all fields at their defaults. It reads
     * the cursor's current row without moving it, so the caller must position the cursor first. A
     * column missing from the projection (getColumnIndex returns -1) leaves that field untouched,
     * and path is never read here, so it stays null.
     */
    public static MarkPoint createFromCursor(Cursor cursor){
        MarkPoint point = new MarkPoint();
        if(cursor != null){
            int idIndex = cursor.getColumnIndex("_id");
            if (idIndex != -1) {
              point.set_id(cursor.getLong(idIndex));
            }

            int sha1Index = cursor.getColumnIndex("file_sha1");
            if (sha1Index != -1) {
              point.setSha1(cursor.getString(sha1Index));
            }

            int pointIndex = cursor.getColumnIndex("time_point");
            if (pointIndex != -1) {
              point.setTimePoint(cursor.getLong(pointIndex));
            }

            int descriptionIndex = cursor.getColumnIndex("desp");
            if (descriptionIndex != -1) {
              point.setDesp(cursor.getString(descriptionIndex));
            }

            int typeIndex = cursor.getColumnIndex("type");
            if (typeIndex != -1) {
              point.setType(cursor.getInt(typeIndex));
            }

            int eTagIndex = cursor.getColumnIndex("e_tag");
            if (eTagIndex != -1) {
                point.seteTag(cursor.getLong(eTagIndex));
            }

            int recordIdIndex = cursor.getColumnIndex("record_id");
            if (recordIdIndex != -1) {
                point.setRecordId(cursor.getString(recordIdIndex));
            }
            
        }
        
        return point;
    }
    
    public String getDesp(){
        return desp;
    }
    
    public String getPath(){
        return path;
    }
    
    public String getRecordId(){
        return recordId;
    }
    
    public String getSha1(){
        return sha1;
    }
    
    public long getTimePoint(){
        return timePoint;
    }
    
    public int getType(){
        return type;
    }
    
    public long get_id(){
        return _id;
    }
    
    public long geteTag(){
        return eTag;
    }
    
    public void setDesp(String desp){
        this.desp = desp;
    }
    
    public void setPath(String path){
        this.path = path;
    }
    
    public void setRecordId(String recordId){
        this.recordId = recordId;
    }
    
    public void setSha1(String sha1){
        this.sha1 = sha1;
    }
    
    public void setTimePoint(long timePoint){
        this.timePoint = timePoint;
    }
    
    public void setType(int type){
        this.type = type;
    }
    
    public void set_id(long _id){
        this._id = _id;
    }
    
    public void seteTag(long eTag){
        this.eTag = eTag;
    }
}
