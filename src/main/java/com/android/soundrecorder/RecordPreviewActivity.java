/*
 * Shows the recordings list fragment above a playback seek bar, and drives playback through the
 * bound recorder service. onCreate adds the fragment, then starts and binds the service. Once the
 * service connects, a callback is registered; each state change stores the current file path and
 * posts a seek-bar refresh to the main-thread handler. The refresh hides the bar unless the
 * service is playing or paused, and repeats every 30 ms while playback runs. Dragging the bar
 * pauses playback and restarts it at the released position; back leaves edit mode, returns to the
 * top page, or resets the service and finishes.
 */
package com.android.soundrecorder;

import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import miui.app.Activity;

public class RecordPreviewActivity extends Activity {
    private static final String TAG = "SoundRecorder:RecordPreviewActivity";
    private static final int MSG_UPDATE_SEEKBAR = 3;
    private static final long PROGRESS_UPDATE_INTERVAL = 30L;
    /**
     * Service state codes compared against getState(). Any other value hides the seek bar,
     * including the 0 used when no service is bound.
     */
    private static final int STATE_PLAY = 4;
    private static final int STATE_PLAY_PAUSE = 7;

    private TextView mTxtProgDur;
    private TextView mTxtProgPos;
    private SeekBar mSkbPlayback;
    private LinearLayout mLtSeekBar;
    private RecordListFragment mRecordListFragment;
    private IRecorderService mService;
    private String mCurrentFilePath;
    /**
     * True only between onResume and onPause. Refresh messages that arrive outside that window are
     * dropped, and onResume refreshes directly to catch up.
     */
    private boolean mIsResumed;
    /**
     * Page index that back returns to before finishing; getTopPage reads it from each incoming
     * intent.
     */
    private int mTopPage = 0;

    private IRecorderServiceCallback mRecorderServiceCallback = new RecorderServiceCallback();

    private class RecorderServiceCallback extends IRecorderServiceCallback.Stub {

        @Override
        public void onStateChanged(int state, String filePath) throws RemoteException {
            // Runs on a binder thread, so the view update is handed to mHandler instead of
            // touching views here. The path is kept so that a later seek can start playback on
            // this file.
            mCurrentFilePath = filePath;
            mHandler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
        }

        @Override
        public void onErrorOccurred(int errCode) throws RemoteException {
            Log.w(TAG, "onRecordingError errCode = " + errCode);
        }
        
    }

