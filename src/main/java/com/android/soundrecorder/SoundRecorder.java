/*
 * Records and plays audio through a separately started and bound recorder service, reached over
 * the IRecorderService binder interface. The service reports errors and state changes through a
 * registered callback. That callback posts numbered messages to mHandler, and the handler
 * re-queries the service to rebuild the button set, timer, spectrum, seek bar and mark points. The
 * launching intent chooses the mode. A record-sound or get-content request runs a picker mode that
 * returns the finished file to the caller. A pick request with a record type opens the list
 * fragment, and a view request plays the given file once the service is reset. Nearly every
 * service call first checks mService for null, because the binding completes asynchronously after
 * onCreate.
 */
package com.android.soundrecorder;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.markpoint.MarkPoint;
import com.android.soundrecorder.markpoint.MarkPointIndicatorView;
import com.android.soundrecorder.markpoint.MarkpointAdapter;
import com.android.soundrecorder.markpoint.MarkpointAdapter.IRecordMarkPointCallback;
import com.android.soundrecorder.markpoint.MarkpointAdapter.IRecordMarkPointCallback.OPERATE_TYPE;
import com.android.soundrecorder.markpoint.MarkpointAdapter.ItemViewClickListener;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;

import miui.app.Activity;
import miui.app.AlertDialog;

/**
 * Holds no model of its own: the service's integer state is fetched on each refresh, and the
 * fields below only cache UI mode, timing and pending intentions between refreshes.
 */
public class SoundRecorder extends Activity implements View.OnClickListener {
    private View mRecordMarkListTopLine;
    private ListView mRecordMarkList;
    private TextView mTxtTimer;

    private ImageButton mBtnRecord;
    private ImageButton mBtnRecordPause;
    private ImageButton mBtnRecordStop;
    private ImageButton mBtnList;
    private ImageButton mBtnPlay;
    private ImageButton mBtnPlayPause;
    private ImageButton mBtnDelete;
    private ImageButton mBtnFinish;
    private ImageButton mBtnFlag;

    private ImageButton mBtnPickerModePlay;
    private ImageButton mBtnPickerModePlayPause;
    private ImageButton mBtnStop;

    private ImageView mImgQualityFlag;

    private RecordListFragment mRecordListFragment;

    /**
     * Only "audio/3gpp", "audio/mpeg" and "audio/amr" survive the picker-intent check; any other
     * type is replaced by the settings default. onResume also resets it to that default unless
     * picker mode has an intent type.
     */
    private String mRecordingMimeType = "audio/mpeg";
    /**
     * True while the activity serves a record-sound or get-content request. It switches the button
     * set, suppresses the quality flag, and makes the activity finish when it leaves the
     * foreground.
     */
    private boolean mIsPickNewRecord = false;
    private boolean mIsViewMode = false;
    /**
     * Byte cap from the picker intent, or -1 when none was given. With -1 the duration toast is
     * skipped, and the value is still passed to startRecording.
     */
    private long mMaxFileSize = -1;
    /**
     * File to play once the service reaches state 0 after a reset. It is cleared right after
     * playback starts so the file plays only once.
     */
    private String mViewRecordPath = null;
    /**
     * Label shown in the size-limit messages. Error code 3 shows a dialog only when this is
     * non-empty.
     */
    private String mCallingApp;

    private AudioManager mAudioManager;
    private String mCurrentFilePath;
    private AudioFocusListener mOnAudioFocusChangeListener;

    private TelephonyManager mTeleManager;
    /**
     * Set in onResume and cleared in onPause. Handler messages 1, 2, 3 and 6 and the mark-point
     * callback do nothing while it is false, so views are not refreshed in the background.
     */
    private boolean mIsResumed;

    private RecordingViewSwitcher mVsContent;
    /**
     * Last known length in milliseconds, taken from recording duration or playback duration. It
     * sizes the seek bar and the mark indicator when the service is not in playback.
     */
    private int mCurrentDuration;
    private SpectrumView mSpectrumView;
    private MarkPointIndicatorView mPointIndicatorView;
    private LinearLayout mLtSeekBar;
    private TextView mTxtProgPos;
    private TextView mTxtProgDur;
    private SeekBar mSkbPlayback;

    private MarkpointAdapter mMarkpointAdapter;
    private MarkpointCallback mMarkpointCallback;

    private BroadcastReceiver mScreenReceiver;
    /**
     * Set by the screen-off receiver and cleared at the end of onResume. The delayed picker check
     * in onPause uses it to tell a screen-off pause from the user leaving the app.
     */
    private boolean mPauseFromScreenOff;

    /**
     * Static cache so every instance of the activity reuses one Typeface per asset path instead of
     * loading the font file again.
     */
    private static final HashMap<String, Typeface> sTypeFaceMap =
            new HashMap<String, Typeface>();

    private RecorderServiceCallback mRecorderServiceCallback;
    private IRecorderService mService;
    private ServiceConnection mServiceConnection;

    private boolean mIsInRecordList;
    /**
     * Set when recording was asked for during playback. Playback is stopped first, and the state-0
     * callback then starts recording.
     */
    private boolean mIsPendingRecordingCommand;

    /**
     * Time of the last back press while recording in picker mode. A second press within 3000 ms
     * stops recording.
     */
    private long mLastBackPressedTime;
    /**
     * Throttle timestamp shared by all buttons except the flag button.
     */
    private long mLastClickTime;
    /**
     * Service state seen by the previous updateMarkpoints call. updateUi reads it before
     * updateMarkpoints overwrites it, because message 1 is queued ahead of message 5.
     */
    private long mLastState;
    /**
     * Set on connect when the service is already in state 1, 2 or 7. The next updateMarkpoints
     * consumes it once to load marks for the current file into a freshly created activity.
     */
    private boolean mLoadMarksOnCreateActivity;
    private Handler mHandler;

