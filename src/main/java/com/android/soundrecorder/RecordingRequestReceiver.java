/*
 * Handles two broadcast actions. A recording request asks Utils for a path for the given mime type
 * and starts the recorder service recording there; a stop request stops it. Any other action is
 * only logged.
 */
package com.android.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class RecordingRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "SoundRecorder:RecordingRequestReceiver";
    private static final String ACTION_RECORDING_REQUEST = "com.android.soundrecorder.RECORDING_REQUEST";
    private static final String ACTION_RECORDING_STOP = "com.android.soundrecorder.RECORDING_STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECORDING_REQUEST.equals(action)) {
            String mimeType = intent.getStringExtra("mimetype");
            String path = Utils.generateRecordingPath(context, mimeType);
            // An empty path means no recording starts, and nothing is reported to the sender.
            if (!TextUtils.isEmpty(path)) {
                Log.d(TAG, "Recording path = " + path);
                // Missing extras default to high quality and a max_file_size of -1.
                RecorderService.startRecording(context, mimeType, path, intent.getBooleanExtra(
                        "high_quality", true),
                        intent.getLongExtra("max_file_size", -1L),
                        7);
            }
        } else if (ACTION_RECORDING_STOP.equals(action)) {
            RecorderService.stopRecording(context);
        } else {
            Log.e(TAG, "No action matched for action = " + action);
        }
    }
}
