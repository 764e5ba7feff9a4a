/*
 * Runs audio recording and playback as a service that clients reach either through the
 * IRecorderService binder or through start intents whose "action_type" extra picks an operation.
 * Both routes end in the same local methods. Those methods keep one integer state and post each
 * change, with the matching file path, to registered IRecorderServiceCallback clients through a
 * Handler. Recording goes through IRecorderProxy, backed by a LocalMediaRecorder for 3GPP and AMR
 * or a LocalMp3Recorder otherwise. Playback prepares a MediaPlayer in an AsyncTask and reads its
 * amplitude from a Visualizer. Around both, the service manages a foreground notification, wake
 * locks, audio focus, call state, power and storage events, and an optional mode that mutes
 * streams while recording.
 */
package com.android.soundrecorder;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.media.audiofx.Visualizer;
import android.media.audiofx.Visualizer.OnDataCaptureListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.ChooseLockSettingsHelper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.media.Mp3Recorder;
import miui.media.Mp3Recorder.RecordingErrorListener;
import miui.provider.Recordings;
import miui.util.FeatureParser;

/**
 * Implements the listener interfaces itself, so audio focus changes, MediaRecorder info and
 * errors, storage errors and Mp3Recorder errors all arrive as methods on this object. Most of them
 * end in localStopRecording or in a playback change.
 */
