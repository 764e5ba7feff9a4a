/*
 * Pairs a list of RecordFileInfo entries with a string token.
 */
package com.android.soundrecorder;

import java.util.ArrayList;

public class RecordFileListResponse {
    ArrayList<RecordFileInfo> mFileList;
    String mToken;
}
