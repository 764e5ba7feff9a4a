/*
 * Fixed folders for recordings, built once when the class loads: a sound_recorder root under the
 * external MIUI directory, with call_rec and fm_rec subfolders.
 */
package com.android.soundrecorder;

import miui.os.Environment;

public class RecorderConstants {
    public static final String PATH_RECORD_ROOT = Environment.getExternalStorageMiuiDirectory().getAbsolutePath() + "/sound_recorder";
    public static final String PATH_RECORD_CALL;
    public static final String PATH_RECORD_FM;
    public static final String PATH_RECORD_CLOUD;
    public static final String PATH_RECORD_CALL_CLOUD;
    public static final String PATH_RECORD_FM_CLOUD;

    static {
        PATH_RECORD_CALL = PATH_RECORD_ROOT + "/call_rec";
        PATH_RECORD_FM = PATH_RECORD_ROOT + "/fm_rec";
        // The micloud folder repeats the call_rec and fm_rec layout below it.
        PATH_RECORD_CLOUD = PATH_RECORD_ROOT + "/micloud";
        PATH_RECORD_CALL_CLOUD = PATH_RECORD_CLOUD + "/call_rec";
        PATH_RECORD_FM_CLOUD = PATH_RECORD_CLOUD + "/fm_rec";
    }
}