public class RecorderService extends Service implements OnAudioFocusChangeListener,
        OnErrorListener, OnInfoListener, StorageMonitor.StorageListener, RecordingErrorListener {
    /**
     * Streams muted and unmuted as a group by setAntiDisturbMode, and by muteStream except for
     * music; filled once by the static block.
     */
    private static final ArrayList<Integer> AUDIO_STREAM_IDS = new ArrayList<>();
    private static int STREAM_FM;
    private static int STREAM_SYSTEM_ENFORCED;
    /**
     * Path of the file being recorded. It is static so getCurrentRecordingPath can read it without
     * an instance. It is set only after the recorder has started, and cleared once the stopped
     * notification has been built.
     */
    private static String sRecordingFilePath;
    private ActivityManager mActivityManager;
    private AudioManager mAudioManager;
    private Binder mBinder;
    private Handler mHandler;
    /**
     * True between entering and leaving anti-disturb mode; VolumeUpdateReceiver acts on volume and
     * ringer broadcasts only while it is set.
     */
    private boolean mInAntiDisturbMode;
    private KeyguardManager mKeyguardManager;
    /**
     * Keyguard state when the red status bar was last drawn; a lock change while the bar is shown
     * forces a redraw, because the bar text depends on the lock state.
     */
    private boolean mLastLockStatus;
    private ChooseLockSettingsHelper mLockSettings;
    /**
     * Latest peak from the Visualizer callback, already scaled by findMaxAmplitude;
     * getMaxAmplitude returns it while a player exists and no recorder does.
     */
    private int mMaxAmplitudeInPlayBack;
    private MediaPlayer mNoisePlayer;
    private NotificationManager mNotifiManager;
    private OnDataCaptureListener mOnDataCaptureListener;
    /**
     * Ringer mode captured the first time anti-disturb mode is entered during a recording; -1
     * means nothing is saved, and localStopRecording puts it back to -1.
     */
    private int mOriginalPhoneRingerMode;
    /**
     * Marks playback that was paused by a transient focus loss or a call, so that a later focus
     * gain resumes only that kind of pause and not one the user made.
     */
    private boolean mPausedFromAudioFocusLose;
    private final PhoneStateListener mPhoneStateListener;
    private MediaPlayer mPlayer;
    /**
     * Held true for the whole of localStopPlayBack, so that isInPlayBack, isPlayBackPaused and the
     * position and duration getters report no playback while the player is torn down.
     */
    private boolean mPlayerIsStopping;
    private String mPlayingFilePath;
    private PowerReceiver mPowerReceiver;
    private WakeLock mProximityWakeLock;
    private IRecorderProxy mRecorder;
    /**
     * Bit mask stored at each start request: value 1 enables the red status bar, 2 posts a
     * tap-to-open notification after the stop, and 4 enables anti-disturb mode.
     */
    private int mRecordingFlag;
    /**
     * Milliseconds recorded before the current segment, added to at each pause;
     * getRecordingDuration adds the running segment to it for non-MP3 recorders.
     */
    private int mRecordingDuration;
    /**
     * True only when the current pause came from an off-hook call; it gates the idle-call resume
     * chain and hides the foreground-mode status bar.
     */
    private boolean mRecordingPausedFromInCall;
    private RemoteCallbackList<IRecorderServiceCallback> mRemoteCallbacks;
    private boolean mRingerModeFirstChange;
    /**
     * Ringer mode last seen by this service, refreshed each time anti-disturb mode changes it;
     * VolumeUpdateReceiver ignores ringer broadcasts that report this same mode.
     */
    private int mRingerSilentMode;
    /**
     * Non-null while a player is being prepared in the background. Until onPostExecute or
     * localStopPlayBack clears it, playback position and duration read as 0, a pause leaves the
     * player alone, and a repeat start for the same file does nothing.
     */
    private AsyncTask<Void, Void, Boolean> mSetupMediaPlayerTask;
    /**
     * Whether the red status bar is currently shown, so the refresh loop only calls
     * Utils.showExtraStatusBar when the bar must appear, change or disappear.
     */
    private boolean mShowRedstatusbar;
    /**
     * elapsedRealtime at the start of the current recording segment, reset at start and at each
     * resume.
     */
    private long mStartTime;
    /**
     * State sent to callbacks. 0 is set by a notifying playback stop, 1 at recording start and
     * resume, 2 at pause and 3 when a stop begins. 5 is set after a stop whose forLimitation flag
     * is true, 6 while playback is being set up, 4 once it plays, 7 on pause and 8 on completion.
     */
    private int mState;
    private StorageMonitor mStorageMonitor;
    private TelephonyManager mTeleManager;
    private Vibrator mVibrator;
    private Visualizer mVisualizer;
    /**
     * This flag and mRingerModeFirstChange are set on each entry into anti-disturb mode, so
     * VolumeUpdateReceiver skips the first matching broadcast that entry itself causes.
     */
    private boolean mVolumeFirstChange;
    private VolumeUpdateReceiver mVolumeUpdateReceiver;
    private WakeLock mWakeLock;

    /**
     * Creates the binder, Visualizer listener, Handler and call listener as inner objects. The
     * Handler is made with no Looper argument, so it uses the looper of the thread that builds the
     * service, and all of its callback broadcasts run on that thread.
     */
    public RecorderService() {
        this.mRecorder = null;
        this.mPlayer = null;
        this.mNoisePlayer = null;
        this.mState = 0;
        this.mPlayerIsStopping = false;
        this.mStartTime = 0;
        this.mRemoteCallbacks = new RemoteCallbackList<>();
        // Each binder method forwards to the matching private method, logs any exception and
        // rethrows it wrapped in a RuntimeException, so a failure is reported back to the calling
        // client.
        this.mBinder = new IRecorderService.Stub() {
            public int getMaxAmplitude() throws RemoteException {
                try {
                    return RecorderService.this.getMaxAmplitude();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public int getPlaybackPosition() throws RemoteException {
                try {
                    return RecorderService.this.getPlaybackPosition();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public void reset() throws RemoteException {
                try {
                    RecorderService.this.reset();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public int getPlaybackDuration() throws RemoteException {
                try {
                    return RecorderService.this.getPlaybackDuration();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public boolean isInPlayback() throws RemoteException {
                try {
                    return RecorderService.this.isInPlayBack();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public boolean isRecording() throws RemoteException {
                try {
                    return RecorderService.this.isRecording();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public boolean isRecordingPaused() throws RemoteException {
                try {
                    return RecorderService.this.isRecordingPaused();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public boolean isPlaybackPaused() throws RemoteException {
                try {
                    return RecorderService.this.isPlayBackPaused();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public long getRecordingDuration() throws RemoteException {
                try {
                    return RecorderService.this.getRecordingDuration();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public boolean canRecordPause() throws RemoteException {
                try {
                    return RecorderService.this.canRecordPause();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public void startRecording(String mimeType, String outputfile, boolean isHq, long maxFileSize,
                    String[] extras, int recordingFlag) throws RemoteException {
                try {
                    RecorderService.this.localStartRecording(mimeType, outputfile, isHq, maxFileSize, recordingFlag);
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            // forLimitation is true here, so a client stop produces state 3 at once and state 5
            // when the background stop completes.
            public void stopRecording() throws RemoteException {
                try {
                    RecorderService.this.localStopRecording(false, true);
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            // Passing false marks the pause as the user's, so the call-idle retry chain will not
            // resume it.
            public void pauseRecording() throws RemoteException {
                try {
                    RecorderService.this.localPauseRecording(false);
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public void resumeRecording() throws RemoteException {
                try {
                    RecorderService.this.localResumeRecording();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public void registerRecorderCallback(IRecorderServiceCallback callback) throws RemoteException {
                try {
                    // Registration happens under the list lock. A snapshot of the current state is
                    // then posted to the handler, so the new client hears the state at once, on
                    // the handler's thread, instead of waiting for the next change.
                    synchronized (RecorderService.this.mRemoteCallbacks) {
                        RecorderService.this.mRemoteCallbacks.register(callback);
                        RecorderService.this.mHandler.post(new Runnable() {
                            public void run() {
                                String currentFilePath = null;
                                try {
                                    if (RecorderService.this.isRecording()) {
                                        currentFilePath = RecorderService.sRecordingFilePath;
                                    } else if (RecorderService.this.isInPlayBack() || RecorderService.this.mState == 8
                                            || RecorderService.this.mState == 5) {
                                        currentFilePath = RecorderService.this.mPlayingFilePath;
                                    }
                                    callback.onStateChanged(RecorderService.this.mState,
                                            currentFilePath);
                                } catch (RemoteException e) {
                                    Log.e("SoundRecorder:RecorderService", "onRecordingStateChanged failed", e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public void unregisterRecorderCallback(IRecorderServiceCallback cb) throws RemoteException {
                try {
                    synchronized (RecorderService.this.mRemoteCallbacks) {
                        RecorderService.this.mRemoteCallbacks.unregister(cb);
                        // beginBroadcast returns the number of live callbacks and must be paired
                        // with finishBroadcast; here it only counts them. With no clients left and
                        // nothing recording or playing, the service stops itself.
                        int n = RecorderService.this.mRemoteCallbacks.beginBroadcast();
                        RecorderService.this.mRemoteCallbacks.finishBroadcast();
                        if (n <= 0 && !RecorderService.this.isRecording() && !RecorderService.this.isInPlayBack()) {
                            RecorderService.this.stopSelf();
                        }
                    }
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            // This getter and getPlaybackFilePath read fields directly, without the logging
            // wrapper the other methods use.
            public int getState() throws RemoteException {
                return RecorderService.this.mState;
            }

            public String getPlaybackFilePath() throws RemoteException {
                return RecorderService.this.mPlayingFilePath;
            }

            public void startPlayback(int seek, String fileToPlay) throws RemoteException {
                try {
                    RecorderService.this.localStartPlayback(seek, fileToPlay);
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            // Passing true makes the stop report state 0 to clients.
            public void stopPlayback() throws RemoteException {
                try {
                    RecorderService.this.localStopPlayBack(true);
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }

            public void pausePlayback() throws RemoteException {
                try {
                    RecorderService.this.localPausePlayBack();
                } catch (Exception e) {
                    Log.e("SoundRecorder:RecorderService", "", e);
                    throw new RuntimeException(e);
                }
            }
        };
        // Both callbacks store the latest peak. onPostExecute registers this listener with
        // waveform capture off and FFT capture on, so the FFT method is the one that fires.
        this.mOnDataCaptureListener = new OnDataCaptureListener() {
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                RecorderService.this.mMaxAmplitudeInPlayBack = RecorderService.this.findMaxAmplitude(waveform);
            }

            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                RecorderService.this.mMaxAmplitudeInPlayBack = RecorderService.this.findMaxAmplitude(fft);
            }
        };
        this.mLastLockStatus = false;
        this.mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // what 0 broadcasts a state change (arg1 state, obj path), 1 broadcasts an error
                // code in arg1, 2 is one resume attempt in the call-idle retry chain, and 3 is one
                // pass of the status bar refresh loop.
                switch (msg.what) {
                    case 0:
                        RecorderService.this.notifyRecordingStateChanged(msg.arg1, (String) msg.obj);
                        return;
                    case 1:
                        RecorderService.this.notifyRecordingError(msg.arg1);
                        return;
                    case 2:
                        // retries resuming a recording paused by a call, at most three attempts
                        int serialNumber = msg.arg1;
                        Log.d("SoundRecorder:RecorderService", "Try resume when call state idle time = " + serialNumber);
                        // Trace: arg1 0 tries to resume and, on failure, posts arg1 1 after 500
                        // ms. Attempt 1 fails and posts arg1 2. Attempt 2 fails and 3 < 3 is
                        // false, so the chain ends. A successful resume ends it at once.
                        if (serialNumber < 3 && !RecorderService.this.localResumeRecording() && serialNumber + 1 < 3) {
                            Message message = RecorderService.this.mHandler.obtainMessage(2);
                            message.arg1 = serialNumber + 1;
                            RecorderService.this.mHandler.sendMessageDelayed(message, 500);
                            return;
                        }
                        return;
                    case 3:
                        // refreshes the red status bar while recording
                        boolean isLocked = RecorderService.this.mKeyguardManager.isKeyguardLocked();
                        boolean showStatusBar = false;
                        boolean isLedMode = false;
                        boolean isForegroundMode = false;
                        // The bar is considered only with flag bit 1. LED mode needs the keyguard
                        // locked and the LED setting on. Foreground mode needs the screen
                        // unlocked, the SoundRecorder activity not in front and no call-caused
                        // pause. Either mode counts only while recording.
                        if ((RecorderService.this.mRecordingFlag & 1) == 1) {
                            boolean hasLedCtr = SoundRecorderSettings.isLedEnable(RecorderService.this);
                            isLedMode = isLocked && hasLedCtr;
                            boolean isActiveForeground = RecorderService.this.checkActivityForeground();
                            isForegroundMode = !isActiveForeground && !isLocked
                                    && !RecorderService.this.mRecordingPausedFromInCall;
                            showStatusBar = RecorderService.this.isRecording() && (isLedMode || isForegroundMode);
                        }
                        String reason;
                        // Redraws when the bar is needed but hidden, or when it is shown and the
                        // lock state has changed, since the text differs between LED and
                        // foreground mode.
                        if (showStatusBar && !RecorderService.this.mShowRedstatusbar || isLocked != RecorderService.this.mLastLockStatus && RecorderService.this.mShowRedstatusbar) {
                            reason = "";
                            if (isLedMode) {
                                if (RecorderService.this.isRecordingPaused()) {
                                    reason = RecorderService.this.getString(R.string.recording_pause);
                                } else {
                                    reason = RecorderService.this.getString(R.string.recording);
                                }
                            } else if (isForegroundMode) {
                                if (RecorderService.this.isRecordingPaused()) {
                                    reason = RecorderService.this.getString(R.string.recording_pause) + " ";
                                }
                                // Example: in foreground mode while paused, the text is the
                                // recording_pause string, a space, then the recording_foreground
                                // string; while running it is recording_foreground alone.
                                reason = reason + RecorderService.this.getString(R.string.recording_foreground);
                            }
                            // Passes the show flag, the text, whether the timer should run (not
                            // paused) and the current duration in milliseconds.
                            Utils.showExtraStatusBar(RecorderService.this, true, reason, !RecorderService.this.isRecordingPaused(), RecorderService.this.getRecordingDuration());
                            RecorderService.this.mShowRedstatusbar = true;
                            RecorderService.this.mLastLockStatus = isLocked;
                        } else if (!showStatusBar && RecorderService.this.mShowRedstatusbar) {
                            Utils.showExtraStatusBar(RecorderService.this, false, null, false, 0);
                            RecorderService.this.mShowRedstatusbar = false;
                        }
                        // Re-arms itself every 100 ms while a recorder exists; once mRecorder is
                        // null the loop stops after a last pass that hides the bar.
                        if (RecorderService.this.isRecording()) {
                            RecorderService.this.mHandler.sendEmptyMessageDelayed(3, 100);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        };
        this.mOriginalPhoneRingerMode = -1;
        // Any state other than idle (ringing or off-hook) pauses active playback and marks it so
        // the next focus gain can resume it.
        this.mPhoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    if (RecorderService.this.isInPlayBack() && !RecorderService.this.isPlayBackPaused()) {
                        RecorderService.this.mPausedFromAudioFocusLose = true;
                        RecorderService.this.localPausePlayBack();
                    }
                }
                // Off-hook pauses a running recording as paused from a call.
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (RecorderService.this.isRecording() && !RecorderService.this.isRecordingPaused()) {
                        // Passing true records the pause as call-caused, which later lets the idle
                        // branch start the resume retry chain.
                        RecorderService.this.localPauseRecording(true);
                    }
                    return;
                }
                Message msg;
                // Idle starts the resume retry chain only for recordings paused by a call. It
                // also mutes the non-music streams again if the system stream is unmuted.
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (RecorderService.this.isRecording() && RecorderService.this.isRecordingPaused() && RecorderService.this.mRecordingPausedFromInCall) {
                        msg = RecorderService.this.mHandler.obtainMessage(2);
                        msg.arg1 = 0;
                        RecorderService.this.mHandler.sendMessage(msg);
                    }
                    // muteStream skips the music stream, so this restores only the other streams
                    // that ringing unmuted.
                    if (RecorderService.this.isRecording() && !RecorderService.this.mAudioManager.isStreamMute(AudioManager.STREAM_SYSTEM)) {
                        RecorderService.this.muteStream(true);
                        return;
                    }
                    return;
                }
                // While recording, ringing unmutes the ring stream and the other non-music
                // streams, unless the recording silent mode setting is on.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (RecorderService.this.isRecording() && !SoundRecorderSettings.isRecordingSilentModeEnable(RecorderService.this) && RecorderService.this.mAudioManager.isStreamMute(AudioManager.STREAM_RING)) {
                        RecorderService.this.mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
                        RecorderService.this.muteStream(false);
                    }
                }
            }
        };
    }

    static {
        // The notification, music and system streams are always included. The FM and
        // system-enforced constants are looked up by reflection and added only if they exist;
        // otherwise they are set to -1 and left out of the list.
        AUDIO_STREAM_IDS.add(AudioManager.STREAM_NOTIFICATION);
        AUDIO_STREAM_IDS.add(AudioManager.STREAM_MUSIC);
        AUDIO_STREAM_IDS.add(AudioManager.STREAM_SYSTEM);
        try {
            // getField looks up a public static field by name; if it does not exist, the lookup
            // throws and the catch below records -1.
            STREAM_FM = (Integer) AudioManager.class.getField("STREAM_FM").get(null);
            AUDIO_STREAM_IDS.add(STREAM_FM);
        } catch (Exception e) {
            Log.v("SoundRecorder:RecorderService", "FM stream not found");
            STREAM_FM = -1;
        }
        try {
            STREAM_SYSTEM_ENFORCED = (Integer) AudioManager.class.getField("STREAM_SYSTEM_ENFORCED").get(null);
            AUDIO_STREAM_IDS.add(STREAM_SYSTEM_ENFORCED);
        } catch (Exception e) {
            Log.v("SoundRecorder:RecorderService", "System enforced stream not found");
            STREAM_SYSTEM_ENFORCED = -1;
        }
    }

    /**
     * Every bind returns the same stub, so all clients share one recorder and player.
     */
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    /**
     * Reports true only if this package's process has foreground importance and the top task's top
     * activity is SoundRecorder itself; another activity of this app in front counts as not
     * foreground.
     */
    private boolean checkActivityForeground() {
        List<RunningAppProcessInfo> apps = this.mActivityManager.getRunningAppProcesses();
        boolean isAppForeground = false;
        if (apps != null) {
            for (RunningAppProcessInfo appProcess : apps) {
                if (appProcess.processName.equals(getPackageName())) {
                    isAppForeground = appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    break;
                }
            }
        }
        if (!isAppForeground) {
            return false;
        }
        // getRunningTasks(1) returns at most the top task, and only its topActivity class name is
        // compared.
        if (!this.mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName().equals(SoundRecorder.class.getName())) {
            return false;
        }
        return true;
    }

    /**
     * Uses the recorder's amplitude while recording; otherwise the last Visualizer peak while a
     * player exists; otherwise 0.
     */
    private int getMaxAmplitude() {
        if (this.mRecorder == null) {
            if (this.mPlayer == null) {
                return 0;
            }
            return this.mMaxAmplitudeInPlayBack;
        }
        return this.mRecorder.getMaxAmplitudeLocal();
    }

    /**
     * Reads 0 during setup and during stopping, so a client never queries a player that is
     * unprepared or being released.
     */
    private int getPlaybackDuration() {
        if (this.mPlayer == null || this.mPlayerIsStopping || this.mSetupMediaPlayerTask != null) {
            return 0;
        }
        return this.mPlayer.getDuration();
    }

    private int getPlaybackPosition() {
        if (this.mPlayer == null || this.mPlayerIsStopping || this.mSetupMediaPlayerTask != null) {
            return 0;
        }
        return this.mPlayer.getCurrentPosition();
    }

    /**
     * Also true while playback is being set up, because the background task assigns mPlayer before
     * preparing it.
     */
    private boolean isInPlayBack() {
        if (this.mPlayer == null || this.mPlayerIsStopping) {
            return false;
        }
        return true;
    }

    /**
     * True whenever a player exists, is not being stopped and is not playing, which includes the
     * time before the setup task calls start.
     */
    private boolean isPlayBackPaused() {
        if (this.mPlayer == null || this.mPlayerIsStopping || this.mPlayer.isPlaying()) {
            return false;
        }
        return true;
    }

    /**
     * A paused recording still counts as recording. mRecorder is cleared only by the background
     * stop or by releaseRecorder after a failed start.
     */
    private boolean isRecording() {
        return this.mRecorder != null;
    }

    private boolean isRecordingPaused() {
        if (this.mRecorder == null || !this.mRecorder.isPausedLocal()) {
            return false;
        }
        return true;
    }

    /**
     * Takes the largest absolute byte and scales it by 100. Example: {3, -90, 40} gives 90 and
     * returns 9000; the largest possible result is 12800, from -128.
     */
    private int findMaxAmplitude(byte[] data) {
        int maxByte = 0;
        for (byte b : data) {
            if (maxByte < Math.abs(b)) {
                maxByte = Math.abs(b);
            }
        }
        return maxByte * 100;
    }

    /**
     * Recording is stopped first when it is running (state 1); a paused recording blocks playback.
     * A new file, or no player, starts a fresh asynchronous setup. The same file with an idle
     * setup resumes the existing player at seek. The same file with a setup still running does
     * nothing.
     */
    private void localStartPlayback(final int seek, final String fileToPlay) {
        synchronized (this) {
            if (isRecording()) {
                Log.w("SoundRecorder:RecorderService", "Now is recording stop it State:" + this.mState);
                if (this.mState != 1) {
                    return;
                }
                localStopRecording(false, false);
            }
            // A null fileToPlay with an existing player falls through to the resume branch,
            // reusing mPlayingFilePath.
            if ((fileToPlay != null && !fileToPlay.equals(this.mPlayingFilePath)) || this.mPlayer == null) {
                setState(6, fileToPlay);
                // Stops any old player without notifying, so clients see state 6 rather than a
                // brief 0 before the new file plays.
                localStopPlayBack(false);
                this.mPlayingFilePath = fileToPlay;
                this.mSetupMediaPlayerTask = new AsyncTask<Void, Void, Boolean>() {
                    protected Boolean doInBackground(Void... params) {
                        // A missing file posts error 4 and returns false, so onPostExecute resets
                        // the service.
                        if (!new File(RecorderService.this.mPlayingFilePath).exists()) {
                            RecorderService.this.notifyMessage(1, 4, -1, null);
                            return false;
                        }
                        Log.d("SoundRecorder:RecorderService", "init media player");
                        // mPlayer is published before prepare so that isInPlayBack reports true
                        // during setup; the local copy keeps this task working on its own player
                        // if the field changes.
                        RecorderService.this.mPlayer = new MediaPlayer();
                        MediaPlayer player = RecorderService.this.mPlayer;
                        try {
                            // localStopPlayBack cancels this task; each check lets a cancelled
                            // setup stop before the next slow step, and later checks release the
                            // player they built.
                            if (isCancelled()) {
                                return false;
                            }
                            player.setDataSource(fileToPlay);
                            if (isCancelled()) {
                                return false;
                            }
                            player.setOnCompletionListener(new OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    Log.d("SoundRecorder:RecorderService", "player completion mVisualizer = " + RecorderService.this.mVisualizer);
                                    if (RecorderService.this.mVisualizer != null) {
                                        RecorderService.this.mVisualizer.setEnabled(false);
                                    }
                                    RecorderService.this.localStopPlayBack(false);
                                    RecorderService.this.setState(8, RecorderService.this.mPlayingFilePath);
                                }
                            });
                            if (isCancelled()) {
                                return false;
                            }
                            // Earpiece mode plays on the voice call stream in call mode and
                            // holds the proximity wake lock so the screen can switch off near the
                            // ear. localStopPlayBack and localPausePlayBack restore normal mode.
                            if (SoundRecorderSettings.isEarpieceMode(RecorderService.this)) {
                                if (!RecorderService.this.mProximityWakeLock.isHeld()) {
                                    RecorderService.this.mProximityWakeLock.acquire();
                                }
                                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                                RecorderService.this.mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                            } else {
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            }
                            Log.d("SoundRecorder:RecorderService", "prepare for player");
                            // prepare runs synchronously here on the AsyncTask worker thread, not
                            // on the handler's thread.
                            player.prepare();
                            if (isCancelled()) {
                                player.release();
                                return false;
                            }
                            Log.d("SoundRecorder:RecorderService", "start for player");
                            player.start();
                            // Focus is requested after start, and a later loss or gain is handled
                            // by onAudioFocusChange.
                            RecorderService.this.mAudioManager.requestAudioFocus(RecorderService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            // A negative seek starts from the beginning.
                            if (seek >= 0) {
                                player.seekTo(seek);
                            }
                            if (isCancelled()) {
                                player.stop();
                                player.release();
                                return false;
                            }
                            return true;
                        } catch (IOException e) {
                            Log.e("SoundRecorder:RecorderService", "IOException when start playback", e);
                            RecorderService.this.notifyMessage(1, 4, -1, null);
                            player.reset();
                            player.release();
                            RecorderService.this.mPlayer = null;
                            return false;
                        } catch (IllegalStateException e) {
                            Log.e("SoundRecorder:RecorderService", "IllegalState when start playback", e);
                            player.release();
                            RecorderService.this.mPlayer = null;
                            // false makes onPostExecute reset() to the idle state.
                            return false;
                        }
                    }

                    // Runs on the thread that executed the task and under the service lock, so it
                    // cannot interleave with localStopPlayBack. A cancelled task does nothing
                    // here, because the canceller has already cleaned up.
                    protected void onPostExecute(Boolean result) {
                        int captureRate = 80;
                        Log.d("SoundRecorder:RecorderService", "player initing done result = " + result);
                        synchronized (RecorderService.this) {
                            RecorderService.this.mSetupMediaPlayerTask = null;
                            if (isCancelled()) {
                            } else if (result) {
                                RecorderService.this.showPlayBackNotification();
                                RecorderService.this.setState(4, RecorderService.this.mPlayingFilePath);
                                if (RecorderService.this.mVisualizer != null) {
                                    Log.d("SoundRecorder:RecorderService", "releasing visualizer mVisualizer = " + RecorderService.this.mVisualizer);
                                    RecorderService.this.mVisualizer.setEnabled(false);
                                    // An earlier Visualizer bound to an old session is released
                                    // before a new one is bound to this player's session.
                                    RecorderService.this.releaseVisualizer();
                                }
                                RecorderService.this.mVisualizer = new Visualizer(RecorderService.this.mPlayer.getAudioSessionId());
                                Log.d("SoundRecorder:RecorderService", "initing visualizer mVisualizer = " + RecorderService.this.mVisualizer);
                                // captureRate is 80 unless the platform maximum is higher, in
                                // which case the maximum is used.
                                if (Visualizer.getMaxCaptureRate() > 80) {
                                    captureRate = Visualizer.getMaxCaptureRate();
                                }
                                RecorderService.this.mVisualizer.setDataCaptureListener(RecorderService.this.mOnDataCaptureListener, captureRate, false, true);
                                RecorderService.this.mVisualizer.setEnabled(true);
                                Log.d("SoundRecorder:RecorderService", "visualizer inited = " + RecorderService.this.mVisualizer);
                                if (!RecorderService.this.mWakeLock.isHeld()) {
                                    RecorderService.this.mWakeLock.acquire();
                                }
                            } else {
                                // A failed setup calls reset, which tears down and reports state
                                // 0.
                                RecorderService.this.reset();
                            }
                        }
                    }
                };
                this.mSetupMediaPlayerTask.execute();
            } else if (this.mSetupMediaPlayerTask == null) {
                this.mPlayer.seekTo(seek);
                if (SoundRecorderSettings.isEarpieceMode(this)) {
                    if (!this.mProximityWakeLock.isHeld()) {
                        this.mProximityWakeLock.acquire();
                    }
                    this.mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                }
                Log.d("SoundRecorder:RecorderService", "starting player");
                this.mPlayer.start();
                Log.d("SoundRecorder:RecorderService", "enabling visualizer = " + this.mVisualizer);
                this.mVisualizer.setEnabled(true);
                Log.d("SoundRecorder:RecorderService", "visualizer enabled" + this.mVisualizer);
                this.mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                showPlayBackNotification();
                setState(4, this.mPlayingFilePath);
            }
        }
    }

    /**
     * Builds a Handler message and queues it; callers on any thread thus have their broadcasts
     * delivered on the handler's thread.
     */
    private void notifyMessage(int what, int arg1, int arg2, Object obj) {
        this.mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Sends the state to every live callback; a RemoteException from one client is logged and the
     * rest still receive the broadcast.
     */
    private void notifyRecordingStateChanged(int state, String filePath) {
        int n = this.mRemoteCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                this.mRemoteCallbacks.getBroadcastItem(i).onStateChanged(state, filePath);
            } catch (RemoteException e) {
                Log.e("SoundRecorder:RecorderService", "notifyRecordingStarted failed", e);
            }
        }
        this.mRemoteCallbacks.finishBroadcast();
    }

    /**
     * Besides broadcasting, the code is stored under "preference_last_error" when no client is
     * registered, so the error is kept for later reading.
     */
    private void notifyRecordingError(int what) {
        int n = this.mRemoteCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                this.mRemoteCallbacks.getBroadcastItem(i).onErrorOccurred(what);
            } catch (RemoteException e) {
                Log.e("SoundRecorder:RecorderService", "notifyRecordingError failed", e);
            }
        }
        this.mRemoteCallbacks.finishBroadcast();
        if (n <= 0) {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt("preference_last_error", what);
            editor.commit();
        }
    }

    /**
     * A repeated state is dropped, so clients get one message per change.
     */
    private void setState(int state, String filePlaying) {
        if (state != this.mState) {
            this.mState = state;
            notifyMessage(0, this.mState, -1, filePlaying);
        }
    }

    private void showPlayBackNotification() {
        showForegroundNotification(null, getString(R.string.playing), SoundRecorder.class, 0);
    }

    /**
     * Every foreground notification uses the app_name string id. A new call replaces the current
     * notification, and the stopped notification later reuses the same id after stopForeground.
     */
    private void showForegroundNotification(String ticker, String description, Class<?> intentClass, int color) {
        Intent i = new Intent();
        i.setClass(this, intentClass);
        // Bit 8 of the recording flag adds FLAG_ACTIVITY_CLEAR_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if ((this.mRecordingFlag & 8) != 0) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for request 0, so the latest
        // intent flags take effect.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Builder builder = new Builder(this);
        builder.setSmallIcon(R.drawable.status_icon);
        builder.setWhen(0);
        builder.setTicker(ticker);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(description);
        builder.setContentIntent(contentIntent);
        // The light blinks 1000 ms on and 400 ms off, only when the LED setting is on and a
        // nonzero color is given; only the recording notification passes one (opaque red).
        if (SoundRecorderSettings.isLedEnable(this) && color != 0) {
            builder.setLights(color, 1000, 400);
        }
        startForeground(R.string.app_name, builder.build());
    }

    private void showRecordingNotification() {
        showForegroundNotification(getString(R.string.notification_recording), getString(R.string.click_resume_recording), SoundRecorder.class, 0xFFFF0000);
    }

    private void showRecordingPausedNotification() {
        showForegroundNotification(getString(R.string.recording_pause), getString(R.string.recording_pause), SoundRecorder.class, 0);
    }

    /**
     * Drops the foreground notification, optionally alerts, then either cancels everything or,
     * with flag bit 2, posts a dismissible notification that opens SoundRecorder with ACTION_PICK
     * on the recorded file.
     */
    private void showStoppedNotification(boolean playWarningSnd) {
        stopForeground(true);
        if (playWarningSnd) {
            if (this.mVibrator == null) {
                this.mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Pattern: no delay, then three 1000 ms pulses separated by 500 ms pauses; -1 means no
            // repeat.
            this.mVibrator.vibrate(new long[]{0, 1000, 500, 1000, 500, 1000}, -1);
            noise();
        }
        if ((this.mRecordingFlag & 2) != 2) {
            cancelNotification();
            return;
        }
        Intent i = new Intent(this, SoundRecorder.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_PICK);
        // Depends on sRecordingFilePath still being set, which the stop task's onPostExecute
        // guarantees by clearing it only after this call.
        i.setData(Uri.parse(sRecordingFilePath));
        i.putExtra("extra_dirpath", RecorderConstants.PATH_RECORD_ROOT);
        i.putExtra("extra_rectype", "type_rec");
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Builder builder = new Builder(this);
        builder.setSmallIcon(R.drawable.status_icon);
        builder.setContentIntent(pIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentText(getString(R.string.upgrade_to_play));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setTicker(getString(R.string.upgrade_to_play));
        builder.setAutoCancel(true);
        this.mNotifiManager.notify(R.string.app_name, builder.build());
    }

    private void showLowStorageNotification(int errorCode) {
        String text = getString(R.string.insufficient_storage, errorCode);
        showForegroundNotification(text, text, SoundRecorder.class, 0);
    }

    private void cancelNotification() {
        stopForeground(true);
        this.mNotifiManager.cancel(R.string.app_name);
    }

    /**
     * Releases any previous sound first, then plays the raw "finish" resource once on the alarm
     * stream at full volume. The completion listener releases the player; setup exceptions are
     * swallowed and the alert is skipped.
     */
    private void noise() {
        stopNoise();
        if (this.mNoisePlayer == null) {
            this.mNoisePlayer = new MediaPlayer();
        }
        if (this.mNoisePlayer != null) {
            try {
                AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.finish);
                if (fd == null) {
                    return;
                }
                this.mNoisePlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                this.mNoisePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                this.mNoisePlayer.setVolume(1.0f, 1.0f);
                this.mNoisePlayer.setLooping(false);
                this.mNoisePlayer.setOnCompletionListener(new OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        RecorderService.this.stopNoise();
                    }
                });
                this.mNoisePlayer.prepare();
                this.mNoisePlayer.start();
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * Stops and releases the alert player and clears it; an IllegalStateException from stop leaves
     * the field as it was.
     */
    private void stopNoise() {
        if (this.mNoisePlayer != null) {
            try {
                this.mNoisePlayer.stop();
                this.mNoisePlayer.release();
                this.mNoisePlayer = null;
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Fails early with error 2 in privacy mode or when the folder cannot be made. A nonzero
     * storage check goes to onStorageError without starting. An existing recorder makes the call
     * do nothing. Otherwise the recorder is built for the MIME type, prepared, started and
     * announced.
     */
    private void localStartRecording(String mimeType, String outputfile, boolean highQuality, long maxFileSize, int recordingFlag) {
        Log.d("SoundRecorder:RecorderService", "localStartRecording");
        this.mRecordingFlag = recordingFlag;
        if (this.mLockSettings.isPrivacyModeEnabled()) {
            notifyMessage(1, 2, -1, null);
            return;
        }
        if (!ensureDirs(outputfile)) {
            notifyMessage(1, 2, -1, null);
            return;
        }
        // startMonitor returns 0 when recording may proceed; any other code is handled by
        // onStorageError, and no recorder is created in that case.
        int storageFlag = this.mStorageMonitor.startMonitor(this);
        if (storageFlag != 0) {
            onStorageError(storageFlag);
        } else if (this.mRecorder == null) {
            if ("audio/3gpp".equals(mimeType)) {
                LocalMediaRecorder mediaRecorder = new LocalMediaRecorder();
                if (SoundRecorderSettings.isRecordParamsSupported()) {
                    mediaRecorder.setExtraParametersLocal(SoundRecorderSettings.getDefaultRecordingParam(this));
                }
                mediaRecorder.setOnInfoListener(this);
                mediaRecorder.setOnErrorListener(this);
                this.mRecorder = mediaRecorder;
                this.mRecorder.setAudioSourceLocal(MediaRecorder.AudioSource.MIC);
                // 3GPP uses AAC at 160000 bps, sampled at 44100 Hz for high quality or 22050 Hz
                // otherwise.
                int samplingRate = highQuality ? 44100 : 22050;
                this.mRecorder.setAudioSamplingRateLocal(samplingRate);
                this.mRecorder.setOutputFormatLocal(MediaRecorder.OutputFormat.THREE_GPP);
                this.mRecorder.setAudioEncoderLocal(MediaRecorder.AudioEncoder.AAC);
                this.mRecorder.setAudioEncodingBitRateLocal(160000);
            } else if ("audio/amr".equals(mimeType)) {
                LocalMediaRecorder mediaRecorder = new LocalMediaRecorder();
                if (SoundRecorderSettings.isRecordParamsSupported()) {
                    mediaRecorder.setExtraParametersLocal(SoundRecorderSettings.getDefaultRecordingParam(this));
                }
                mediaRecorder.setOnInfoListener(this);
                mediaRecorder.setOnErrorListener(this);
                this.mRecorder = mediaRecorder;
                this.mRecorder.setAudioSourceLocal(MediaRecorder.AudioSource.MIC);
                // AMR uses 24000 bps; high quality picks wideband format and encoder at 16000 Hz,
                // otherwise narrowband at 8000 Hz.
                int samplingRate = highQuality ? 16000 : 8000;
                this.mRecorder.setAudioSamplingRateLocal(samplingRate);
                int format = highQuality ? MediaRecorder.OutputFormat.AMR_WB : MediaRecorder.OutputFormat.AMR_NB;
                this.mRecorder.setOutputFormatLocal(format);
                int encoder = highQuality ? MediaRecorder.AudioEncoder.AMR_WB : MediaRecorder.AudioEncoder.AMR_NB;
                this.mRecorder.setAudioEncoderLocal(encoder);
                this.mRecorder.setAudioEncodingBitRateLocal(24000);
            } else {
                Log.d("SoundRecorder:RecorderService", "initing recorder");
                LocalMp3Recorder mp3Recorder = new LocalMp3Recorder();
                // MP3 bit rate: 64, or 128 with stereo support. Quality setting 1 overrides it to
                // 192 with no VBR quality set; 3 sets VBR quality 9 and any other value sets 6.
                int bitRate = 64;
                if (FeatureParser.getBoolean("support_stereo_record", false)) {
                    bitRate = 128;
                    mp3Recorder.setAudioChannel(AudioFormat.CHANNEL_IN_STEREO);
                }
                int quality = SoundRecorderSettings.getRecordingQuality(this);
                int vbrQuality;
                if (quality == 1) {
                    bitRate = 192;
                } else {
                    if (quality == 3) {
                        vbrQuality = 9;
                    } else {
                        vbrQuality = 6;
                    }
                    mp3Recorder.setVBRQuality(vbrQuality);
                }
                mp3Recorder.setOutBitRate(bitRate);
                mp3Recorder.setQuality(2);
                mp3Recorder.setOnErrorListener(this);
                if (SoundRecorderSettings.isRecordParamsSupported()) {
                    mp3Recorder.setExtraParametersLocal(SoundRecorderSettings.getDefaultRecordingParam(this));
                }
                this.mRecorder = mp3Recorder;
                this.mRecorder.setAudioSourceLocal(MediaRecorder.AudioSource.MIC);
                this.mRecorder.setAudioSamplingRateLocal(44100);
            }
            // 0 or less means no size limit. A positive limit of 1024 or less fails with error 3
            // before preparing; example: 1024 fails and 1025 is applied.
            if (maxFileSize > 0) {
                if (maxFileSize <= 1024) {
                    notifyMessage(1, 3, -1, null);
                    this.mStorageMonitor.stopMonitor();
                    releaseRecorder();
                    return;
                }
                this.mRecorder.setMaxFileSizeLocal(maxFileSize);
            }
            this.mRecorder.setOutputFileLocal(outputfile);
            // A failure in prepare or start posts error 1, stops the storage monitor and releases
            // the recorder, so isRecording reads false again.
            try {
                Log.d("SoundRecorder:RecorderService", "preparing recorder");
                this.mRecorder.prepareLocal();
            } catch (Exception e) {
                Log.e("SoundRecorder:RecorderService", "Exception when preparing recorder", e);
                notifyMessage(1, 1, -1, null);
                this.mStorageMonitor.stopMonitor();
                releaseRecorder();
                return;
            }
            try {
                Log.d("SoundRecorder:RecorderService", "starting recorder");
                this.mRecorder.startLocal();
            } catch (Exception e) {
                Log.e("SoundRecorder:RecorderService", "Exception when starting recorder", e);
                notifyMessage(1, 1, -1, null);
                this.mStorageMonitor.stopMonitor();
                releaseRecorder();
                return;
            }
            Log.d("SoundRecorder:RecorderService", "recorder initing done");
            // The path and state are set only after startLocal succeeds, so a client never sees
            // state 1 for a recorder that failed.
            sRecordingFilePath = outputfile;
            setState(1, sRecordingFilePath);
            showRecordingNotification();
            this.mStartTime = SystemClock.elapsedRealtime();
            this.mRecordingDuration = 0;
            // Removing pending refresh messages first keeps a single 100 ms status bar loop
            // running.
            this.mHandler.removeMessages(3);
            this.mHandler.sendEmptyMessage(3);
            registerPowerReceiver();
            if (!this.mWakeLock.isHeld()) {
                this.mWakeLock.acquire();
            }
            setAntiDisturbMode(true, false);
        }
    }

    /**
     * State 3 and the path hand-off happen at once. Stopping, releasing and registering the file
     * run in an AsyncTask, and state 5 and the stopped notification follow when it finishes.
     * Receiver, wake lock and anti-disturb cleanup run immediately, even if no recorder exists.
     */
    private void localStopRecording(final boolean playWarningSnd, final boolean forLimitation) {
        Log.d("SoundRecorder:RecorderService", "localStopRecording");
        if (this.mRecorder != null) {
            this.mStorageMonitor.stopMonitor();
            setState(3, sRecordingFilePath);
            // The recording becomes the playback file at once, so a playback started right after
            // this stop keeps its own path.
            this.mPlayingFilePath = sRecordingFilePath;
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    if (RecorderService.this.mRecorder != null) {
                        try {
                            // The duration is read before stopLocal, because getRecordingDuration
                            // may ask the recorder itself and mRecorder is cleared right after.
                            long duration = RecorderService.this.getRecordingDuration();
                            Log.d("SoundRecorder:RecorderService", "stopping recorder");
                            RecorderService.this.mRecorder.stopLocal();
                            Log.d("SoundRecorder:RecorderService", "releasing recorder");
                            RecorderService.this.mRecorder.releaseLocal();
                            RecorderService.this.mRecorder = null;
                            Recordings.notifyRecording(RecorderService.this, RecorderService.sRecordingFilePath, duration);
                        } catch (Exception e) {
                            Log.e("SoundRecorder:RecorderService", "runtime exception when stopping recorder", e);
                            // On a failed stop the recorder is reset and released, and the file is
                            // not passed to Recordings.
                            RecorderService.this.releaseRecorder();
                        }
                    }
                    return null;
                }

                protected void onPostExecute(Void result) {
                    Log.d("SoundRecorder:RecorderService", "recorder stop done");
                    if (forLimitation) {
                        RecorderService.this.setState(5, RecorderService.sRecordingFilePath);
                    }
                    // sRecordingFilePath is still set here because the stopped notification uses
                    // it as the intent data. It is cleared only afterwards.
                    RecorderService.this.showStoppedNotification(playWarningSnd);
                    RecorderService.sRecordingFilePath = null;
                }
            }.execute();
        }
        // These steps run whether or not a recorder existed, so a repeated stop simply leaves
        // audio settings and receivers restored.
        unregisterPowerReceiver();
        if (this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }
        setAntiDisturbMode(false, false);
        this.mOriginalPhoneRingerMode = -1;
    }

    private void releaseRecorder() {
        if (this.mRecorder != null) {
            this.mRecorder.resetLocal();
            this.mRecorder.releaseLocal();
            this.mRecorder = null;
        }
    }

    /**
     * Ends any recording or playback without a stop prompt and returns to the idle state 0.
     */
    private void reset() {
        // The false flags skip the warning alert and state 5 for the recording.
        if (isRecording()) {
            localStopRecording(false, false);
        }
        localStopPlayBack(true);
    }

    /**
     * Pauses only if the recorder supports it. The elapsed segment is added to mRecordingDuration.
     * Example: started at 10000 ms and paused at 15000 ms adds 5000. On IOException the state and
     * duration are left unchanged.
     */
    private void localPauseRecording(boolean isPausedFromCall) {
        Log.d("SoundRecorder:RecorderService", "localPauseRecording");
        if (isRecording() && canRecordPause()) {
            Log.d("SoundRecorder:RecorderService", "pausing recording");
            try {
                this.mRecorder.pauseLocal();
                showRecordingPausedNotification();
                setState(2, sRecordingFilePath);
                this.mRecordingPausedFromInCall = isPausedFromCall;
                if (this.mWakeLock.isHeld()) {
                    this.mWakeLock.release();
                }
                Log.d("SoundRecorder:RecorderService", "recorder paused");
                setAntiDisturbMode(false, false);
                this.mRecordingDuration = (int) (this.mRecordingDuration + (SystemClock.elapsedRealtime() - this.mStartTime));
            } catch (IOException e) {
                Log.e("SoundRecorder:RecorderService", "IOException", e);
            }
        }
    }

    /**
     * False when no recorder exists or the recorder reports that it cannot pause.
     */
    private boolean canRecordPause() {
        if (this.mRecorder == null || !this.mRecorder.canPauseLocal()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only if a paused recording really resumed, which the call-idle retry chain
     * relies on. A new segment starts at the current elapsedRealtime, and anti-disturb mode and
     * the wake lock are restored.
     */
    private boolean localResumeRecording() {
        Log.d("SoundRecorder:RecorderService", "localResumeRecording");
        if (!isRecordingPaused()) {
            return false;
        }
        try {
            Log.d("SoundRecorder:RecorderService", "resuming recorder");
            this.mRecorder.resumeLocal();
            setState(1, sRecordingFilePath);
            showRecordingNotification();
            this.mRecordingPausedFromInCall = false;
            if (!this.mWakeLock.isHeld()) {
                this.mWakeLock.acquire();
            }
            setAntiDisturbMode(true, false);
            Log.d("SoundRecorder:RecorderService", "recorder resumed");
            this.mStartTime = SystemClock.elapsedRealtime();
            return true;
        } catch (IllegalStateException e) {
            Log.e("SoundRecorder:RecorderService", "localResumeRecording failed", e);
            return false;
        } catch (IOException e) {
            Log.e("SoundRecorder:RecorderService", "localResumeRecording failed", e);
            return false;
        }
    }

    /**
     * Cancels any pending setup, releases the player and Visualizer, restores normal audio mode,
     * drops focus, the notification and both wake locks. State 0 is reported only when
     * allowNotifyStopped is true.
     */
    private void localStopPlayBack(boolean allowNotifyStopped) {
        Log.d("SoundRecorder:RecorderService", "localStopPlayBack");
        synchronized (this) {
            if (this.mSetupMediaPlayerTask != null) {
                // cancel(true) may interrupt the worker; the task's own isCancelled checks then
                // release whatever it built.
                this.mSetupMediaPlayerTask.cancel(true);
                this.mSetupMediaPlayerTask = null;
            }
            this.mPlayerIsStopping = true;
            Log.d("SoundRecorder:RecorderService", "stopping player ");
            if (this.mPlayer != null) {
                this.mPlayer.stop();
                Log.d("SoundRecorder:RecorderService", "releasing player");
                this.mPlayer.release();
                this.mPlayer = null;
            }
            this.mAudioManager.setMode(AudioManager.MODE_NORMAL);
            Log.d("SoundRecorder:RecorderService", "player released");
            if (allowNotifyStopped) {
                setState(0, null);
            }
            cancelNotification();
            this.mAudioManager.abandonAudioFocus(this);
            Log.d("SoundRecorder:RecorderService", "disabling visualizer in localStopPlayBack mVisualizer = " + this.mVisualizer);
            if (this.mVisualizer != null) {
                this.mVisualizer.setEnabled(false);
                Log.d("SoundRecorder:RecorderService", "releasing visualizer in localStopPlayBack");
                releaseVisualizer();
            }
            this.mVisualizer = null;
            if (this.mProximityWakeLock != null && this.mProximityWakeLock.isHeld()) {
                this.mProximityWakeLock.release();
            }
            if (this.mWakeLock.isHeld()) {
                this.mWakeLock.release();
            }
            this.mPlayerIsStopping = false;
        }
    }

    /**
     * While setup is still running, the player is not paused and no state is reported, but audio
     * mode and wake locks are still reset.
     */
    private void localPausePlayBack() {
        synchronized (this) {
            if (this.mPlayer != null) {
                if (this.mProximityWakeLock != null && this.mProximityWakeLock.isHeld()) {
                    this.mProximityWakeLock.release();
                }
                if (this.mSetupMediaPlayerTask == null) {
                    this.mPlayer.pause();
                    setState(7, this.mPlayingFilePath);
                    cancelNotification();
                }
                this.mAudioManager.setMode(AudioManager.MODE_NORMAL);
                if (this.mWakeLock.isHeld()) {
                    this.mWakeLock.release();
                }
            }
        }
    }

    /**
     * Active only with flag bit 4. Entering saves the ringer mode, registers VolumeUpdateReceiver
     * and mutes the stream group. Leaving unregisters the receiver and unmutes. isFromUser is
     * passed to Utils.setSilentMode.
     */
    private void setAntiDisturbMode(boolean isRecording, boolean isFromUser) {
        if ((this.mRecordingFlag & 4) != 4) {
            return;
        }
        // Stored before any change, so a ringer broadcast that reports this mode is ignored by
        // VolumeUpdateReceiver.
        this.mRingerSilentMode = this.mAudioManager.getRingerMode();
        // remembers the ringer mode from before anti-disturb mode was first entered
        if (isRecording && this.mOriginalPhoneRingerMode == -1) {
            this.mOriginalPhoneRingerMode = this.mRingerSilentMode;
        }
        if (isRecording) {
            if (this.mVolumeUpdateReceiver == null) {
                this.mVolumeUpdateReceiver = new VolumeUpdateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.media.VOLUME_CHANGED_ACTION");
                filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                registerReceiver(this.mVolumeUpdateReceiver, filter);
            }
            this.mRingerModeFirstChange = true;
            this.mVolumeFirstChange = true;
        } else if (this.mVolumeUpdateReceiver != null) {
            unregisterReceiver(this.mVolumeUpdateReceiver);
            this.mVolumeUpdateReceiver = null;
        }
        // Entering always mutes every stream in AUDIO_STREAM_IDS. Leaving unmutes all of them only
        // below API 23 or when the ringer mode saved on entry was normal. Otherwise only the
        // music stream is unmuted.
        if (isRecording || VERSION.SDK_INT < 23 || this.mOriginalPhoneRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            Iterator<Integer> it = AUDIO_STREAM_IDS.iterator();
            while (it.hasNext()) {
                this.mAudioManager.setStreamMute(it.next(), isRecording);
            }
        } else {
            this.mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        // Silent mode is switched on only when the setting allows it, but is always switched off
        // when leaving; the mode is re-read afterwards so the broadcast from this change matches
        // mRingerSilentMode.
        if (SoundRecorderSettings.isRecordingSilentModeEnable(this) || !isRecording) {
            Utils.setSilentMode(this, isRecording, isFromUser);
            this.mRingerSilentMode = this.mAudioManager.getRingerMode();
        }
        this.mInAntiDisturbMode = isRecording;
    }

    /**
     * Mutes or unmutes every stream in AUDIO_STREAM_IDS except music; used around calls so ringing
     * can be heard and is silenced again when the call ends.
     */
    private void muteStream(boolean mute) {
        Iterator<Integer> it = AUDIO_STREAM_IDS.iterator();
        while (it.hasNext()) {
            int stream = it.next();
            // The music stream is never touched here.
            if (stream != AudioManager.STREAM_MUSIC) {
                this.mAudioManager.setStreamMute(stream, mute);
            }
        }
    }

    /**
     * Starts the service with action 1; onStartCommand stops any playback and passes these extras
     * to localStartRecording.
     */
    public static void startRecording(Context context, String mimeType, String outputfile, boolean highQuality, long maxFileSize, int recordingFlag) {
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 1);
        intent.putExtra("mimetype", mimeType);
        intent.putExtra("path", outputfile);
        intent.putExtra("high_quality", highQuality);
        intent.putExtra("max_file_size", maxFileSize);
        intent.putExtra("recording_flag", recordingFlag);
        context.startService(intent);
    }

    /**
     * Sends action 6, which onStartCommand handles by stopping active playback and reporting state
     * 0.
     */
    public static void stopPlayBack(Context context, boolean allowNotifyStopped) {
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 6);
        context.startService(intent);
    }

    /**
     * Sends action 2, a stop with forLimitation true and no warning alert.
     */
    public static void stopRecording(Context context) {
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 2);
        context.startService(intent);
    }

    /**
     * Registered once per recording; shutdown, screen and battery broadcasts go to PowerReceiver
     * until localStopRecording unregisters it.
     */
    private void registerPowerReceiver() {
        if (this.mPowerReceiver == null) {
            this.mPowerReceiver = new PowerReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(this.mPowerReceiver, intentFilter);
        }
    }

    private void unregisterPowerReceiver() {
        if (this.mPowerReceiver != null) {
            unregisterReceiver(this.mPowerReceiver);
            this.mPowerReceiver = null;
        }
    }

    /**
     * Example: "/a/b/c.mp3" needs "/a/b"; it returns true if the folder exists or mkdirs creates
     * it, false otherwise.
     */
    private boolean ensureDirs(String filePath) {
        File tmp = new File(filePath);
        tmp = tmp.getParentFile();
        if (tmp.exists() || tmp.mkdirs()) {
            return true;
        }
        return false;
    }

    /**
     * Transient loss pauses playback and marks it for resume; permanent loss stops it with state
     * 0; any gain resumes only a marked pause at the current position, through the existing-player
     * branch of localStartPlayback.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (!isPlayBackPaused()) {
                    this.mPausedFromAudioFocusLose = true;
                    localPausePlayBack();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isInPlayBack()) {
                    localStopPlayBack(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (isPlayBackPaused() && this.mPausedFromAudioFocusLose) {
                    localStartPlayback(getPlaybackPosition(), this.mPlayingFilePath);
                    this.mPausedFromAudioFocusLose = false;
                }
                break;
            default:
        }
    }

    /**
     * Gets the system services and creates the two wake locks (proximity screen-off for earpiece
     * playback, partial for recording and playback) before any command runs; call-state listening
     * begins here and ends in onDestroy.
     */
    public void onCreate() {
        super.onCreate();
        this.mRecorder = null;
        this.mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SoundRecorder:RecorderService");
        this.mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.mTeleManager.listen(this.mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");
        this.mStorageMonitor = new StorageMonitor(this);
        this.mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        this.mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        this.mLockSettings = new ChooseLockSettingsHelper(this);
    }

    /**
     * action_type 1 starts recording, 2 stops it, 5 plays "path" from "percentage", 6 stops
     * playback, 7 pauses playback, 8 pauses recording and 9 resumes it; other values are ignored.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle myBundle = intent.getExtras();
        if (myBundle != null) {
            if (!myBundle.containsKey("action_type")) {
                return START_NOT_STICKY;
            }
            if (this.mAudioManager == null) {
                this.mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            switch (myBundle.getInt("action_type", 0)) {
                case 1:
                    if (isInPlayBack()) {
                        localStopPlayBack(false);
                    }
                    localStartRecording(myBundle.getString("mimetype"), myBundle.getString("path"), myBundle.getBoolean("high_quality"), myBundle.getLong("max_file_size"), myBundle.getInt("recording_flag"));
                    break;
                case 2:
                    localStopRecording(false, true);
                    break;
                case 5:
                    localStartPlayback(myBundle.getInt("percentage"), myBundle.getString("path"));
                    break;
                case 6:
                    if (isInPlayBack()) {
                        localStopPlayBack(true);
                        break;
                    }
                    break;
                case 7:
                    localPausePlayBack();
                    break;
                case 8:
                    localPauseRecording(false);
                    break;
                case 9:
                    localResumeRecording();
                    break;
            }
        }
        // Not sticky in every path, so the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Stops call-state updates and releases the partial wake lock.
     */
    public void onDestroy() {
        this.mTeleManager.listen(this.mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * When the last client unbinds while idle, the service stops itself; an active recording or
     * playback keeps it running.
     */
    public boolean onUnbind(Intent intent) {
        if (!isRecording() && !isInPlayBack()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            // Reaching the maximum duration or file size reports error 3, and anything else reports
            // error 1. Every info event stops the recording
            // with the warning alert.
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                notifyMessage(1, 3, -1, null);
                break;
            default:
                notifyMessage(1, 1, -1, null);
                break;
        }
        localStopRecording(true, true);
    }

    /**
     * Any MediaRecorder error posts error 1 and stops with the warning alert.
     */
    public void onError(MediaRecorder mr, int what, int extra) {
        notifyMessage(1, 1, -1, null);
        localStopRecording(true, true);
    }

    /**
     * Code 1 only shows a low-storage notification. Codes 2 and 3 post errors 6 and 7 and stop
     * with the alert. Other codes are ignored.
     */
    public void onStorageError(int errorCode) {
        switch (errorCode) {
            case 1:
                showLowStorageNotification(1);
                return;
            case 2:
                notifyMessage(1, 6, -1, null);
                localStopRecording(true, true);
                return;
            case 3:
                notifyMessage(1, 7, -1, null);
                localStopRecording(true, true);
                return;
            default:
                return;
        }
    }

    /**
     * Maps Mp3Recorder error 5 to 2, 8 to 8, and 7 and anything else to 1; every error then stops
     * the recording with the warning alert.
     */
    public void onError(Mp3Recorder recorder, int error) {
        switch (error) {
            case 5:
                notifyMessage(1, 2, -1, null);
                break;
            case 7:
                notifyMessage(1, 1, -1, null);
                break;
            case 8:
                notifyMessage(1, 8, -1, null);
                break;
            default:
                notifyMessage(1, 1, -1, null);
                break;
        }
        localStopRecording(true, true);
    }

    /**
     * Below API 21, unless the device feature flag is set, release is delayed 100 ms through a
     * runnable that keeps its own reference; otherwise it is immediate. Either way the caller may
     * clear or replace mVisualizer right after.
     */
    private void releaseVisualizer() {
        if (VERSION.SDK_INT < 21 && !FeatureParser.getBoolean("is_xiaomi_device", false)) {
            this.mHandler.postDelayed(new DelayReleaseVisualizerRunnable(this.mVisualizer), 100);
        } else {
            this.mVisualizer.release();
        }
    }

    /**
     * MP3 recorders report their own time. Other recorders use saved segments plus the running
     * one. Example: 5000 ms saved, resumed at 20000 ms, now 23000 ms gives 8000; while paused it
     * returns 5000.
     */
    private long getRecordingDuration() {
        if (this.mRecorder instanceof LocalMp3Recorder) {
            return ((LocalMp3Recorder) this.mRecorder).getRecordingTimeInMillis();
        }
        if (isRecordingPaused()) {
            return this.mRecordingDuration;
        }
        return (SystemClock.elapsedRealtime() - this.mStartTime) + this.mRecordingDuration;
    }

    /**
     * Releases the Visualizer it was given, not whatever mVisualizer holds when it runs.
     */
    class DelayReleaseVisualizerRunnable implements Runnable {
        private Visualizer mRunnableVisualizer;

        public DelayReleaseVisualizerRunnable(Visualizer v) {
            this.mRunnableVisualizer = v;
        }

        public void run() {
            if (this.mRunnableVisualizer != null) {
                this.mRunnableVisualizer.release();
                Log.d("SoundRecorder:RecorderService", "visualizer" + this.mRunnableVisualizer + " released in DelayReleaseVisualizerRunnable");
            }
        }
    }

    /**
     * Stops recording on shutdown or on a low battery while unplugged, re-posts the recording
     * notification on screen off, and restarts the status bar loop on screen and unlock changes.
     */
    private class PowerReceiver extends BroadcastReceiver {
        private boolean mIsBatteryFirstCheck;
        private boolean mIsCheckBattery;

        private PowerReceiver() {
            this.mIsBatteryFirstCheck = true;
            this.mIsCheckBattery = true;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                RecorderService.this.localStopRecording(false, true);
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Missing extras default to full (100) and unplugged (0), so an incomplete
                // broadcast never triggers the low-battery stop.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                boolean isPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                if (!isPlugged && level < 5) {
                    // ACTION_BATTERY_CHANGED is sticky, so the first broadcast arrives on
                    // registration. If that one is already below 5% and unplugged, checks are
                    // disabled for this receiver's life, and a recording started on low battery is
                    // not stopped.
                    if (this.mIsBatteryFirstCheck) {
                        this.mIsCheckBattery = false;
                    }
                    if (this.mIsCheckBattery) {
                        RecorderService.this.localStopRecording(true, true);
                        RecorderService.this.notifyMessage(1, 5, -1, null);
                    }
                }
                this.mIsBatteryFirstCheck = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (RecorderService.this.isRecording() && !RecorderService.this.isRecordingPaused()) {
                    RecorderService.this.showRecordingNotification();
                }
            }
            // Restarting message 3 at once updates the bar for the new lock or screen state
            // instead of waiting for the next 100 ms pass.
            if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                RecorderService.this.mHandler.removeMessages(3);
                RecorderService.this.mHandler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Registered only during anti-disturb mode; a user volume or ringer change while recording
     * ends that mode.
     */
    private class VolumeUpdateReceiver extends BroadcastReceiver {
        private VolumeUpdateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                if (RecorderService.this.isRecording() && RecorderService.this.mInAntiDisturbMode) {
                    // A volume change on any stream except alarm leaves anti-disturb mode. The
                    // first broadcast after entering is skipped, because entering mutes streams
                    // itself.
                    if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) != AudioManager.STREAM_ALARM && !RecorderService.this.mVolumeFirstChange) {
                        RecorderService.this.setAntiDisturbMode(false, false);
                    }
                }
                RecorderService.this.mVolumeFirstChange = false;
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                // Missing ringer extra defaults to the stored mode, which makes the broadcast
                // count as no change.
                int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, RecorderService.this.mRingerSilentMode);
                if (RecorderService.this.isRecording() && RecorderService.this.mInAntiDisturbMode && ringerMode != RecorderService.this.mRingerSilentMode) {
                    if (!RecorderService.this.mRingerModeFirstChange) {
                        // isFromUser true tells Utils.setSilentMode the ringer was changed by the
                        // user; the first differing broadcast after entry is skipped instead.
                        RecorderService.this.setAntiDisturbMode(false, true);
                    }
                    RecorderService.this.mRingerModeFirstChange = false;
                }
            }
        }
    }

    /**
     * Null when no recording has started since the last stopped notification, or when the last
     * start failed.
     */
    public static String getCurrentRecordingPath() {
        return sRecordingFilePath;
    }
}
