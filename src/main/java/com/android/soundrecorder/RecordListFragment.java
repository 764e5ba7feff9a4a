/*
 * Shows the recordings list and lets the user browse its pages, play or preview a recording, pick
 * one, or multi-select recordings to rename, delete or share. Cloud-only rows start a download
 * flow instead. onCreate creates the RecordLoader and binds RecorderService. onViewCreated builds
 * the RecordAdapter and registers download listeners. onResume reloads the list. onDestroyView and
 * onDestroy undo these steps in reverse. Service state changes arrive on a binder callback and go
 * through mHandler, so the adapter is only updated on the handler's thread. Nearly every method
 * uses mRecordAdapter, which exists only after initResources has run, so page and highlight
 * requests made before that are stored in fields and applied later.
 */
package com.android.soundrecorder;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soundrecorder.DownloadServiceManager.MobileDataConfirmListener;
import com.android.soundrecorder.RenameDialog.RenameFinishListener;
import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.markpoint.MarkPointDatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import miui.app.Activity;
import miui.app.AlertDialog;
import miui.app.ListFragment;
import miui.app.OnStatusBarChangeListener;
import miui.app.ProgressDialog;
import miui.cloud.CloudSyncUtils;
import miui.cloud.util.SyncAlertHelper;
import miui.cloud.util.SyncStatusHelper;
import miui.provider.Recordings;
import miui.text.ExtraTextUtils;
import miui.widget.EditableListView;
import miui.widget.MiCloudStateView;
import miui.widget.MiCloudStateView.ISyncInfoProvider;

