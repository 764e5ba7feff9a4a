/* Stand-in for the maker's record sync SDK: one record of the server. */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.opensdk.pdc.Constants.RecordStatus;

import org.json.JSONObject;

public class SyncRecord {
    public String id;
    public long eTag;
    public RecordStatus status;
    public JSONObject contentJson;
}
