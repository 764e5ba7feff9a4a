package com.android.soundrecorder;

/**
 * Callback from RecorderService to its clients: state changes and errors.
 */
interface IRecorderServiceCallback {
    void onStateChanged(int state, String path);

    void onErrorOccurred(int error);
}
