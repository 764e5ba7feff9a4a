package com.android.soundrecorder;

import com.android.soundrecorder.IRecorderServiceCallback;

/**
 * Interface from the clients to RecorderService: recording, playback and their state.
 */
interface IRecorderService {
    void startRecording(String mimeType, String outputfile, boolean isHq, long maxFileSize,
            in String[] extras, int recordingFlag);

    void stopRecording();

    void pauseRecording();

    void resumeRecording();

    boolean isRecording();

    boolean isRecordingPaused();

    boolean canRecordPause();

    long getRecordingDuration();

    int getMaxAmplitude();

    void startPlayback(int seek, String fileToPlay);

    void stopPlayback();

    void pausePlayback();

    boolean isInPlayback();

    boolean isPlaybackPaused();

    int getPlaybackPosition();

    int getPlaybackDuration();

    String getPlaybackFilePath();

    int getState();

    void reset();

    void registerRecorderCallback(IRecorderServiceCallback callback);

    void unregisterRecorderCallback(IRecorderServiceCallback callback);
}
