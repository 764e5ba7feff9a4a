/*
 * Declares what a recorder proxy must provide: setters that configure audio capture and the output
 * file, lifecycle calls that take a recording from prepare through release, and queries for pause
 * support, pause state and current amplitude.
 */
package com.android.soundrecorder;

import java.io.IOException;

/**
 * An interface for RecorderProxy.
 */
public interface IRecorderProxy {

    public boolean canPauseLocal();

    public int getMaxAmplitudeLocal();

    public boolean isPausedLocal();

    public void pauseLocal() throws IOException;

    public void prepareLocal() throws IOException;

    public void releaseLocal();

    public void resetLocal();

    /**
     * Callers must handle both IllegalStateException and IOException here, as with startLocal.
     */
    public void resumeLocal() throws IllegalStateException, IOException;

    public void setAudioEncoderLocal(int audioEncoder);

    public void setAudioEncodingBitRateLocal(int bitRate);

    public void setAudioSamplingRateLocal(int samplingRate);

    public void setAudioSourceLocal(int audioSource);

    public void setMaxFileSizeLocal(long maxFileSizeBytes);

    public void setOutputFileLocal(String fileName);

    public void setOutputFormatLocal(int outputFormat);

    public void startLocal() throws IllegalStateException, IOException;

    public void stopLocal() throws IOException;

}