    /**
     * Passed to requestAudioFocus and abandonAudioFocus as the focus owner. Focus changes are
     * ignored.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Holds the latest position reported while dragging, because onStopTrackingTouch receives
         * no progress value.
         */
        private int progress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            this.progress = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pauses while the thumb is held so the playing position does not fight the user's
            // drag.
            pausePlayback();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Resumes from the dragged position in milliseconds; the seek bar's max is set to the
            // duration in updateSeekBar.
            startOrResumePlayback(progress);
        }
    }

    private class MarkpointsItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter row holds a MarkPoint whose time point becomes the playback start.
            MarkPoint markPoint = (MarkPoint) mMarkpointAdapter.getItem(position);
            boolean isRecording = false;
            try {
                if (mService == null) {
                    return;
                }
                isRecording = mService.isRecording();
                // Taps are ignored while recording. If the service call throws, isRecording stays
                // false and playback is still attempted.
                if (isRecording) {
                    return;
                }
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "updateTimer failed", ex);
            }

            // A non-negative time makes startOrResumePlayback seek there instead of resuming from
            // the current position.
            startOrResumePlayback((int) markPoint.getTimePoint());
        }
    }

    private class MarkpointsItemDeleteListener implements ItemViewClickListener {
        @Override
        public void onClick(long item) {
            // The item is the id passed by the adapter's delete button; the adapter then reports
            // the change through MarkpointCallback.
            mMarkpointAdapter.deleteMarkPoint(item);
        }
    }

    /**
     * Receives every change to the adapter's mark list, resizes the list, keeps the record list's
     * mark counts in step, and redraws the indicator when not recording.
     */
    private class MarkpointCallback implements IRecordMarkPointCallback {
        @Override
        public void onMarkPointsChanged(
                LinkedList<MarkPoint> arrays, int focusPosition, OPERATE_TYPE operator) {
            // Ignored while paused. updateMarkpoints runs on message 5 whether or not the activity
            // is resumed, and this guard stops the view work that follows.
            if (!mIsResumed) {
                return;
            }
            int visibility = View.GONE;
            int length = 0;
            int visibleMarkPointNum = 3;
            if (arrays != null) {
                int size = arrays.size();
                // The list grows with its content but stops at three rows; for example 5 marks
                // give height 3 times the item height, and 2 marks give 2 rows.
                length = (size > visibleMarkPointNum) ? visibleMarkPointNum : size;
                mRecordMarkList.getLayoutParams().height = (int) (length
                        * getResources().getDimension(R.dimen.marker_item_view_height));
                if (length > 0) {
                    visibility = View.VISIBLE;
                }
            }
            // The divider above the list shows only when at least one row is visible. A null list
            // hides it without changing the list height.
            mRecordMarkListTopLine.setVisibility(visibility);

            if (focusPosition != -1) {
                // Focus 0 selects row 0, and any higher focus selects the row before it. For
                // example focus 4 selects row 3.
                if (focusPosition >= 1) {
                    mRecordMarkList.setSelection(focusPosition - 1);
                } else {
                    mRecordMarkList.setSelection(focusPosition);
                }
            }

            // Only additions and deletions change the count shown in the list fragment; other
            // operation types leave it alone.
            if (operator == OPERATE_TYPE.ADD) {
                mRecordListFragment.updateMarkPointCount(1);
            } else if (operator == OPERATE_TYPE.DELETE) {
                mRecordListFragment.updateMarkPointCount(-1);
            }

            try {
                if (mService == null) {
                    return;
                }
                boolean inPlayback = mService.isInPlayback();
                // During playback the indicator is given the current length before the marks,
                // since it places them along that duration. While recording it is not updated at
                // all.
                if (inPlayback) {
                    mPointIndicatorView.setDuration(mCurrentDuration);
                    mPointIndicatorView.notifyMarkPointsChanged(arrays);
                    return;
                } else {
                    boolean isRecording = mService.isRecording();
                    if (isRecording) {
                        return;
                    }
                }
                mPointIndicatorView.notifyMarkPointsChanged(arrays);
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "PointIndicatorView failed", ex);
            }
        }
    }

    private class RecorderServiceCallback extends IRecorderServiceCallback.Stub {
        @Override
        public void onErrorOccurred(int error) throws RemoteException {
            Log.w("SoundRecorder:SoundRecorder", "onRecordingError errCode = " + error);
            // Delivered as message 4 so the dialog is built in handleMessage rather than inside
            // this callback.
            mHandler.obtainMessage(4, error, 0).sendToTarget();
        }

        @Override
        public void onStateChanged(int state, String path) throws RemoteException {
            // Only logs the mismatch. A null or empty path is still stored into mCurrentFilePath
            // below.
            if (state != 0 && TextUtils.isEmpty(path)) {
                Log.w("SoundRecorder:SoundRecorder", "onStateChanged state not idle but path is null");
            }

            mCurrentFilePath = path;
            // Both refreshes go through the handler and are queued in this order, so updateUi
            // reads the old mLastState before updateMarkpoints replaces it.
            requestUpdateUi();
            requestUpdateMarkpoints();
            switch (state) {
            case 0:
                // State 0 is where a recording request that first had to stop playback gets
                // carried out.
                if (mIsPendingRecordingCommand) {
                    startOrResumeRecording();
                }
                // Plays the view-intent file only when mViewRecordPath is set; otherwise this does
                // nothing.
                startPlaybackViewRecord();
                break;

            case 5:
                // Message 6 then either shows the rename dialog or switches to the list, depending
                // on settings.
                mHandler.sendEmptyMessage(6);
                break;

            default:
                break;
            }

        }

    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // From here on the guarded methods start talking to the service; any call made
                // before this point has returned early.
                mService = IRecorderService.Stub.asInterface(service);
                try {
                    int state = mService.getState();
                    switch (state) {
                    case 0:
                        // Audio focus is requested only in state 0. The same request is repeated
                        // in onResume for reconnects while already resumed.
                        mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                        break;
                    case 1:
                    case 2:
                    case 7:
                        mLoadMarksOnCreateActivity = true;
                        break;
                    default:
                        break;
                    }
                } catch (RemoteException ex) {
                    Log.e("SoundRecorder:SoundRecorder", "getState failed", ex);
                }

                try {
                    // The callback must be registered before the refreshes below so that no state
                    // change after this query is missed.
                    mService.registerRecorderCallback(mRecorderServiceCallback);

                    if (mService.isRecording()) {
                        // Starts the 30 ms timer and spectrum polling at once when connecting to a
                        // recording already in progress.
                        requestUpdateAnimation(0);
                    }

                    if (mIsPickNewRecord) {
                        // Picker mode and view mode both start from a reset. For view mode the
                        // reset's state-0 callback is what starts playing mViewRecordPath.
                        mService.reset();
                    }

                    if (!TextUtils.isEmpty(mViewRecordPath)) {
                        mService.reset();
                    }

                    requestUpdateUi();
                    requestUpdateMarkpoints();
                } catch (RemoteException ex) {
                    Log.e("SoundRecorder:SoundRecorder", "registerRecorderCallback failed", ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    @Override
    protected void onCreate(Bundle icycle) {
        // Order matters below: the fragment must exist before initInternalState, which may call
        // parseStartPage, and the layout must be inflated before initResources looks up views.
        super.onCreate(icycle);
        getWindow().setBackgroundDrawable(getResources().getDrawable(
                android.R.color.black));

        mRecorderServiceCallback = new RecorderServiceCallback();
        mServiceConnection = getServiceConnection();
        mRecordListFragment = new RecordListFragment(false);
        // mService is still null here, so any resetRecorder this triggers does nothing;
        // onServiceConnected performs the reset for picker mode instead.
        initInternalState(getIntent());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main);
        bindService();
        initInternalValues();
        initResources();
        registerScreenReceiver();
    }

    private void initInternalValues() {
        mOnAudioFocusChangeListener = new AudioFocusListener();
        mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        mMarkpointCallback = new MarkpointCallback();
        mLastBackPressedTime = 0;
        mLastClickTime = 0;
        mIsInRecordList = false;
        // Created on the main thread, so every numbered message runs on it. Duplicate requests are
        // collapsed by the removeMessages calls in the request methods.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    if (mIsResumed) {
                        updateUi();
                    }
                    break;
                case 2:
                    if (mIsResumed) {
                        updateAnimation();
                    }
                    break;
                case 3:
                    if (mIsResumed) {
                        updateSeekBar(false);
                    }
                    break;
                case 4:
                    handlingError(msg.arg1);
                    break;
                case 5:
                    updateMarkpoints();
                    break;
                case 6:
                    // Runs after the service reports state 5, but not in picker mode, where the
                    // result goes back to the caller instead.
                    if (mIsResumed && !mIsPickNewRecord) {
                        boolean isNeedToRename =
                                SoundRecorderSettings.needToShowRenameDialog(SoundRecorder.this);
                        if (!isNeedToRename) {
                            switchToList();
                        } else {
                            showRenameDialog();
                        }
                    }
                    break;
                }
            }
        };
    }

    private String generateRecordingPath() {
        // The generated path depends on the chosen MIME type, so picker intents can produce files
        // with a different type than normal recordings.
        return Utils.generateRecordingPath(this, mRecordingMimeType);
    }

    private void bindService() {
        Intent intent = new Intent(this, RecorderService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        startService(intent);
        boolean bindSucceed = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bindSucceed) {
            Log.e("SoundRecorder:SoundRecorder", "Could not bind service: " + intent);
        }
    }

    private void unbindService() {
        // Unregistering comes before unbinding while the binder is still usable. Setting mService
        // to null afterwards makes every later guarded call return early.
        if (mService != null) {
            try {
                mService.unregisterRecorderCallback(mRecorderServiceCallback);
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "unregisterRecorderCallback failed", ex);
            }

            unbindService(mServiceConnection);
            mService = null;
        }
    }

    private void initResources() {
        mTxtTimer = (TextView) findViewById(R.id.txt_timer);
        mBtnStop = (ImageButton) findViewById(R.id.btn_stop);
        mBtnRecord = (ImageButton) findViewById(R.id.btn_record);
        mBtnList = (ImageButton) findViewById(R.id.btn_list);
        mBtnRecordPause = (ImageButton) findViewById(R.id.btn_recordpause);
        mBtnRecordStop = (ImageButton) findViewById(R.id.btn_recordstop);
        mBtnPickerModePlay = (ImageButton) findViewById(R.id.btn_picker_mode_play);
        mBtnPickerModePlayPause = (ImageButton) findViewById(R.id.btn_picker_mode_play_pause);
        mBtnPlay = (ImageButton) findViewById(R.id.btn_play);
        mBtnPlayPause = (ImageButton) findViewById(R.id.btn_playpause);
        mBtnFinish = (ImageButton) findViewById(R.id.btn_finish);
        mBtnDelete = (ImageButton) findViewById(R.id.btn_delete);
        mBtnFlag = (ImageButton) findViewById(R.id.btn_flag);

        mVsContent = (RecordingViewSwitcher) findViewById(R.id.vs_content);
        mTxtProgDur = (TextView) findViewById(R.id.txt_progress_dur);
        mTxtProgPos = (TextView) findViewById(R.id.txt_progress_pos);
        mSkbPlayback = (SeekBar) findViewById(R.id.skb_playback);
        mLtSeekBar = (LinearLayout) findViewById(R.id.lt_seekbar);

        mSpectrumView = (SpectrumView) findViewById(R.id.spectrum_view);

        mRecordMarkListTopLine = findViewById(R.id.list_top_line);
        mRecordMarkList = (ListView) findViewById(R.id.list_pointer);

        mPointIndicatorView = (MarkPointIndicatorView) findViewById(R.id.pointview);

        mImgQualityFlag = (ImageView) findViewById(R.id.img_quality_flag);

        mBtnStop.setOnClickListener(this);
        mBtnRecord.setOnClickListener(this);
        mBtnList.setOnClickListener(this);
        mBtnRecordPause.setOnClickListener(this);
        mBtnPickerModePlay.setOnClickListener(this);
        mBtnPickerModePlayPause.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnPlayPause.setOnClickListener(this);
        mBtnFinish.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnFlag.setOnClickListener(this);
        mBtnRecordStop.setOnClickListener(this);

        mSkbPlayback.setOnSeekBarChangeListener(new SeekBarListener());
        // The timer font is loaded once per process through the static cache.
        mTxtTimer.setTypeface(getTypeFace(getAssets(), "fontnumber.ttf"));
        mRecordMarkList.setOnItemClickListener(new MarkpointsItemClickListener());

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The list fragment fills the list side of the view switcher and is reused for all list
        // navigation.
        ft.replace(R.id.fm_details, mRecordListFragment);
        ft.commit();

        // A pick intent handled in onCreate set view mode before the views existed, so the list is
        // shown now rather than in initInternalState.
        if (mIsViewMode) {
            showList(true);
            updateUi();
        }

        mMarkpointAdapter = new MarkpointAdapter(SoundRecorder.this);
        mMarkpointAdapter.setDeleteListener(new MarkpointsItemDeleteListener());
        mMarkpointAdapter.registerMarkpointCallback(mMarkpointCallback);
        mRecordMarkList.setAdapter(mMarkpointAdapter);
        // Stacking from the bottom keeps the newest marks visible within the three-row height.
        mRecordMarkList.setStackFromBottom(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without an action leaves the current mode and state untouched.
        if (intent.getAction() != null) {
            initInternalState(intent);
        }
    }

    private void initInternalState(Intent intent) {
        // Saved so the recorder is reset only when picker mode actually flips, not on every new
        // intent.
        boolean oldPickState = mIsPickNewRecord;
        boolean enableQualityFlag = true;
        if (intent != null) {
            String action = intent.getAction();

            if (MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(action)
                    || Intent.ACTION_GET_CONTENT.equals(action)) {
                mIsPickNewRecord = true;
                mRecordingMimeType = intent.getType();
                if (mRecordingMimeType == null
                        || (!"audio/3gpp".equals(mRecordingMimeType)
                                && !"audio/mpeg".equals(mRecordingMimeType)
                                && !"audio/amr".equals(mRecordingMimeType))) {
                    // A missing or unsupported type falls back to the user's default record type.
                    mRecordingMimeType = SoundRecorderSettings.getDefaultRecordType(this);
                }

                mMaxFileSize = intent.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
                if (mMaxFileSize != -1) {
                    try {
                        String packageName = getCallingPackage();
                        PackageManager packageManager = getPackageManager();
                        mCallingApp = intent.getStringExtra("source_name");
                        if (TextUtils.isEmpty(mCallingApp)) {
                            mCallingApp = packageManager
                                    .getApplicationInfo(packageName,
                                            PackageManager.GET_META_DATA)
                                    .loadLabel(packageManager).toString();
                        }
                    } catch (NameNotFoundException ex) {
                        Log.e("SoundRecorder:SoundRecorder", "NameNotFoundException", ex);
                    }
                    // bit rate used to estimate the maximum recording duration
                    int defaultValue = 64000;
                    enableQualityFlag = true;
                    if ("audio/amr".equals(mRecordingMimeType)) {
                        defaultValue = 24000;
                        enableQualityFlag = false;
                    } else if ("audio/3gpp".equals(mRecordingMimeType)) {
                        defaultValue = 160000;
                        enableQualityFlag = false;
                    }

                    // Bytes divided by bytes per second gives seconds. For example 320000 bytes at
                    // the default 64000 bit/s is 320000 / 8000 = 40; amr at 24000 gives 320000 /
                    // 3000 = 106.
                    long maxDuration = mMaxFileSize / (defaultValue / 8);
                    // A cap smaller than one second's worth of bytes gives 0 and no toast.
                    if (maxDuration > 0) {
                        String duration = Utils.formatDurationToName(this, maxDuration);
                        Toast.makeText(this, getString(R.string.max_duration_toast, mCallingApp, duration), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                mIsPickNewRecord = false;
            }

            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // Converts a file URI from the intent data to a plain path. Playback of it waits
                // for the service to reach state 0.
                mViewRecordPath = new File(URI.create(intent.getData().toString())).getPath();
            }
            String extraRectype = intent.getStringExtra("extra_rectype");
            // Enters view mode only for a pick request that also names a record type. The list is
            // shown here only when the views already exist, which is the onNewIntent case.
            if (Intent.ACTION_PICK.equals(intent.getAction()) && !TextUtils.isEmpty(extraRectype)) {
                mIsViewMode = true;
                mRecordListFragment.parseStartPage(this, intent);
                if (mVsContent != null) {
                    showList(true);
                    updateUi();
                }
            }
        } else {
            mIsPickNewRecord = false;
        }

        if (mIsPickNewRecord != oldPickState) {
            resetRecorder();
        }

        // The quality preference is disabled only for a picker request with a size cap and an amr
        // or 3gpp type; every other path leaves enableQualityFlag true.
        SoundRecorderSettings.enableRecordingQualityPreference(this, enableQualityFlag);
    }

    private void registerScreenReceiver() {
        // Guarded so a second call registers nothing new; unregisterScreenReceiver clears the
        // field for the same reason.
        if (mScreenReceiver == null) {
            mScreenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        mPauseFromScreenOff = true;
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenReceiver, filter);
        }
    }

    private void unregisterScreenReceiver() {
        if (mScreenReceiver != null) {
            this.unregisterReceiver(mScreenReceiver);
        }
        mScreenReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
        unregisterScreenReceiver();
        // Detaches the mark callback so the adapter no longer calls into this destroyed activity.
        mMarkpointAdapter.unregisterMarkpointCallback(mMarkpointCallback);
    }

    private void requestUpdateAnimation(long delay) {
        // With no delay, queued animation ticks are dropped so exactly one runs right away. A
        // positive delay leaves any queued tick in place.
        if (delay <= 0) {
            mHandler.removeMessages(2);
        }
        mHandler.sendEmptyMessageDelayed(2, delay);
    }

    private void requestUpdateUi() {
        // Drops any queued UI refresh before posting a new one, so bursts of state changes cause a
        // single updateUi.
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessage(1);
    }

    private void requestUpdateMarkpoints() {
        mHandler.removeMessages(5);
        mHandler.sendEmptyMessage(5);
    }

    private void requestUpdateSeekBar(long delay) {
        if (delay <= 0) {
            mHandler.removeMessages(3);
        }
        mHandler.sendEmptyMessageDelayed(3, delay);
    }

    private void updateMarkpoints() {
        // Without a service, state stays 0 and none of the cases below apply.
        int state = 0;
        try {
            if (mService != null) {
                state = mService.getState();
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "getState failed", ex);
        }

        switch (state) {
        case 1:
            // Entering state 1 from anything but state 2 clears the marks, so a new recording
            // starts with an empty list while a resume from state 2 keeps them.
            if (mLastState != 2) {
                mMarkpointAdapter.clear();
            }
            break;

        case 5:
            // State 5 writes the collected marks under the finished file's path, and state 4 reads
            // them back for the file being played.
            mMarkpointAdapter.saveFileMarkPoints(mCurrentFilePath);
            break;

        case 4:
            mMarkpointAdapter.loadMarkPointsOfFile(mCurrentFilePath);
            break;

        default:
            break;
        }

        // This one-time load runs after the switch, so a reconnect into state 1 loads the file's
        // marks even after the state-1 clear.
        if (mLoadMarksOnCreateActivity) {
            mMarkpointAdapter.loadMarkPointsOfFile(mCurrentFilePath);
            mLoadMarksOnCreateActivity = false;
        }
        mLastState = state;
    }

    private void updateAnimation() {
        // Clears pending ticks so each call schedules at most one follow-up 30 ms tick.
        mHandler.removeMessages(2);
        try {
            int seconds = 0;
            if (mService != null) {
                if (mService.isInPlayback()) {
                    seconds = mService.getPlaybackPosition();
                } else if (mService.isRecording()) {
                    // While recording, the elapsed time is also cached as the length used later by
                    // the seek bar and the mark indicator.
                    mCurrentDuration = (int) mService.getRecordingDuration();
                    seconds = mCurrentDuration;
                }
            }

            updateRecordingTime(seconds);

            boolean needAnimation = false;
            if (mService != null) {
                if (mService.isRecording() && !mService.isRecordingPaused()) {
                    needAnimation = true;
                } else if (mService.isInPlayback() && !mService.isPlaybackPaused()) {
                    needAnimation = true;
                }
            }

            // State 3 stops the polling even when the service still reports active recording or
            // playback.
            if (needAnimation && mService.getState() == 3) {
                needAnimation = false;
            }
            if (needAnimation) {
                // Each tick feeds the latest amplitude to the spectrum and reschedules itself 30
                // ms later until needAnimation turns false.
                mSpectrumView.setMaxAmplitude(mService.getMaxAmplitude());
                requestUpdateAnimation(30);
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "updateTimer failed", ex);
        }
    }

    private void updateSpectrumView(int state) {
        switch (state) {
        case 4:
        // States 4 and 1 run the spectrum animation; every other state, including 0 when no
        // service is bound, stops it.
        case 1:
            mSpectrumView.startAnimation();
            break;

        default:
            mSpectrumView.stopAnimation();
            break;
        }
    }

    private void updateRecordingTime(int time) {
        // Input is milliseconds. For example 125430 gives 125 s, 2 min and 1254 tenths, which
        // formats as "02:05.4".
        int seconds = time / 1000;
        int minutes = (time / 1000) / 60;
        int tenths = time / 100;
        tenths %= 10;
        seconds %= 60;
        mTxtTimer.setText(String.format("%02d:%02d.%d", minutes, seconds, tenths));
    }

    private void updateSeekBar(boolean skipQuery) {
        mHandler.removeMessages(3);

        int position = 0;
        try {
            // When not skipping the query, the position stays 0 without a service and the cached
            // duration is reset to 0.
            if (!skipQuery) {
                if (mService == null) {
                    mCurrentDuration = 0;
                } else {
                    position = mService.getPlaybackPosition();
                    int duration = mService.getPlaybackDuration();
                    // Outside playback the service's playback duration is not used and the cached
                    // length is kept.
                    if (!mService.isInPlayback()) {
                        duration = mCurrentDuration;
                    }
                    mCurrentDuration = duration;
                }
            }
            mTxtProgDur.setText(Utils.formatTimeToString(this, getNormalizedDuration(mCurrentDuration)));
            // Position and duration are shown in whole seconds; only the duration is rounded up
            // for short clips.
            mTxtProgPos.setText(Utils.formatTimeToString(this, position / 1000));
            mSkbPlayback.setMax(mCurrentDuration);
            mSkbPlayback.setProgress(position);

            if (mService != null && mService.isInPlayback() && !mService.isPlaybackPaused()) {
                // Polls every 30 ms only while playback is running and not paused.
                requestUpdateSeekBar(30);
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "updateSeekBar failed.", ex);
        }
    }

    private long getNormalizedDuration(int duration) {
        // Any nonzero clip up to one second shows as 1 s instead of 0. For example 500 gives 1, 0
        // gives 0, and 2500 gives 2.
        if (duration <= 1000 && duration != 0) {
            duration = 1000;
        }
        return duration / 1000;
    }

    private void switchToList() {
        // Picker mode never shows the list, so nothing changes there.
        if (!mIsPickNewRecord) {
            mMarkpointAdapter.clear();
            showList(true);
            updateUi();
        }
    }

    private boolean handlePlayBackOnBackPressed() {
        int state = 0;
        try {
            if (mService != null) {
                state = mService.getState();
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "getState failed", ex);
        }

        boolean overrided = false;
        // Only states 4, 7 and 8 make back stop playback and return to the list. In any other
        // state the caller continues to its own handling.
        switch (state) {
        case 4:
        case 7:
        case 8:
            stopPlayback();
            showQualityFlag(false);
            switchToList();
            overrided = true;
            break;
        default:
            break;
        }

        return overrided;
    }

    private boolean handleRecordingOnBackPressed() {
        if (mService == null) {
            return false;
        }

        try {
            // Returning false lets the activity close normally when nothing is being recorded.
            if (!mService.isRecording()) {
                return false;
            }

            long currentTime = System.currentTimeMillis();
            long timeGap = currentTime - mLastBackPressedTime;
            long timeLimit = 3000;
            // The first press, or a press more than 3000 ms after the last, only warns. For
            // example presses at 10000 and 12000 ms stop recording, while presses at 10000 and
            // 14000 ms warn twice.
            if (timeGap > timeLimit) {
                mLastBackPressedTime = currentTime;
                Toast.makeText(SoundRecorder.this,
                        getString(R.string.press_back_again_to_stop), Toast.LENGTH_SHORT).show();
            } else {
                mService.stopRecording();
            }

            return true;
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "stopRecording failed", ex);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // A list in edit mode uses the back press to leave edit mode only.
        if (mRecordListFragment.ensureFinishEditMode()) {
            return;
        }

        boolean overrided = false;
        if (mIsInRecordList) {
            int page = mRecordListFragment.getCurrentPage();
            // Page 0 leaves the list for the recording view and stops any preview playback first.
            // Other pages step back to a parent page instead.
            if (page == 0) {
                if (mRecordListFragment.isPlaybackPreview()) {
                    stopPlayback();
                    mMarkpointAdapter.clear();
                }
                showList(false);
                requestUpdateUi();
            } else {
                // Pages 1 and 2 go back to page 0, pages 4 and 5 go back to page 3, and any other
                // page goes back to page 0.
                switch (page) {
                case 1:
                case 2:
                    page = 0;
                    break;
                case 4:
                case 5:
                    page = 3;
                    break;
                default:
                    page = 0;
                    break;
                }
                mRecordListFragment.setCurrentPage(page);
            }
            overrided = true;
        } else {
            if (!mIsPickNewRecord) {
                overrided = handlePlayBackOnBackPressed();
            }
        }

        // Outside picker mode the short circuit skips handleRecordingOnBackPressed and the
        // activity closes unless something above handled the press. In picker mode it closes only
        // when no recording absorbed the press.
        if (!overrided && (!mIsPickNewRecord || !handleRecordingOnBackPressed())) {
            super.onBackPressed();
        }
    }

    public void onClick(View button) {
        // Milliseconds since the last accepted click. Any click within 1000 ms of it is dropped,
        // for example one 800 ms later.
        long stateTime =  System.currentTimeMillis() - mLastClickTime;

        // the flag button is not throttled
        if (button.getId() != R.id.btn_flag) {
            if (stateTime <= 1000) {
                return;
            }
            mLastClickTime = System.currentTimeMillis();
        }

        switch (button.getId()) {
        case R.id.btn_play:
        case R.id.btn_picker_mode_play:
            // A time of -1 makes startOrResumePlayback resume at the service's position in state
            // 7, and otherwise start from 0.
            startOrResumePlayback(-1);
            break;

        case R.id.btn_playpause:
        case R.id.btn_picker_mode_play_pause:
            pausePlayback();
            break;

        case R.id.btn_recordpause:
            try {
                if (mService != null) {
                    mService.pauseRecording();
                }
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "pauseRecording failed", ex);
            }
            break;

        case R.id.btn_record:
            startOrResumeRecording();
            break;

        case R.id.btn_recordstop:
            try {
                if (mService != null) {
                    mService.stopRecording();
                }
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "stopRecording failed", ex);
            }
            break;

        // Returns the recorded file as a file URI to the calling app, or cancels when no file path
        // is known. The recorder is then reset before the activity closes.
        case R.id.btn_finish:
            if (mCurrentFilePath != null) {
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(new File(mCurrentFilePath)));
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
                Log.w("SoundRecorder:SoundRecorder",
                        "finish button pressed, but file path is null. Cancel this request");
            }
            resetRecorder();
            finish();
            break;

        case R.id.btn_stop:
            stopPlayback();
            showQualityFlag(false);
            switchToList();
            break;

        case R.id.btn_list:
            showList(true);
            updateUi();
            break;

        case R.id.btn_flag:
            try {
                if (mService == null) {
                    return;
                }
                boolean inPlayBack = false;
                long timePoint = 0;
                if (mService.isInPlayback()) {
                    timePoint = mService.getPlaybackPosition();
                    inPlayBack = true;
                } else if (mService.isRecording()) {
                    timePoint = mService.getRecordingDuration();
                }

                // A zero time point, which covers idle as well as position 0, adds no mark.
                if (timePoint == 0) {
                    return;
                }

                MarkPoint markPoint = new MarkPoint();
                markPoint.setTimePoint(timePoint);
                markPoint.setPath(mCurrentFilePath);
                // inPlayBack tells the adapter whether the mark was placed during playback or
                // while recording.
                mMarkpointAdapter.addMarkPoint(markPoint, inPlayBack);
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "updateTimer failed", ex);
            }
            break;

        case R.id.btn_delete:
            showDeleteConfirmDialog();
            break;

        default:
            break;
        }
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.delete_title);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDelete();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.show();
    }

    private void doDelete() {
        // Copied first because the reset may trigger a state callback that overwrites
        // mCurrentFilePath.
        String filePathNeedToBeRemoved = mCurrentFilePath;
        resetRecorder();
        File file = new File(filePathNeedToBeRemoved);
        file.delete();
        // Removes the matching row from the app's records provider by exact path, then rescans the
        // record root so the media store drops the file.
        getContentResolver().delete(RecordDatabaseHelper.Records.CONTENT_URI,
                "file_path=?",
                new String[] {
                    filePathNeedToBeRemoved
                });
        Utils.requestMediaScannerToScan(SoundRecorder.this, RecorderConstants.PATH_RECORD_ROOT);
    }

    private int getQualityResId() {
        if (mService == null) {
            // A return of 0 means no flag. showQualityFlag leaves the image unchanged in that
            // case.
            return 0;
        }

        int quality = -1;
        try {
            // While recording the quality comes from settings, and in playback it is parsed from
            // the file itself. In any other state it stays -1 and is logged as unrecognized.
            if (mService.isRecording()) {
                quality = SoundRecorderSettings.getRecordingQuality(this);
            } else if (mService.isInPlayback()) {
                quality = Mp3InfoGetter.parsePlaybackFileQuality(mCurrentFilePath);
            }

            if (quality == 1) {
                return R.drawable.quality_flag_high;
            } else if (quality == 3) {
                return R.drawable.quality_flag_low;
            } else if (quality == 2) {
                return R.drawable.quality_flag_standard;
            } else {
                Log.w("SoundRecorder:SoundRecorder", "file quality is unrecognized");
                return 0;
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "getQualityResId failed", ex);
            return 0;
        }
    }

    private void showQualityFlag(boolean show) {
        // Picker mode never shows the flag, whatever the argument.
        if (mIsPickNewRecord || !show) {
            mImgQualityFlag.setVisibility(View.GONE);
        } else {
            int resId = getQualityResId();
            if (resId > 0) {
                mImgQualityFlag.setImageResource(resId);
                mImgQualityFlag.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startOrResumePlayback(int time) {
        if (mService == null) {
            return;
        }

        int position = 0;
        String filePath = null;
        try {
            // Only state 7 continues the service's own file; every other state plays
            // mCurrentFilePath. A negative time means resume in state 7 and start at 0 elsewhere.
            if (mService.getState() == 7) {
                filePath = mService.getPlaybackFilePath();
                position = time;
                if (position < 0) {
                    position = mService.getPlaybackPosition();
                }
            } else {
                filePath = mCurrentFilePath;
                position = time;
                if (position < 0) {
                    position = 0;
                }
            }

            // With no file to play, the recorder is reset instead, which sends the UI back toward
            // the state-0 layout.
            if (TextUtils.isEmpty(filePath)) {
                Log.w("SoundRecorder:SoundRecorder",
                        "startOrResumePlayback but path is null, reset it");
                resetRecorder();
                return;
            }
            mService.startPlayback(position, filePath);
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "playback failed", ex);
        }
    }

    private void stopPlayback() {
        if (mService == null) {
            return;
        }

        try {
            mService.stopPlayback();
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "stopRecording failed", ex);
        }
    }

    private void pausePlayback() {
        if (mService == null) {
            return;
        }

        try {
            mService.pausePlayback();
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "pauseRecording failed", ex);
        }
    }

    private void startPlaybackViewRecord() {
        if (mService == null) {
            Log.e("SoundRecorder:SoundRecorder", "service not bound", new Exception());
            return;
        }
        try {
            if (!TextUtils.isEmpty(mViewRecordPath)) {
                mService.startPlayback(0, mViewRecordPath);
                // Cleared so later state-0 callbacks do not play the file again.
                mViewRecordPath = null;
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "startRecording failed", ex);
        }
    }

    private void startOrResumeRecording() {
        // Recording is silently refused while a phone call is ringing or active.
        if (mTeleManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }

        if (mService == null) {
            Log.e("SoundRecorder:SoundRecorder", "service not bound", new Exception());
            return;
        }

        try {
            // The checks run in order: a paused recording resumes, playback is stopped first with
            // the request remembered, and only otherwise does a new recording start.
            if (mService.isRecordingPaused()) {
                mIsPendingRecordingCommand = false;
                mService.resumeRecording();
            } else if (mService.isInPlayback()) {
                mIsPendingRecordingCommand = true;
                mService.stopPlayback();
            } else {
                mIsPendingRecordingCommand = false;
                // The last argument marks picker recordings with 8 and normal ones with 7.
                int tag = mIsPickNewRecord ? 8 : 7;
                mService.startRecording(mRecordingMimeType,
                                        generateRecordingPath(), true, mMaxFileSize, null, tag);
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "startRecording failed", ex);
        }
    }

    private void resetRecorder() {
        if (mService == null) {
            return;
        }
        try {
            mService.reset();
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "reset recorder failed", ex);
        }
    }

    private void changeViewState(View v, boolean visible) {
        // Visibility and enabled state always move together here. Code that only calls
        // setVisibility afterwards leaves a button visible but still disabled.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
        v.setEnabled(visible);
    }

    private void checkLastError() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // A code stored under this key is shown once on resume and then removed, so it is not
        // shown again on the next resume.
        int errCode = prefs.getInt("preference_last_error", -1);
        if (errCode != -1) {
            handlingError(errCode);
            prefs.edit().remove("preference_last_error").commit();
        }
    }

    private void handlingError(int errCode) {
        String title;
        String errMsg;
        switch (errCode) {
        // Code 6 opens the storage-full dialog, and codes 1, 2, 4, 5, 7 and 8 show a titled error
        // dialog. Code 3 needs a calling-app label, and any other code is ignored.
        case 6:
            showStorageFullDialog();
            break;
        case 1:
            title = getString(R.string.recorder_error_title);
            errMsg = getString(R.string.recorder_error_message);
            showErrorDialog(title, errMsg);
            break;
        case 2:
            title = getString(R.string.storage_unavailable_title);
            showErrorDialog(title, null);
            break;
        case 3:
            if (!TextUtils.isEmpty(mCallingApp)) {
                try {
                    // While in the background, the final recording length is captured here because
                    // updateAnimation does not run until the activity resumes.
                    if (!mIsResumed) {
                        if (mService != null && mService.isRecording()) {
                            mCurrentDuration = (int) mService.getRecordingDuration();
                        }
                    }
                } catch (RemoteException ex) {
                    Log.e("SoundRecorder:SoundRecorder", "updateTimer failed", ex);
                }
                title = getString(R.string.recording_stopped_title);
                errMsg = getString(R.string.size_limit_message, mCallingApp);
                showErrorDialog(title, errMsg);
            }
            break;
        case 5:
            title = getString(R.string.recording_stopped_title);
            errMsg = getString(R.string.low_battery_message);
            showErrorDialog(title, errMsg);
            break;
        case 4:
        case 8:
            title = getString(R.string.file_error_title);
            showErrorDialog(title, null);
            break;
        case 7:
            title = getString(R.string.recording_stopped_title);
            errMsg = getString(R.string.storage_removed_message);
            showErrorDialog(title, errMsg);
            break;

        default:
            break;
        }
    }

    private void showRenameDialog() {
        RecordFileInfo info = new RecordFileInfo();
        info.inCloud = false;
        info.filePath = mCurrentFilePath;
        // Takes the text after the last slash, for example "/a/b/rec.mp3" gives "rec.mp3". A path
        // without a slash is kept whole.
        info.fileName = mCurrentFilePath.substring(mCurrentFilePath.lastIndexOf("/") + 1);
        info.recDesc = "rename_recording_file";
        mRecordListFragment.showRenameDialog(info, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Whether the rename is confirmed or cancelled, dismissing the dialog moves on to
                // the list.
                switchToList();
            }
        }, true);
    }

    private void showStorageFullDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.storage_full_title);
        builder.setMessage(R.string.storage_full_message);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the file manager component named below in a new task, and shows a
                        // toast when no such activity is installed.
                        try {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ComponentName comp =
                                    new ComponentName("com.android.fileexplorer",
                                            "com.android.fileexplorer.FileExplorerTabActivity");
                            intent.setClassName(comp.getPackageName(), comp.getClassName());
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Log.e("SoundRecorder:SoundRecorder", "Not found file explorer", ex);
                            Toast.makeText(SoundRecorder.this,
                                    R.string.file_explorer_not_found,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void showErrorDialog(String title, String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        if (errMsg != null) {
            builder.setMessage(errMsg);
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    private void updateUi() {
        // Without a service, state 0 drives the layout, which shows only the record button and
        // related controls.
        int state = 0;
        try {
            if (mService != null) {
                state = mService.getState();
            }
        } catch (RemoteException ex) {
            Log.e("SoundRecorder:SoundRecorder", "getState failed", ex);
        }

        // Every state starts from all controls hidden and disabled, so each case lists only what
        // it shows.
        dismissAndDisableAllControlViews();
        switch (state) {
        case 0:
            changeViewState(mBtnRecord, true);
            if (mIsPickNewRecord) {
                mBtnDelete.setVisibility(View.VISIBLE);
                // Shown without changeViewState, so the button stays disabled after the reset
                // above.
                mBtnRecordStop.setVisibility(View.VISIBLE);
            } else if (!mIsInRecordList) {
                changeViewState(mBtnList, true);
                mBtnRecordStop.setVisibility(View.VISIBLE);
            }
            break;

        case 1:
            // A recording in progress always pulls the screen back from the list to the recording
            // view.
            if (mIsInRecordList) {
                showList(false);
            }

            showQualityFlag(true);
            changeViewState(mBtnRecordStop, true);
            mBtnRecordPause.setVisibility(View.VISIBLE);
            try {
                // The pause button stays visible but is enabled only when the service reports that
                // pausing is possible.
                if (mService != null && mService.canRecordPause()) {
                    mBtnRecordPause.setEnabled(true);
                } else {
                    mBtnRecordPause.setEnabled(false);
                }
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "call canRecordPause failed", ex);
            }

            if (mIsPickNewRecord) {
                mBtnDelete.setVisibility(View.VISIBLE);
            } else {
                changeViewState(mBtnFlag, true);
            }
            mRecordListFragment.setHighLightFile(mCurrentFilePath);
            updateAnimation();
            break;

        case 2:
            changeViewState(mBtnRecord, true);
            changeViewState(mBtnRecordStop, true);
            if (mIsPickNewRecord) {
                mBtnDelete.setVisibility(View.VISIBLE);
            } else {
                changeViewState(mBtnFlag, true);
            }
            break;

        case 6:
        case 4:
            mLtSeekBar.setVisibility(View.VISIBLE);
            if (mIsPickNewRecord) {
                changeViewState(mBtnFinish, true);
                changeViewState(mBtnDelete, true);
                changeViewState(mBtnPickerModePlayPause, true);
            } else {
                // A preview started from the list keeps the list on screen and offers only record.
                // A full playback leaves the list and shows playback controls.
                if (!mRecordListFragment.isPlaybackPreview()) {
                    changeViewState(mBtnStop, true);
                    changeViewState(mBtnFlag, true);
                    changeViewState(mBtnPlayPause, true);
                    showList(false);
                } else {
                    changeViewState(mBtnRecord, true);
                }
            }
            showQualityFlag(true);
            updateSeekBar(false);
            updateAnimation();
            break;

        case 3:
            // State 3 first redraws the indicator with the finished file's marks and then takes
            // the state-5 layout.
            mPointIndicatorView.setDuration(mCurrentDuration);
            mPointIndicatorView.notifyMarkPointsChanged(mMarkpointAdapter
                    .getCurrentFilePoints());
            // fall through
        case 5:
            // The timer resets and the flag hides only when first entering state 5, not on
            // repeated refreshes in that state.
            if (mLastState != 5) {
                updateRecordingTime(0);
                showQualityFlag(false);
            }
            if (mIsPickNewRecord) {
                changeViewState(mBtnDelete, true);
                changeViewState(mBtnFinish, true);
                changeViewState(mBtnPickerModePlay, true);
                mLtSeekBar.setVisibility(View.VISIBLE);
            } else {
                changeViewState(mBtnRecord, true);
                if (!mIsInRecordList) {
                    changeViewState(mBtnList, true);
                    mBtnRecordStop.setVisibility(View.VISIBLE);
                }
            }
            break;

        case 8:
            // State 8 hides the quality flag and then uses the same layout as state 7.
            showQualityFlag(false);
            // fall through
        case 7:
            mLtSeekBar.setVisibility(View.VISIBLE);
            if (mIsPickNewRecord) {
                changeViewState(mBtnFinish, true);
                changeViewState(mBtnDelete, true);
                changeViewState(mBtnPickerModePlay, true);
            } else {
                if (!mRecordListFragment.isPlaybackPreview()) {
                    changeViewState(mBtnPlay, true);
                    changeViewState(mBtnStop, true);
                    if (!mIsInRecordList) {
                        changeViewState(mBtnFlag, true);
                    }
                } else {
                    changeViewState(mBtnRecord, true);
                }
            }
            updateSeekBar(false);
            break;
        default:
            break;

        }

        updateSpectrumView(state);
    }

    private void dismissAndDisableAllControlViews() {
        changeViewState(mBtnList, false);
        changeViewState(mBtnStop, false);
        changeViewState(mBtnRecord, false);
        changeViewState(mBtnRecordPause, false);
        changeViewState(mBtnPlay, false);
        changeViewState(mBtnPlayPause, false);
        changeViewState(mBtnDelete, false);
        changeViewState(mBtnFinish, false);
        changeViewState(mBtnFlag, false);
        changeViewState(mBtnRecordStop, false);
        changeViewState(mBtnPickerModePlay, false);
        changeViewState(mBtnPickerModePlayPause, false);
        if (mIsInRecordList) {
            // In the list the seek bar collapses fully, while the recording view keeps its space
            // with INVISIBLE so the layout does not shift.
            mLtSeekBar.setVisibility(View.GONE);
        } else {
            mLtSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showList(boolean show) {
        // Flips the switcher only when the requested side differs from mIsInRecordList, so
        // repeated calls do nothing. Leaving the list drops the in-animation.
        if (mIsInRecordList) {
            if (!show) {
                mVsContent.setInAnimation(null);
                mVsContent.setOutAnimation(this, R.anim.list_out);
                mIsInRecordList = false;
                mVsContent.showNext();
            }
        } else {
            if (show) {
                mVsContent.setOutAnimation(this, R.anim.recording_out);
                mVsContent.setInAnimation(this, R.anim.list_in);
                mIsInRecordList = true;
                mVsContent.showNext();
            }
        }
    }

    private static Typeface getTypeFace(AssetManager assets, String path) {
        // The first call for a path creates the font from assets; later calls return the cached
        // object.
        Typeface typeface = sTypeFaceMap.get(path);
        if (null == typeface) {
            typeface = Typeface.createFromAsset(assets, path);
            sTypeFaceMap.put(path, typeface);
        }
        return typeface;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // Errors stored while the activity was away are shown before the UI is rebuilt.
        checkLastError();
        requestUpdateUi();
        requestUpdateAnimation(0);

        Intent intent = getIntent();
        String type = intent.getType();
        // Normal mode, or picker mode with no intent type, uses the user's current default format,
        // so a change made in settings applies on return.
        if (!mIsPickNewRecord
                || TextUtils.isEmpty(type)) {
            mRecordingMimeType = SoundRecorderSettings.getDefaultRecordType(this);
        }

        if (mService != null) {
            try {
                if (mService.getState() == 0) {
                    mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
            } catch (RemoteException ex) {
                Log.e("SoundRecorder:SoundRecorder", "getState failed", ex);
            }
        }

        // Cleared last, so a later screen-off pause sets it freshly.
        mPauseFromScreenOff = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        // Focus is given up on every pause and requested again in onResume when the service is in
        // state 0.
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);

        if (mIsPickNewRecord) {
            // After 200 ms the check finishes the picker only if the screen is on and unlocked,
            // the pause did not come from screen-off, and the activity has not resumed, so a
            // screen lock keeps the request alive.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    boolean isScreenOn = pm.isScreenOn();
                    boolean isKeyguard = km.isKeyguardLocked();
                    if (isScreenOn && !isKeyguard && !mPauseFromScreenOff && !mIsResumed) {
                        resetRecorder();
                        finish();
                    }
                }
            }, 200);
        }
        // Stops the spectrum here because message 2 ticks are ignored while paused and would not
        // stop it.
        mSpectrumView.stopAnimation();
    }
}
