/*
 * Adapts the Mp3Recorder to IRecorderProxy, so the same recording calls drive it as drive the
 * framework recorder. Most methods forward directly. The pause state comes from the recorder
 * itself rather than from a field here. Pausing is offered on every API level, the bit rate is
 * converted on the way in, and the scene parameters are passed on instead of being dropped.
 */
package com.android.soundrecorder;

import java.io.IOException;

import miui.media.Mp3Recorder;

/**
 * The MP3 recorder behind IRecorderProxy. Output format and encoder are fixed to MP3, so those two
 * calls have nothing to set.
 */
public class LocalMp3Recorder extends Mp3Recorder implements IRecorderProxy {

    public boolean canPauseLocal() {
        return true;
    }

    public int getMaxAmplitudeLocal() {
        return getMaxAmplitude();
    }

    public boolean isPausedLocal() {
        return isPaused();
    }

    public void pauseLocal() throws IOException {
        pause();
    }

    public void prepareLocal() throws IOException {
        prepare();
    }

    public void releaseLocal() {
        release();
    }

    public void resetLocal() {
        reset();
    }

    public void resumeLocal() throws IllegalStateException, IOException {
        resume();
    }

    public void setAudioEncoderLocal(int audioEncoder) {
    }

    /**
     * Takes bits per second, as MediaRecorder does; the MP3 recorder counts in kbit/s.
     */
    public void setAudioEncodingBitRateLocal(int bitRate) {
        // Integer division truncates: 128000 becomes 128, 127999 becomes 127, and any rate under
        // 1000 becomes 0.
        setOutBitRate(bitRate / 1000);
    }

    public void setAudioSamplingRateLocal(int samplingRate) {
        setAudioSamplingRate(samplingRate);
    }

    public void setAudioSourceLocal(int audioSource) {
        setAudioSource(audioSource);
    }

    public void setMaxFileSizeLocal(long maxFileSizeBytes) {
        setMaxFileSize(maxFileSizeBytes);
    }

    public void setOutputFileLocal(String fileName) {
        setOutputFile(fileName);
    }

    public void setOutputFormatLocal(int outputFormat) {
    }

    public void startLocal() throws IllegalStateException, IOException {
        start();
    }

    public void stopLocal() throws IOException {
        stop();
    }

    public void setExtraParametersLocal(String params) {
        setExtraParameters(params);
    }
}
