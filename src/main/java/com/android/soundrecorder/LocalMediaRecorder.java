/*
 * Adapts the framework MediaRecorder to IRecorderProxy, so the recording code drives it through
 * the same calls it uses for the MP3 recorder. Each Local method forwards to the inherited
 * MediaRecorder call of the same role. Only the pause flag is kept here: pauseLocal sets it, and
 * startLocal, resumeLocal and resetLocal clear it. Calls must still follow MediaRecorder's own
 * state order (source, format, encoder, output file, prepare, start), because no method here
 * checks it.
 */
package com.android.soundrecorder;

import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;

/**
 * The framework recorder behind IRecorderProxy, used for amr and 3gpp. It can pause from API 24.
 */
public class LocalMediaRecorder extends MediaRecorder implements IRecorderProxy {
    private boolean mPaused;

    public boolean canPauseLocal() {
        // MediaRecorder has pause() and resume() from API 24 on; below that level those calls do
        // not exist on the framework class.
        return Build.VERSION.SDK_INT >= 24;
    }

    public int getMaxAmplitudeLocal() {
        return getMaxAmplitude();
    }

    public boolean isPausedLocal() {
        return mPaused;
    }

    public void pauseLocal() throws IOException {
        // pause() runs before the flag is set, so if it throws, the flag keeps its previous value.
        pause();
        mPaused = true;
    }

    public void prepareLocal() throws IOException {
        prepare();
    }

    public void releaseLocal() {
        release();
    }

    public void resetLocal() {
        reset();
        // reset() returns the recorder to its idle state, so the flag is cleared along with it.
        mPaused = false;
    }

    public void resumeLocal() throws IllegalStateException, IOException {
        // The flag is cleared only after resume() succeeds; a throwing resume leaves it true.
        resume();
        mPaused = false;
    }

    public void setAudioEncoderLocal(int audioEncoder) {
        setAudioEncoder(audioEncoder);
    }

    public void setAudioEncodingBitRateLocal(int bitRate) {
        setAudioEncodingBitRate(bitRate);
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
        setOutputFormat(outputFormat);
    }

    public void startLocal() throws IllegalStateException, IOException {
        start();
        mPaused = false;
    }

    public void stopLocal() throws IOException {
        stop();
    }

    /**
     * The framework recorder takes no vendor parameters through its public calls, so the scene
     * preset applies to the MP3 recorder only.
     */
    public void setExtraParametersLocal(String params) {
    }
}
