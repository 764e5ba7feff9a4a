/*
 * Stand-in for the phone maker's MP3 recorder. The microphone is a device, so its input is
 * silence; what the caller sets shapes a real MPEG-1 Layer III file of silent frames, written
 * while recording: the bit rate (CBR), or the VBR quality, which goes into a Xing tag as LAME
 * writes it (100 - 10 * vbrQuality - quality), the channels, the rate and the size limit.
 * Errors reach the RecordingErrorListener: 5 when the output cannot be written, 8 when the size
 * limit is reached. (The encoder of de.sciss:jump3r writes no Xing tag, which Mp3InfoGetter reads,
 * so the frames are written here.)
 */
package miui.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder {
    public interface RecordingErrorListener {
        void onError(Mp3Recorder recorder, int error);
    }

    private static final int[] BIT_RATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private static final int SAMPLES_PER_FRAME = 1152;
    private static final int SILENT_VBR_BIT_RATE = 32;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private RecordingErrorListener mListener;
    private String mOutputFile;
    private int mSampleRate = 44100;
    private boolean mStereo;
    private int mBitRate = 128;
    private int mVbrQuality = -1;
    private int mQuality = 5;
    private long mMaxFileSize = -1;
    private FileOutputStream mOut;
    private long mWrittenBytes;
    private long mWrittenFrames;
    private long mTimeBeforeResume;
    private long mResumeTime;
    private boolean mRecording;
    private boolean mPaused;
    private boolean mLimitReached;
    private Thread mWriter;

    public void setOnErrorListener(RecordingErrorListener listener) {
        mListener = listener;
    }

    /**
     * The source is ignored in this stub, unlike the maker's recorder, which records from the
     * source it is given.
     */
    public void setAudioSource(int source) {
    }

    public void setAudioSamplingRate(int rate) {
        mSampleRate = rate;
    }

    /** 12 is the framework's CHANNEL_IN_STEREO; anything else records mono. */
    public void setAudioChannel(int channelConfig) {
        mStereo = channelConfig == 12;
    }

    /** In kbit/s. */
    public void setOutBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    /** 0 (best) to 9; setting it makes the file VBR. */
    public void setVBRQuality(int vbrQuality) {
        mVbrQuality = vbrQuality;
    }

    /** The encoder's algorithm quality, 0 (best) to 9. */
    public void setQuality(int quality) {
        mQuality = quality;
    }

    public void setMaxFileSize(long maxFileSize) {
        mMaxFileSize = maxFileSize;
    }

    public void setOutputFile(String path) {
        mOutputFile = path;
    }

    public void setExtraParameters(String params) {
    }

    public void prepare() throws IOException {
        if (mOutputFile == null) {
            throw new IOException("No output file");
        }
        mOut = new FileOutputStream(mOutputFile);
        mWrittenBytes = 0;
        mWrittenFrames = 0;
        mLimitReached = false;
        if (mVbrQuality >= 0) {
            writeXingFrame();
        }
    }

    public synchronized void start() {
        if (mOut == null) {
            throw new IllegalStateException("Not prepared");
        }
        mTimeBeforeResume = 0;
        mResumeTime = SystemClock.elapsedRealtime();
        mRecording = true;
        mPaused = false;
        mWriter = new Thread("Mp3Recorder") {
            @Override
            public void run() {
                while (writeDueFrames()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mWriter.start();
    }

    public synchronized void pause() {
        if (mRecording && !mPaused) {
            writeDueFrames();
            mTimeBeforeResume = getRecordingTimeInMillis();
            mPaused = true;
        }
    }

    public synchronized void resume() {
        if (!mRecording) {
            throw new IllegalStateException("Not recording");
        }
        if (mPaused) {
            mResumeTime = SystemClock.elapsedRealtime();
            mPaused = false;
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    public synchronized long getRecordingTimeInMillis() {
        if (!mRecording || mPaused) {
            return mTimeBeforeResume;
        }
        return mTimeBeforeResume + SystemClock.elapsedRealtime() - mResumeTime;
    }

    /** The input is silence. */
    public int getMaxAmplitude() {
        return 0;
    }

    public void stop() throws IOException {
        Thread writer;
        synchronized (this) {
            if (!mRecording) {
                return;
            }
            writeDueFrames();
            mTimeBeforeResume = getRecordingTimeInMillis();
            mRecording = false;
            writer = mWriter;
            mWriter = null;
        }
        if (writer != null) {
            writer.interrupt();
        }
        closeOutput();
    }

    public synchronized void reset() {
        mRecording = false;
        if (mWriter != null) {
            mWriter.interrupt();
            mWriter = null;
        }
        try {
            closeOutput();
        } catch (IOException e) {
            // nothing more can be written to it
        }
    }

    public void release() {
        reset();
    }

    private void closeOutput() throws IOException {
        if (mOut != null) {
            mOut.close();
            mOut = null;
        }
    }

    private int frameBitRate() {
        return mVbrQuality >= 0 ? SILENT_VBR_BIT_RATE : mBitRate;
    }

    private int frameLength(int bitRate) {
        return 144000 * bitRate / mSampleRate;
    }

    private byte[] frame(int bitRate) {
        int bitRateIndex = 0;
        for (int i = 1; i < BIT_RATES.length; i++) {
            if (BIT_RATES[i] <= bitRate) {
                bitRateIndex = i;
            }
        }
        int rateIndex = 0;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == mSampleRate) {
                rateIndex = i;
            }
        }
        byte[] frame = new byte[frameLength(BIT_RATES[bitRateIndex])];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) ((bitRateIndex << 4) | (rateIndex << 2));
        frame[3] = (byte) (mStereo ? 0x00 : 0xC0);
        // zero side information and main data decode as silence
        return frame;
    }

    private void writeXingFrame() throws IOException {
        byte[] frame = frame(SILENT_VBR_BIT_RATE);
        int offset = 4 + (mStereo ? 32 : 17);
        byte[] tag = {'X', 'i', 'n', 'g', 0, 0, 0, 8};
        System.arraycopy(tag, 0, frame, offset, tag.length);
        int quality = Math.max(0, 100 - 10 * mVbrQuality - mQuality);
        frame[offset + 11] = (byte) quality;
        mOut.write(frame);
        mWrittenBytes += frame.length;
    }

    /** Writes the frames that the recording time so far calls for; false once it has to stop. */
    private synchronized boolean writeDueFrames() {
        if (!mRecording || mOut == null || mLimitReached) {
            return false;
        }
        long due = getRecordingTimeInMillis() * mSampleRate / 1000 / SAMPLES_PER_FRAME;
        try {
            while (mWrittenFrames < due) {
                byte[] frame = frame(frameBitRate());
                if (mMaxFileSize > 0 && mWrittenBytes + frame.length > mMaxFileSize) {
                    mLimitReached = true;
                    reportError(8);
                    return false;
                }
                mOut.write(frame);
                mWrittenBytes += frame.length;
                mWrittenFrames++;
            }
        } catch (IOException e) {
            reportError(5);
            return false;
        }
        return true;
    }

    private void reportError(final int error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(Mp3Recorder.this, error);
                }
            }
        });
    }
}