    /**
     * Created during construction on the main thread, so refresh messages are handled there, where
     * views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SEEKBAR:
                    if (mIsResumed) {
                        updateSeekBar();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds the seek bar from the service's state, position and duration. Pending refreshes are
     * removed first so that at most one stays queued. A new one is queued only while playback runs
     * and isn't paused, which makes this a self-repeating loop that stops on pause or stop.
     */
    private void updateSeekBar() {
        int state = 0;
        try {
            if (mService != null) {
                state = mService.getState();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getState failed", e);
        }

        if (state == STATE_PLAY
                || state == STATE_PLAY_PAUSE) {
            mLtSeekBar.setVisibility(View.VISIBLE);
            mHandler.removeMessages(MSG_UPDATE_SEEKBAR);
            int max = 0;
            int position = 0;
            try {
                if (mService == null) {
                    position = 0;
                } else {
                    position = mService.getPlaybackPosition();
                    max = mService.getPlaybackDuration();
                }
                // Times are divided by 1000 before formatting, so 65400 shows as 65 and the
                // remainder is dropped; the bar itself keeps the undivided values.
                mTxtProgDur.setText(Utils.formatTimeToString(this, max / 1000));
                mTxtProgPos.setText(Utils.formatTimeToString(this, position / 1000));
                mSkbPlayback.setMax(max);
                mSkbPlayback.setProgress(position);

                if (mService != null && mService.isInPlayback() && !mService.isPlaybackPaused()) {
                    requestUpdateSeekBar(PROGRESS_UPDATE_INTERVAL);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "updateSeekBar failed.", e);
            }
        } else {
            mLtSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * A zero or negative delay first clears pending refreshes, so the new one is the only one
     * queued.
     */
    private void requestUpdateSeekBar(long delay) {
        if (delay <= 0) {
            mHandler.removeMessages(MSG_UPDATE_SEEKBAR);
        }
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEKBAR, delay);
    }

    private void bindService() {
        // Starting the service before binding keeps it running after this activity unbinds, as
        // Android does for started services.
        Intent serviceIntent = new Intent(this, RecorderService.class);
        startService(serviceIntent);
        if (!bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind service: " + serviceIntent);
        }
    }

    /**
     * Unregisters the callback while the service reference is still set, then drops the reference
     * so later calls see no service.
     */
    private void unbindService() {
        if (mService != null) {
            try {
                mService.unregisterRecorderCallback(mRecorderServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterRecorderCallback failed", e);
            }
            mService = null;
        }
        // also when the connection callback has not come yet
        unbindService(mServiceConnection);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // mService is null until this runs, which is why every caller checks it first.
            mService = IRecorderService.Stub.asInterface(binder);
            try {
                mService.registerRecorderCallback(mRecorderServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "registerRecorderCallback failed", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected name = " + name);
        }

    };

    @Override
    protected void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_preview);

        mTopPage = getTopPage(getIntent());
        // The flag tells the fragment whether the screen was opened as a ringtone picker. The
        // fragment must exist before initResources places it in the list container.
        mRecordListFragment = new RecordListFragment(
                RingtoneManager.ACTION_RINGTONE_PICKER.equals(getIntent().getAction()));
        mRecordListFragment.parseStartPage(this, getIntent());
        initResources();
        bindService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this instance: the top page and the fragment's start page are read again from the
        // new intent, and then the service's reset is called.
        super.onNewIntent(intent);
        mTopPage = getTopPage(intent);
        mRecordListFragment.parseStartPage(this, intent);
        reset();
    }

    /**
     * The page that back returns to: the cloud page (3) for a cloudrec: intent, else page 0.
     */
    private static int getTopPage(Intent intent) {
        return intent.getData() != null && TextUtils.equals(intent.getData().getScheme(), "cloudrec") ? 3 : 0;
    }

    private void reset() {
        try {
            if (mService != null) {
                mService.reset();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "", e);
        }
    }

    private void initResources() {
        mTxtProgDur = (TextView) findViewById(R.id.tx_prog_dur);
        mTxtProgPos = (TextView) findViewById(R.id.tx_prog_pos);
        mSkbPlayback = (SeekBar) findViewById(R.id.sb_playback);
        mLtSeekBar = (LinearLayout) findViewById(R.id.lt_seekbar);

        mSkbPlayback.setOnSeekBarChangeListener(new SeekBarListener());

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.list_container, mRecordListFragment);
        ft.commit();
    }

    private class SeekBarListener implements OnSeekBarChangeListener {
        /**
         * Last value the bar reported, used as the seek target when the touch ends.
         */
        private int progress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            this.progress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback pauses while the thumb is dragged, so the 30 ms refresh loop stops and
            // doesn't pull the thumb back to the playing position.
            pausePlayback();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            startOrResumePlayback(this.progress);
        }

    }

    private void pausePlayback() {
        if (mService == null) {
            return;
        }
        try {
            mService.pausePlayback();
        } catch (RemoteException e) {
            Log.e(TAG, "pauseRecording failed", e);
        }
    }

    /**
     * When paused, restarts the service's own playback file at pos; otherwise starts
     * mCurrentFilePath from the last state callback. A negative pos falls back to the current
     * position when paused, or to 0 otherwise.
     */
    private void startOrResumePlayback(int pos) {
        if (mService == null) {
            return;
        }
        try {
            if (mService.getState() == STATE_PLAY_PAUSE) {
                mService.startPlayback(pos >= 0 ? pos : mService.getPlaybackPosition(), 
                        mService.getPlaybackFilePath());
            } else {
                mService.startPlayback(pos >= 0 ? pos : 0, mCurrentFilePath);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "playback failed", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // Brings the bar up to date, because refreshes posted while the activity was paused were
        // dropped.
        updateSeekBar();
    }

    @Override
    public void onBackPressed() {
        // Closing edit mode consumes the key first. Only on the top page does back reset the
        // service and finish; from any other page it jumps to the top page.
        if (mRecordListFragment.ensureFinishEditMode()) {
            return;
        } else if (mRecordListFragment.getCurrentPage() == mTopPage) {
            try {
                if (mService != null) {
                    mService.reset();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
            super.onBackPressed();
        } else {
            mRecordListFragment.setCurrentPage(mTopPage);
        }
    }
}