public class RecordListFragment extends ListFragment implements
        OnClickListener, OnItemClickListener,
        MobileDataConfirmListener, RecordLoader.OnDataLoadedListener {

    /**
     * Drives the contextual multi-select mode. Menu items are cached in onCreateActionMode and
     * then enabled or disabled by updateMenu as checks change, so updateMenu may only run while a
     * mode is active.
     */
    private class ActionModeCallback implements
            EditableListView.MultiChoiceModeListener {
        private MenuItem mMenuDelete;
        private MenuItem mMenuRename;
        private MenuItem mMenuShare;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Rename takes the first checked item, which is safe because updateMenu enables rename
            // only when exactly one non-header row is checked. For delete, the checked-position
            // array is cloned so that the dialog keeps its own snapshot, independent of later
            // changes to the adapter's array, such as when the mode ends a few lines below.
            switch (item.getItemId()) {
                case R.id.menu_rename:
                    RecordFileInfo recordFile = mRecordAdapter
                            .getCheckedFileInfos().get(0);
                    showRenameDialog(recordFile, null, false);
                    break;
                case R.id.menu_delete:
                    showDeleteConfirmDialog(mRecordAdapter.getCheckedFileInfos(),
                                    mRecordAdapter.getCheckedItemPositions().clone());
                    break;
                case R.id.menu_send:
                    sendOperation(mRecordAdapter.getCheckedFileInfos());
                    break;
                default:
                    return false;
            }
            // The mode is finished for every handled item before any dialog is answered. Returning
            // false for other ids leaves them to other handlers.
            mode.finish();
            return true;
        }

        @Override
        public void onAllItemCheckedStateChanged(ActionMode mode,
                boolean checked) {
            updateMenu();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Rows are redrawn as soon as the mode starts. The menu items are looked up once and
            // reused by updateMenu.
            getActivity().getMenuInflater().inflate(R.menu.record_list_ctx_menu, menu);
            mRecordAdapter.notifyDataSetChanged();
            mMenuRename = menu.findItem(R.id.menu_rename);
            mMenuDelete = menu.findItem(R.id.menu_delete);
            mMenuShare = menu.findItem(R.id.menu_send);
            // cloud pages
            if (getCurrentPage() == 3
                    || getCurrentPage() == 4
                    || getCurrentPage() == 5) {
                // Page 4 appears in both checks, so it loses both share and rename.
                mMenuShare.setVisible(false);
            }
            // call record pages
            if (getCurrentPage() == 1
                    || getCurrentPage() == 4) {
                mMenuRename.setVisible(false);
            }
            // Storing the mode lets ensureFinishEditMode and the loader callbacks tell that edit
            // mode is active. Any playback is stopped when editing begins.
            mActionMode = mode;
            stopPlayBack();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Shows the header hidden in onPrepareActionMode again, redraws the rows, and clears
            // mActionMode so that later loads stop touching the menu.
            showHeader(true);
            mRecordAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            updateMenu();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hides the list header whenever the mode is prepared. Returning false reports that
            // the menu itself was not changed.
            showHeader(false);
            return false;
        }

        /**
         * With count 0, all three actions are disabled. With count 1 and no header checked, all
         * are enabled. With count 1 and the header checked, or with count 3, share and delete are
         * enabled but rename is not.
         */
        private void updateMenu() {
            int count = mRecordAdapter.getSelectedCount();
            if (count == 0) {
                mMenuShare.setEnabled(false);
                mMenuDelete.setEnabled(false);
                mMenuRename.setEnabled(false);
                return;
            }
            if (count == 1 && !mRecordAdapter.isHeaderChecked()) {
                mMenuRename.setEnabled(true);
            } else {
                mMenuRename.setEnabled(false);
            }
            mMenuShare.setEnabled(true);
            mMenuDelete.setEnabled(true);
        }
    }

    /**
     * Binder callbacks may arrive off the main thread, so state changes are only packed into a
     * message for mHandler rather than applied here. Errors are only logged.
     */
    private class RecorderServiceCallback extends IRecorderServiceCallback.Stub {
        @Override
        public void onErrorOccurred(int errCode) throws RemoteException {
            Log.w(TAG, "onRecordingError errCode = " + errCode);
        }

        @Override
        public void onStateChanged(int newState, String filePath) throws RemoteException {
            // arg1 is unused (0), arg2 carries the new state and obj carries the file path read
            // back in handleMessage.
            mHandler.sendMessage(mHandler.obtainMessage(UPDATE_RECORD_STATE,
                    0, newState, filePath));
        }
    }

    /**
     * Feeds the cloud state view the "records" authority and a one-element unsynced count array.
     * getUnsyncedCountText reads index 0 of that array as both the plural quantity and the
     * formatted number.
     */
    private class RecordSyncInfoProvider implements ISyncInfoProvider {
        @Override
        public String getAuthority() {
            return "records";
        }

        @Override
        public int[] getUnsyncedCount(Context context) {
            return new int[] {
                Utils.getUnsyncedRecordsCount(context)
            };
        }

        @Override
        public String getUnsyncedCountText(Context context, int[] unsyncedCounts) {
            return context.getResources().getQuantityString(
                    R.plurals.summary_records_not_synced_normal,
                    unsyncedCounts[0], unsyncedCounts[0]);
        }
    }

    /**
     * Holds the wall-clock milliseconds when the sync-status tip was last shown, read and written
     * in enterCloudDirectory.
     */
    private final String PREF_KEY_CLOUD_STATUS_TIP_TIME = "pref_key_cloud_status_tip_time";
    private static final String TAG = "SoundRecorder:RecordListFragment";
    private static final int UPDATE_RECORD_STATE = 1;

    private ActionMode mActionMode;
    private ActionModeCallback mActionModeCallback;

    private RecordAdapter mRecordAdapter;
    private DownloadServiceManager mDownloadServiceManager;
    private ContentResolver mContentResolver;
    private View mLayoutCloudRecord;
    private View mLayoutRecordList;
    private View mListHeader;
    private LinearLayout mListViewHeader;
    private TextView mTxtTitle;
    private AlertDialog mMobileDataDialog;
    private View mLocalRecordsEmptyView;
    private MiCloudStateView mMiCloudStateView;
    private RecordLoader mRecordLoader;

    /**
     * Null until onServiceConnected runs and again after unbindService, so every caller checks it
     * before use.
     */
    private IRecorderService mService;
    private IRecorderServiceCallback mRecorderServiceCallback = new RecorderServiceCallback();
    private boolean mIsPickerMode;
    /**
     * Set by parseStartPage. It is applied in initResources, or immediately if the adapter already
     * exists.
     */
    private int mStartPage = 0;
    /**
     * An empty value means no highlight. State 8 sets it to null, which updateHighLightFile treats
     * the same way.
     */
    private String mHighLightFile = "";
    private boolean mIsPreviewPlayback;
    /**
     * Time of the last accepted row click, used for the 1000 ms debounce in performItemClick.
     */
    private long mLastClickTime = 0;
    /**
     * Set on each accepted click and cleared on states 0 and 8. updateMarkPointCount uses it to
     * find the record's id.
     */
    private RecordFileInfo mCurrentPlaybackFile = null;

    /**
     * Created with the fragment, so it runs messages on that thread's looper and applies service
     * state to the adapter there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_RECORD_STATE:
                    int newState = msg.arg2;
                    String filePath = (String) msg.obj;

                    // The adapter receives every state, including those with no case below.
                    mRecordAdapter.setState(newState);

                    switch (newState) {
                        // State 5 reloads with the cache cleared, but only while resumed. onResume
                        // reloads anyway when the fragment returns.
                        case 5:
                            if (isResumed()) {
                                refreshRecordList(true);
                            }
                            break;
                        // State 8 also drops the highlight, then shares state 0's reset of the
                        // playing path and the current playback file.
                        case 8:
                            mHighLightFile = null;
                            // fall through
                        case 0:
                            mRecordAdapter.setPlayingFilePath(null);
                            mCurrentPlaybackFile = null;
                            break;
                        // State 4 marks filePath as playing and keeps it as the highlight, so
                        // updateHighLightFile can reapply it after the next list load.
                        case 4:
                            mRecordAdapter.setPlayingFilePath(filePath);
                            mHighLightFile = filePath;
                            // The activity may be gone if the message is handled after detach. In
                            // earpiece mode the volume keys are pointed at the voice-call stream,
                            // otherwise at the default stream.
                            if (getActivity() != null) {
                                if (SoundRecorderSettings.isEarpieceMode(getActivity())) {
                                    getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                                } else {
                                    getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The framework recreates fragments through a public no-argument constructor. An instance made
     * this way is never in picker mode.
     */
    public RecordListFragment() {
    }

    /**
     * In picker mode, tapping an existing file returns its URI to the calling activity instead of
     * playing it.
     */
    RecordListFragment(boolean isPickerMode) {
        mIsPickerMode = isPickerMode;
    }

    /**
     * The service is started as well as bound, so it is not destroyed just because this fragment
     * unbinds. A failed bind is only logged and mService stays null.
     */
    private void bindService() {
        Intent intent = new Intent(getActivity(), RecorderService.class);
        getActivity().startService(intent);
        if (!getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE))
            Log.e(TAG, "Could not bind service: " + intent);
    }

    /**
     * Deletes files and database rows on a background thread, then removes the rows from the
     * adapter on the main thread using the position snapshot. The progress dialog is shown in
     * onPreExecute, cannot be cancelled, and is dismissed in onPostExecute.
     */
    private void deleteOperation(final ArrayList<RecordFileInfo> infos,
                                 final SparseBooleanArray checkedPositions) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The pending sync for the "records" authority and any running load are cancelled
                // before rows and files are removed.
                ContentResolver.cancelSync(SyncUtils.getXiaomiAccount(getActivity()),
                        "records");

                mRecordLoader.cancelLoader();

                // Local-only rows are deleted through the sync-adapter form of the records URI.
                // Cloud rows are deleted through the plain URI and also get an operation row
                // below.
                Uri uri = SyncUtils.getUriFromSyncAdapter(RecordDatabaseHelper.Records.CONTENT_URI);
                for (RecordFileInfo info : infos) {
                    String filePath = info.filePath;
                    // An empty path, such as a cloud record that was never downloaded, skips the
                    // file delete but still removes the row.
                    if (!TextUtils.isEmpty(filePath)) {
                        new File(filePath).delete();
                    }
                    mContentResolver.delete(info.inCloud ? RecordDatabaseHelper.Records.CONTENT_URI
                            : uri, "_id=?",
                            new String[] { String.valueOf(info.dbId) });

                    // Any earlier operation rows for this rec_id are removed, a matching download
                    // is deleted, and then one oper 0 row with the file_id is inserted. This
                    // leaves a single queued operation for the record.
                    if (info.inCloud) {
                        // delete operation if the record item in Operations
                        // table.
                        mContentResolver.delete(RecordDatabaseHelper.Operations.CONTENT_URI,
                                "rec_id=?", new String[] { String.valueOf(info.dbId) });
                        // delete download record if exist.
                        if (mDownloadServiceManager.getDownloadInfo(info.dbId) != null) {
                            mDownloadServiceManager.requestDelete(info.dbId);
                        }

                        ContentValues values = new ContentValues();
                        values.put("oper", 0);
                        values.put("file_id", info.fileId);
                        values.put("rec_id", info.dbId);
                        mContentResolver.insert(RecordDatabaseHelper.Operations.CONTENT_URI,
                                values);
                    }

                    // Mark points are keyed by sha1 when it is present, otherwise by file path.
                    if (!TextUtils.isEmpty(info.sha1)) {
                        MarkPointDatabaseUtils.deleteMarkPointList(info.sha1,
                                mContentResolver);
                    } else {
                        MarkPointDatabaseUtils.deleteMarkPointListByPath(info.filePath,
                                mContentResolver);
                    }
                }

                // One scan of the recordings root runs after the loop, rather than one scan per
                // file.
                Utils.requestMediaScannerToScan(getActivity(), RecorderConstants.PATH_RECORD_ROOT);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Rows are taken out of the adapter by position, using the snapshot from when the
                // delete was chosen, on the main thread that the list reads them on.
                mRecordAdapter.removeCheckedItems(checkedPositions);
                // After the rows are removed, the list, the empty-state view and the cloud counts
                // are refreshed before the dialog closes.
                mRecordAdapter.notifyDataSetChanged();
                updateRecordsEmptyView();
                updateCloudStateInfo();
                dialog.dismiss();
            }

            @Override
            protected void onPreExecute() {
                dialog.setMessage(getString(R.string.msg_delete_waiting));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
            }
        }.execute();
    }

    /**
     * If a sync alert is needed, the cloud layout replaces the list and nothing else happens.
     * Otherwise, sync status 2 shows a tip dialog at most once per day. With a stored time of 0,
     * the first visit always shows it.
     */
    private void enterCloudDirectory() {
        if (SyncAlertHelper.isNeedAlert(getActivity(), "records")) {
            mLayoutCloudRecord.setVisibility(View.VISIBLE);
            mLayoutRecordList.setVisibility(View.GONE);
            return;
        }

        int status = SyncStatusHelper.getSyncStatus(getActivity());
        if (status == 2) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            long preTime = preferences.getLong(PREF_KEY_CLOUD_STATUS_TIP_TIME, 0);
            // one day from last time
            if (System.currentTimeMillis() - preTime > 24 * 60 * 60 * 1000L) {
                // 24 * 60 * 60 * 1000 is 86,400,000 ms. The current time is saved only after the
                // dialog is shown, so a skipped visit does not restart the day.
                showCloudStatusDialog();
                preferences.edit()
                        .putLong(PREF_KEY_CLOUD_STATUS_TIP_TIME, System.currentTimeMillis())
                        .commit();
            }
        }
    }

    /**
     * Finds the views, then creates the adapter before setCurrentPage(mStartPage), because
     * setCurrentPage uses both mRecordAdapter and mTxtTitle.
     */
    private void initResources(View view) {
        mTxtTitle = (TextView) view.findViewById(R.id.title_text);

        // The same lst_header view is also stored as mListHeader below. This field gets the
        // status-bar padding, and mListHeader has its visibility toggled.
        mListViewHeader = (LinearLayout) view.findViewById(R.id.lst_header);
        mLayoutCloudRecord = view.findViewById(R.id.layout_cloud_records);
        mLayoutRecordList = view.findViewById(R.id.record_list_linear_layout);

        mLocalRecordsEmptyView = view.findViewById(R.id.layout_local_records_empty);
        mMiCloudStateView = (MiCloudStateView) view.findViewById(R.id.cloud_state_view);
        mMiCloudStateView.setSyncInfoProvider(new RecordSyncInfoProvider());

        mListHeader = view.findViewById(R.id.lst_header);

        View btn = view.findViewById(R.id.btn_back);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.btn_file_explorer);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.btn_mi_cloud_sync);
        btn.setOnClickListener(this);
        mMiCloudStateView.setOnClickListener(this);

        // This is only the default title, which setCurrentPage overwrites a few lines later.
        mTxtTitle.setText(R.string.type_all);

        ListView listView = getListView();

        mActionModeCallback = new ActionModeCallback();
        // The action mode callback is handed to the adapter, which starts multi-select mode
        // through it.
        mRecordAdapter = new RecordAdapter(getActivity(), mIsPickerMode,
                listView, mActionModeCallback);
        mRecordAdapter.setItemViewClickListener(mItemViewClickListener);
        setCurrentPage(mStartPage);
        listView.setOnItemClickListener(this);

        ((Activity) getActivity())
                .setOnStatusBarChangeListener(new OnStatusBarChangeListener() {

                    @Override
                    public void onStatusBarHeightChange(int height) {
                        // The top padding equals the status bar height, and the minimum height
                        // adds the action bar height. For example, 24 px plus a 48 px action bar
                        // gives a 72 px minimum.
                        mListViewHeader.setPadding(0, height, 0, 0);
                        mListViewHeader.setMinimumHeight(height
                                + getResources().getDimensionPixelOffset(
                                        R.dimen.action_bar_height));
                    }
                });
    }

    /**
     * A missing download entry becomes status -1 and falls to the default case, so downloadInfo is
     * non-null in cases 3 to 5. Statuses 1 and 2 pause. Statuses 3 to 5 request a download again,
     * asking first on mobile data, where only status 4 offers to queue.
     */
    private void onCloudItemClick(RecordFileInfo info) {
        DownloadInfo downloadInfo = mDownloadServiceManager.getDownloadInfo(info.dbId);
        int status = downloadInfo == null ? -1 : downloadInfo.status;

        switch (status) {
            case 1:
            case 2:
                mDownloadServiceManager.requestPause(info.dbId);
                break;
            case 3:
            case 4:
            case 5:
                if (Utils.isMobileDataConnection(getActivity())) {
                    showMobileDataConfirmDialog(info, downloadInfo.status == 4);
                } else {
                    mDownloadServiceManager.requestDownload(info.dbId, false);
                }
                break;
            default:
                // The confirm message depends on whether the record already has a local path.
                int messageResId = (TextUtils.isEmpty(info.filePath) ? R.string.msg_download
                        : R.string.msg_list_ok_to_download_a_full_size_picture);
                showDownloadConfirmDialog(info, messageResId);
                break;
        }
    }

    /**
     * Items 1 to 5 map to the page with the same number, and any other value maps to page 0. For
     * example, 7 gives page 0.
     */
    private void onDirectoryItemClick(int item) {
        int page = 0;
        if (item == 3)
            page = 3;
        else if (item == 2)
            page = 2;
        else if (item == 1)
            page = 1;
        else if (item == 5)
            page = 5;
        else if (item == 4)
            page = 4;

        setCurrentPage(page);
    }

    /**
     * Clicks within 1000 ms of the last accepted click are dropped. Because mLastClickTime is not
     * updated for dropped clicks, a click at 4,500 ms followed by one at 5,000 ms is ignored and
     * does not extend the window.
     */
    private void performItemClick(RecordFileInfo info, boolean isPreview) {
        if (System.currentTimeMillis() - mLastClickTime <= 1000)
            return;
        mLastClickTime = System.currentTimeMillis();
        mIsPreviewPlayback = isPreview;
        if (mService != null) {
            String filePath = info.filePath;
            // Recorded before any playback call, so it is set even if the service call below
            // fails.
            mCurrentPlaybackFile = info;
            try {
                // If the clicked file is the one already playing, what happens depends on the
                // click type. Otherwise, playback switches to the clicked file from position 0.
                if (mService.isInPlayback()) {
                    if (filePath != null && filePath.equals(mService.getPlaybackFilePath())) {
                        // non-preview clicks restart playback, preview clicks toggle pause.
                        if (!mIsPreviewPlayback) {
                            // A row click restarts the playing file from the beginning.
                            stopPlayBack();
                            mService.startPlayback(0, filePath);
                        } else if (!mService.isPlaybackPaused()) {
                            mService.pausePlayback();
                        } else {
                            // A paused preview resumes from the service's current position.
                            mService.startPlayback(mService.getPlaybackPosition(), filePath);
                        }
                    } else {
                        if (filePath != null) {
                            mService.startPlayback(0, filePath);
                        } else {
                            Log.e(TAG, "",
                                    new Exception("performItemClick info.filePath is null."));
                        }
                    }
                } else {
                    mService.startPlayback(0, filePath);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "onItemClick failed", e);
            }
        } else {
            Log.e(TAG, "mService does not bound");
        }
    }

    /**
     * Returns the file URI as the picked-ringtone extra and finishes the activity. A record
     * without a path does nothing.
     */
    private void pickItem(RecordFileInfo info) {
        if (info.filePath != null) {
            Activity activity = (Activity) getActivity();
            Uri uri = Uri.fromFile(new File(info.filePath));
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(
                    RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
            activity.finish();
        }
    }

    /**
     * One file is sent with ACTION_SEND and several with ACTION_SEND_MULTIPLE, both carrying the
     * URIs in EXTRA_STREAM. An empty selection returns before any intent is built.
     */
    private void sendOperation(ArrayList<RecordFileInfo> selected) {
        if (selected.isEmpty())
            return;

        ArrayList<Uri> uris = new ArrayList<Uri>();
        String mimeType = null;
        for (RecordFileInfo info : selected) {
            uris.add(Uri.fromFile(new File(info.filePath)));
            String type = Utils.getMimeType(info.filePath);
            if (mimeType == null) {
                mimeType = type;
            } else if (!mimeType.endsWith(type)) {
                mimeType = "*/*";
            }
        }
        Intent send = new Intent();
        if (selected.size() == 1) {
            send.setAction(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            send.setAction(Intent.ACTION_SEND_MULTIPLE);
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        send.setType(mimeType);
        startActivity(send);
    }

    /**
     * The positive button opens the cloud member screen for this package. The negative button has
     * no listener, so it only closes the dialog.
     */
    private void showCloudStatusDialog() {
        // popup a dialog about the cloud sync status.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_sync_status_failed);
        builder.setMessage(getString(R.string.dialog_msg_sync_status_failed));
        builder.setPositiveButton(R.string.goto_cloud_vip_setting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CloudSyncUtils.startMiCloudMemberActivity(getActivity(),
                        getActivity().getPackageName());
            }
        });
        builder.setNegativeButton(R.string.goto_cloud_space_management, null);
        builder.show();
    }

    /**
     * Only OK starts deleteOperation with the captured list and position snapshot. Cancel changes
     * nothing.
     */
    private void showDeleteConfirmDialog(final ArrayList<RecordFileInfo> infos,
            final SparseBooleanArray checkedPositions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_confirm);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteOperation(infos, checkedPositions);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * On mobile data, OK goes to a second confirmation with queuing allowed. Otherwise, it
     * requests the download directly.
     */
    private void showDownloadConfirmDialog(final RecordFileInfo info, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.download_dialog_title);
        builder.setMessage(messageResId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (Utils.isMobileDataConnection(getActivity())) {
                    showMobileDataConfirmDialog(info, true);
                } else {
                    mDownloadServiceManager.requestDownload(info.dbId, false);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The message shows the record's formatted size and the queue button's text. "Download now"
     * passes true. "Add to queue" requests a download with false only when shouldAddToQueue is
     * set, otherwise it just closes the dialog.
     */
    private void showMobileDataConfirmDialog(final RecordFileInfo info, final boolean shouldAddToQueue) {
        String addToQueueBtnText = getString(R.string.download_add_to_queue);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.download_mobile_data_confirm_title);
        builder.setMessage(getString(R.string.download_mobile_data_confirm, ExtraTextUtils.formatFileSize(
                getActivity(), info.size), addToQueueBtnText));
        builder.setPositiveButton(R.string.download_mobile_data_download_now,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadServiceManager.requestDownload(info.dbId, true);
                    }
                });
        builder.setNegativeButton(R.string.download_add_to_queue,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldAddToQueue) {
                            mDownloadServiceManager.requestDownload(info.dbId, false);
                        }
                    }
                });
        builder.show();
    }

    /**
     * A true value creates the dialog only if none is showing, so repeated calls do not stack
     * dialogs. Cancelling also dismisses the dialog, so hiding it also runs the dismiss listener,
     * which clears the field and notifies the download manager.
     */
    private void showMobileDataTipDialog(boolean show) {
        if (show) {
            if (mMobileDataDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.download_mobile_data_tip_title);
                builder.setMessage(R.string.download_mobile_data_switch_to_mobile_data_tip);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mMobileDataDialog = null;
                        mDownloadServiceManager.dismissMobileDataTipDialog();
                    }
                });
                builder.setNegativeButton(R.string.download_mobile_data_hide_dialog, null);
                mMobileDataDialog = builder.create();
                mMobileDataDialog.show();
            }
        } else {
            if (mMobileDataDialog != null) {
                mMobileDataDialog.cancel();
            }
            mMobileDataDialog = null;
        }
    }

    /**
     * Stops playback when the service reports it playing or paused, and does nothing otherwise. A
     * RemoteException is only logged.
     */
    private void stopPlayBack() {
        if (mService != null) {
            try {
                if (mService.isInPlayback() || mService.isPlaybackPaused()) {
                    mService.stopPlayback();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "stopPlayBack failed", e);
            }
        } else {
            Log.e(TAG, "service not bound");
        }
    }

    /**
     * Unregisters the callback before unbinding, so the service no longer calls into this
     * fragment. This is a no-op if the service never connected.
     */
    private void unbindService() {
        if (mService != null) {
            try {
                mService.unregisterRecorderCallback(mRecorderServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterRecorderCallback failed", e);
            }
            getActivity().unbindService(mServiceConnection);
            mService = null;
        }
    }

    /**
     * The total shown is the adapter's count of local records, passed as both the plural quantity
     * and the formatted number.
     */
    private void updateCloudStateInfo() {
        mMiCloudStateView.updateState();
        int totalCount = mRecordAdapter.getLocalRecordsCount();
        mMiCloudStateView.setTotalCountText(getResources().getQuantityString(
                R.plurals.summary_records_normal, totalCount, totalCount));
    }

    /**
     * Runs after each list load, so a highlight set before the data arrived, or before the adapter
     * existed, is applied to the new rows.
     */
    private void updateHighLightFile() {
        if (!TextUtils.isEmpty(mHighLightFile) && mRecordAdapter != null) {
            mRecordAdapter.setPlayingFilePath(mHighLightFile);
            mRecordAdapter.setHighLightSelection();
        }
    }

    /**
     * The empty view depends only on the current page's row count, not on the total number of
     * records.
     */
    private void updateRecordsEmptyView() {
        if (mRecordAdapter.getCurrentPageCount() == 0) {
            mLocalRecordsEmptyView.setVisibility(View.VISIBLE);
        } else {
            mLocalRecordsEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when it closed an open edit mode, which tells the caller that the mode was
     * ended.
     */
    public boolean ensureFinishEditMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
            return true;
        }

        return false;
    }

    /**
     * Returns page 0 before initResources has created the adapter.
     */
    public int getCurrentPage() {
        if (mRecordAdapter == null) {
            return 0;
        }
        return mRecordAdapter.getCurrentPage();
    }

    /**
     * Maps the page to its directory and falls back to the root when that directory does not
     * exist. For example, page 2 with no FM folder gives the root path.
     */
    public String getCurrentPath() {
        String path;
        switch (getCurrentPage()) {
            case 1:
                path = RecorderConstants.PATH_RECORD_CALL;
                break;
            case 2:
                path = RecorderConstants.PATH_RECORD_FM;
                break;
            case 3:
                path = RecorderConstants.PATH_RECORD_CLOUD;
                break;
            case 4:
                path = RecorderConstants.PATH_RECORD_CALL_CLOUD;
                break;
            case 5:
                path = RecorderConstants.PATH_RECORD_FM_CLOUD;
                break;
            default:
                path = RecorderConstants.PATH_RECORD_ROOT;
                break;
        }

        if (!(new File(path).exists())) {
            path = RecorderConstants.PATH_RECORD_ROOT;
        }

        return path;
    }

    public boolean isPlaybackPreview() {
        return mIsPreviewPlayback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                getActivity().onBackPressed();
                break;
            }

            case R.id.btn_file_explorer: {
                try {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClassName("com.android.fileexplorer",
                            "com.android.fileexplorer.FileExplorerTabActivity");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("file://" + getCurrentPath()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Not found file explorer", e);
                    Toast.makeText(getActivity(), R.string.file_explorer_not_found,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // Opens the cloud main screen through an implicit action. No ActivityNotFoundException
            // is caught here.
            case R.id.cloud_state_view: {
                Intent intent = new Intent("com.xiaomi.action.MICLOUD_MAIN");
                startActivity(intent);
                break;
            }

            case R.id.btn_mi_cloud_sync: {
                SyncAlertHelper.startSyncAlertDialog(getActivity(), "records");
                break;
            }
        }
    }

    /**
     * Creates the loader and service helpers and binds the service before any view exists.
     * onDestroy cancels the loader and unbinds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Dark_NoTitle);

        mRecordLoader = new RecordLoader(getActivity(), this);
        mDownloadServiceManager = DownloadServiceManager.getInstance(getActivity());
        mContentResolver = getActivity().getContentResolver();

        bindService();
    }

    /**
     * On connect, the callback is registered so that state changes reach mHandler. A disconnect is
     * only logged, and mService keeps its old reference.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IRecorderService.Stub.asInterface(service);
            try {
                mService.registerRecorderCallback(mRecorderServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "registerRecorderCallback failed", e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected name = " + name);
        }
    };

    /**
     * Unbinds first, then cancels the loader and drops it, so no loader callback reaches the
     * adapter afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindService();
        mRecordLoader.cancelLoader();
        mRecordLoader = null;
    }

    /**
     * Undoes the two registrations made in onViewCreated, so the download manager stops calling
     * the adapter and this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mDownloadServiceManager.unregisterDownloadEventListener(mRecordAdapter);
        mDownloadServiceManager.unregisterMobileDataConfirmListener(this);
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_list_fragment, null);
    }

    /**
     * Adapter items are either RecordFileInfo rows or Integer directory entries. If the file is
     * missing, a local record is only logged, while a cloud record enters the download flow. An
     * existing file is either picked or played as a non-preview click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mRecordAdapter.getItem(position);
        if (item instanceof RecordFileInfo) {
            RecordFileInfo info = (RecordFileInfo) item;
            File file = info.filePath == null ? null : new File(info.filePath);
            if (file == null || !file.exists()) {
                if (!info.inCloud) {
                    Log.e(TAG, "Local file not exists f: " + info.filePath);
                } else {
                    onCloudItemClick(info);
                }
            } else {
                if (mIsPickerMode) {
                    pickItem(info);
                } else {
                    performItemClick(info, false);
                }
            }
        } else if (item instanceof Integer) {
            onDirectoryItemClick((Integer) item);
        }
    }

    /**
     * A click on a view inside a row plays as a preview. Clicking the same file again toggles
     * pause instead of restarting it.
     */
    private RecordAdapter.ItemViewClickListener mItemViewClickListener = new RecordAdapter.ItemViewClickListener() {
        @Override
        public void onClick(View v, int position) {
            RecordFileInfo info = (RecordFileInfo) mRecordAdapter.getItem(position);
            performItemClick(info, true);
        }
    };

    /**
     * Called by the download manager to show or hide the mobile-data tip.
     */
    @Override
    public void onMobileDataConfirm(boolean show) {
        showMobileDataTipDialog(show);
    }

    /**
     * Paired with registerObserver in onResume, so the cloud view only observes while the fragment
     * is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        mMiCloudStateView.unregisterObserver();
    }

    /**
     * The data set is replaced, so in edit mode the selections are cleared and the menu is
     * recomputed to match.
     */
    @Override
    public void onRecordDurationLoaded(ArrayList<RecordFileInfo> data) {
        mRecordAdapter.resetRecordDataSet(data);
        if (mActionMode != null) {
            mRecordAdapter.clearSelections();
            mActionModeCallback.updateMenu();
        }
    }

    /**
     * After a full list load, the highlight is reapplied, stale selections are cleared, and the
     * cloud counts and empty view are refreshed.
     */
    @Override
    public void onRecordListLoaded(ArrayList<RecordFileInfo> data) {
        mRecordAdapter.resetRecordDataSet(data);
        updateHighLightFile();
        if (mActionMode != null) {
            mRecordAdapter.clearSelections();
            mActionModeCallback.updateMenu();
        }
        updateCloudStateInfo();
        updateRecordsEmptyView();
    }

    @Override
    public void onRecordMarkPointLoaded(HashMap<Long, Integer> markPointMap) {
        mRecordAdapter.setMarkpointData(markPointMap);
    }

    /**
     * Reloads with the cache cleared on every resume. The list layout is forced visible only when
     * no sync alert is needed, otherwise the current layout is left unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshRecordList(true);

        if (!SyncAlertHelper.isNeedAlert(getActivity(), "records")) {
            mLayoutCloudRecord.setVisibility(View.GONE);
            mLayoutRecordList.setVisibility(View.VISIBLE);
        }

        updateRecordsEmptyView();

        mMiCloudStateView.registerObserver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initResources(view);

        mDownloadServiceManager.registerDownloadEventListener(mRecordAdapter);
        mDownloadServiceManager.registerMobileDataConfirmListener(this);
    }

    /**
     * Acts only when extra_rectype is non-empty. It maps extra_dirpath to a page, and any unknown
     * path gives page 0. The page is applied now if the adapter exists, otherwise initResources
     * applies it. The data URI's path becomes the highlight, and notifications with that rec_type
     * are deleted.
     */
    public void parseStartPage(Context context, Intent data) {
        String type = data.getStringExtra("extra_rectype");
        if (!TextUtils.isEmpty(type)) {
            String path = data.getStringExtra("extra_dirpath");
            if (RecorderConstants.PATH_RECORD_CALL.equals(path)) {
                mStartPage = 1;
            } else if (RecorderConstants.PATH_RECORD_FM.equals(path)) {
                mStartPage = 2;
            } else if (RecorderConstants.PATH_RECORD_CALL_CLOUD.equals(path)) {
                mStartPage = 4;
            } else if (RecorderConstants.PATH_RECORD_FM_CLOUD.equals(path)) {
                mStartPage = 5;
            } else if (RecorderConstants.PATH_RECORD_CLOUD.equals(path)) {
                mStartPage = 3;
            } else {
                mStartPage = 0;
            }

            if (mRecordAdapter != null) {
                setCurrentPage(mStartPage);
            }

            String filePath = data.getData() == null ? null : data
                    .getData().getPath();
            if (!TextUtils.isEmpty(filePath)) {
                setHighLightFile(filePath);
            }

            context.getContentResolver().delete(
                    Recordings.RecordingNotifications.CONTENT_URI,
                    "rec_type=?", new String[] { type });
        }
    }

    /**
     * Delegates to the loader, which reports back through the OnDataLoadedListener methods above.
     */
    public void refreshRecordList(boolean clearCache) {
        mRecordLoader.load(clearCache, false, true);
    }

    /**
     * Requires the adapter and views from initResources. The list layout is shown before the
     * switch, because page 3 calls enterCloudDirectory, which may swap the cloud layout back in.
     * Pages 4 and 5 only change the title.
     */
    public void setCurrentPage(int type) {
        mRecordAdapter.setCurrentPage(type);

        mLayoutCloudRecord.setVisibility(View.GONE);
        mLayoutRecordList.setVisibility(View.VISIBLE);

        updateRecordsEmptyView();

        int resId = R.string.type_all;
        switch (type) {
            case 2:
                resId = R.string.type_fm;
                break;
            case 1:
                resId = R.string.type_call;
                break;
            case 3:
                resId = R.string.type_cloud;
                enterCloudDirectory();
                break;
            case 5:
                resId = R.string.type_fm_in_cloud;
                break;
            case 4:
                resId = R.string.type_call_in_cloud;
                break;
            default:
                break;
        }
        mTxtTitle.setText(resId);
    }

    /**
     * Stores the path first, so it is still applied later if the adapter does not exist yet.
     */
    public void setHighLightFile(String filePath) {
        mHighLightFile = filePath;
        updateHighLightFile();
    }

    /**
     * Toggled by the action mode: hidden while editing and shown again when the mode ends.
     */
    public void showHeader(boolean visible) {
        if (visible) {
            mListHeader.setVisibility(View.VISIBLE);
        } else {
            mListHeader.setVisibility(View.GONE);
        }
    }

    public void showRenameDialog(final RecordFileInfo info,
            OnDismissListener listener, boolean isShowTip) {
        // The old path is captured before the dialog opens, so the local rename gets the original
        // path even if info changes during the rename.
        final String oldPath = info.filePath;
        RenameDialog dialog = new RenameDialog(getActivity(), info,
                new RenameFinishListener() {

                    @Override
                    public void onCloudRecordRenamed(String newName) {
                        // A cloud rename with an empty or unchanged name is ignored. Otherwise,
                        // the row's file_name is updated and an oper 1 row carrying the new name
                        // in decs is queued.
                        if (!TextUtils.isEmpty(newName)
                                && !newName.equals(info.fileName)) {
                            info.fileName = newName;
                            ContentValues values = new ContentValues();
                            values.put("file_name",
                                    newName);
                            mContentResolver.update(
                                    RecordDatabaseHelper.Records.CONTENT_URI,
                                    values, "_id=?", new String[] { String.valueOf(info.dbId)
                                    });
                            values.clear();
                            values.put("file_id", info.fileId);
                            values.put("oper", 1);
                            values.put("rec_id", info.dbId);
                            values.put("decs", info.fileName);
                            mContentResolver.insert(
                                    RecordDatabaseHelper.Operations.CONTENT_URI, values);
                            mRecordAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onLocalFileRenamed(String newPath) {
                        // After a successful rename, the rows are just redrawn, unless recDesc is
                        // "rename_recording_file", in which case the whole list is reloaded.
                        boolean res = Utils.renameRecordFile(getActivity(), info, oldPath, newPath);
                        if (res) {
                            if (!TextUtils.equals(info.recDesc,
                                    "rename_recording_file")) {
                                mRecordAdapter.notifyDataSetChanged();
                            } else {
                                refreshRecordList(true);
                            }
                        }
                    }
                }, isShowTip);
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }
        dialog.show();
    }

    /**
     * Does nothing when no file has been clicked for playback, or after states 0 and 8 have
     * cleared it.
     */
    public void updateMarkPointCount(int count) {
        if (mCurrentPlaybackFile != null)
            mRecordAdapter.updateMarkPointCount(mCurrentPlaybackFile.dbId, count);
    }
}
