/*
 * Backs a list of sound recordings split into six buckets, local calls/interviews/others and their
 * cloud counterparts, where a cloud record of type t goes to bucket t + 3. The current page picks
 * one bucket to list, and updateHeaders puts header rows ahead of its items. Each header stands
 * for one or more other buckets, and a checked header expands to those whole buckets when
 * selections are read or removed. Download events are mapped to a row status and pushed into the
 * visible row whose holder is tied to the event's record id. getCount, getItem and getRecordsCount
 * tolerate a null data set, but selection, removal and binding index into it directly, so
 * resetRecordDataSet is expected to run first.
 */
package com.android.soundrecorder;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import miui.widget.EditableListView;
import miui.widget.EditableListViewWrapper;

public class RecordAdapter extends BaseAdapter implements DownloadServiceManager.DownloadEventListener {
    private Context mContext;
    private boolean mIsPickMode;
    private LayoutInflater mInflater;
    /**
     * Playback state code. bindItemView shows the pause icon for 4 and the play icon for 0, 7 and
     * 8. Any other value leaves the icon a recycled row already had.
     */
    private int mState = 0;
    /**
     * Compared with each record's filePath to highlight the playing row and choose its play/pause
     * icon.
     */
    private String mPlayingFilePath;
    /**
     * Mark point counts keyed by record dbId. A missing key means the row shows no badge.
     */
    private HashMap<Long, Integer> mMarkPointCountList = new HashMap<>();

    public interface ItemViewClickListener {
        void onClick(View itemView, int pos);
    }

    private EditableListViewWrapper mWrapper;
    private ItemViewClickListener mItemViewClickListener;

    private int mCurrentPage = 0;
    /**
     * Six buckets, filled by resetRecordDataSet through getDataSetItemIndex. The array object
     * itself is the monitor for the synchronized blocks that read or swap its lists.
     */
    private ArrayList<RecordFileInfo>[] mRecordDataSet;
    /**
     * Header rows listed before the current page's items, so list position = header count + item
     * index.
     */
    private ArrayList<ListHeader> mHeaders = new ArrayList<ListHeader>();

    private AbsListView mListView;
    /**
     * Highlight color for the playing record's name, resolved once from resources in the
     * constructor.
     */
    private final int HIGHLIGHT_TEXT_COLOR;
    private DownloadServiceManager mServiceManager;

    /**
     * headerType picks the label in bindHeaderView and the buckets a checked header stands for.
     * count is formatted into that label.
     */
    private class ListHeader {
        int headerType;
        int count;
        ListHeader(int type, int count) {
            headerType = type;
            this.count = count;
        }
    }

    /**
     * Cached as the row view's tag. identify holds the dbId of the cloud record bound to the row,
     * or -1 for headers and local items, so updateDownloadProgress can find the visible row for a
     * download.
     */
    private class ViewHolder {
        ImageView iconFolderIndicator;
        ImageView imgPickerPlay;
        ImageView arrowRight;
        TextView txtName;
        TextView txtDuration;
        TextView txtCreation;
        TextView txtComplete;
        LinearLayout lytInfo;
        DownloadProgressBar progress;
        TextView txtMarkpointCount;
        View indicatorMarkPointCount;

        // identify which view holds on item
        long identify;
    }

    /**
     * Installs this adapter through the wrapper, which also receives the multi-choice listener.
     * The raw list view is kept for scanning visible children and for setSelection.
     */
    public RecordAdapter(Context context, boolean isPickMode, AbsListView listView,
                         EditableListView.MultiChoiceModeListener l) {
        mContext = context;
        mIsPickMode = isPickMode;

        mInflater = LayoutInflater.from(mContext);
        mWrapper = new EditableListViewWrapper(listView);
        mWrapper.setAdapter(this);
        mWrapper.setMultiChoiceModeListener(l);
        mListView = listView;

        mServiceManager = DownloadServiceManager.getInstance(mContext);
        HIGHLIGHT_TEXT_COLOR = mContext.getResources().getColor(R.color.red_highlight);
    }

    /**
     * Header rows reuse the item layout, hiding the info block, play button, badge and progress
     * bar and showing the folder icon and arrow instead.
     */
    private void bindHeaderView(int position, ViewHolder holder) {
        ListHeader header = mHeaders.get(position);
        // clear cached identify
        holder.identify = -1;
        int resId = 0;
        // updateHeaders only creates types 1 to 5. Local and cloud calls (1, 4) share a label, as
        // do local and cloud interviews (2, 5).
        switch (header.headerType) {
            case 1 :
            case 4 :
                resId = R.string.phone_call_category;
                break;
            case 2 :
            case 5 :
                resId = R.string.interview_category;
                break;
            case 3 :
                resId = R.string.keep_category;
                break;
        }
        holder.txtName.setText(mContext.getString(resId, header.count));
        holder.iconFolderIndicator.setVisibility(View.VISIBLE);
        holder.lytInfo.setVisibility(View.GONE);
        holder.txtComplete.setVisibility(View.GONE);
        holder.imgPickerPlay.setVisibility(View.GONE);
        holder.txtName.setTextColor(Color.WHITE);
        holder.arrowRight.setVisibility(View.VISIBLE);
        holder.txtMarkpointCount.setVisibility(View.GONE);
        holder.indicatorMarkPointCount.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
    }

    /**
     * position is already relative to the current bucket, with headers subtracted by getView.
     */
    private void bindItemView(final int position, ViewHolder holder) {
        final int index = getPageDataSetIndex(mCurrentPage);
        final RecordFileInfo info = mRecordDataSet[index].get(position);

        // default implies file in local path
        boolean canPlay = true;
        holder.arrowRight.setVisibility(View.GONE);
        holder.iconFolderIndicator.setVisibility(View.GONE);
        holder.txtComplete.setVisibility(View.GONE);

        // A cloud row is tied to its dbId so later download events can find it.
        if (info.inCloud) {
            holder.identify = info.dbId;
            DownloadInfo dlinfo = mServiceManager.getDownloadInfo(info.dbId);
            File file = info.filePath == null ? null : new File(info.filePath);
            // status 0 means the file is already available locally
            int status = (file != null && file.exists()) ? 0
                    : (dlinfo != null ? dlinfo.status : -1);
            // With no local file and no download record, status is -1 and progress 0, so
            // updateItemDownloadProgress shows a reset bar. The play button is enabled only when
            // status is 0.
            int progress = (dlinfo == null) ? 0 : dlinfo.progress;

            updateItemDownloadProgress(holder, status, progress);
            canPlay = (status == 0);
        } else {
            // The holder may be recycled from a cloud row, so its id and progress bar must be
            // cleared here.
            holder.identify = -1;
            holder.progress.setVisibility(View.GONE);
        }

        if (!mIsPickMode) {
            if (!TextUtils.isEmpty(info.filePath) && info.filePath.equals(mPlayingFilePath)) {
                holder.txtName.setTextColor(HIGHLIGHT_TEXT_COLOR);
            } else {
                holder.txtName.setTextColor(Color.WHITE);
            }
        }

        // Only the playing record gets the state-dependent icon and highlight. For example, mState
        // 4 gives it the pause icon. Every other row is reset to the play icon and white text,
        // since the view may be recycled.
        if (!TextUtils.isEmpty(info.filePath) && info.filePath.equals(mPlayingFilePath)) {
            switch (mState) {
                case 0:
                case 7:
                case 8:
                    holder.imgPickerPlay.setImageResource(R.drawable.btn_pickerplay_bg);
                    break;
                case 4:
                    holder.imgPickerPlay.setImageResource(R.drawable.btn_pickerpause_bg);
                    break;
            }
            holder.txtName.setTextColor(HIGHLIGHT_TEXT_COLOR);
        } else {
            holder.imgPickerPlay.setImageResource(R.drawable.btn_pickerplay_bg);
            holder.txtName.setTextColor(Color.WHITE);
        }

        holder.imgPickerPlay.setVisibility(View.VISIBLE);
        holder.imgPickerPlay.setEnabled(canPlay);
        // The header count is captured at bind time so the listener gets a list position. For
        // example, item 2 under 3 headers reports 5.
        final int headerCount = mHeaders.size();
        holder.imgPickerPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemViewClickListener != null) {
                    mItemViewClickListener.onClick(v, position + headerCount);
                } else {
                    Log.w("SoundRecorder:RecordAdapter", "mItemViewClickListener is null");
                }
            }
        });
        holder.txtName.setText(Utils.formatRecordTitle(mContext, info.fileName, info.type));
        holder.txtDuration.setText(Utils.formatDuration(info.duration));
        holder.txtCreation.setText(Utils.formatFileTime(mContext, info.createTime));
        holder.lytInfo.setVisibility(View.VISIBLE);

        // The badge appears only when the map has an entry for this record's dbId. Otherwise both
        // badge views are hidden.
        if (!mMarkPointCountList.isEmpty() &&
            mMarkPointCountList.get(info.dbId) != null){
            holder.txtMarkpointCount.setVisibility(View.VISIBLE);
            holder.indicatorMarkPointCount.setVisibility(View.VISIBLE);
            holder.txtMarkpointCount.setText(mMarkPointCountList.get(info.dbId).toString());
        } else{
            holder.txtMarkpointCount.setVisibility(View.GONE);
            holder.indicatorMarkPointCount.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when no data set is loaded or the bucket is null, so it can be called before
     * resetRecordDataSet.
     */
    private int getRecordsCount(int index) {
        int count = 0;
        if (mRecordDataSet != null && mRecordDataSet[index] != null) {
            count = mRecordDataSet[index].size();
        }
        return count;
    }

    public void clearSelections() {
        mWrapper.clearChoices();
    }

    /**
     * Maps checked list positions back to records. Positions at or past the header count are items
     * of the current bucket; for example, with 2 headers, position 4 is item 2. A checked header
     * adds whole buckets instead. Header 3 adds buckets 3, 4 and 5, which are all cloud records.
     */
    public ArrayList<RecordFileInfo> getCheckedFileInfos() {
        SparseBooleanArray checked = mWrapper.getCheckedItemPositions();
        ArrayList<RecordFileInfo> checkedItems = new ArrayList<RecordFileInfo>();

        int index = getPageDataSetIndex(mCurrentPage);
        for (int i = 0; i < checked.size(); i++) {
            int position = checked.keyAt(i);
            // The checked array can hold entries whose value is false, so only true entries are
            // used.
            if (checked.valueAt(i)) {
                int itemPosition = position - mHeaders.size();
                if (itemPosition >= 0 && itemPosition < mRecordDataSet[index].size()) { // normal item checked
                    checkedItems.add(mRecordDataSet[index].get(itemPosition));
                } else if (position >= 0 && position < mHeaders.size()) { // header item checked
                    ListHeader header = mHeaders.get(position);
                    switch (header.headerType) {
                        case 1:
                            checkedItems.addAll(mRecordDataSet[getPageDataSetIndex(1)]);
                            break;
                        case 2:
                            checkedItems.addAll(mRecordDataSet[getPageDataSetIndex(2)]);
                            break;
                        case 3:
                            checkedItems.addAll(mRecordDataSet[getPageDataSetIndex(3)]);
                            checkedItems.addAll(mRecordDataSet[getPageDataSetIndex(4)]);
                            checkedItems.addAll(mRecordDataSet[getPageDataSetIndex(5)]);
                            break;
                        case 4:
                            checkedItems.addAll(mRecordDataSet[getPageDataSetIndex(4)]);
                            break;
                        case 5:
                            checkedItems.addAll(mRecordDataSet[getPageDataSetIndex(5)]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return checkedItems;
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mWrapper.getCheckedItemPositions();
    }

    /**
     * Header rows plus the current bucket's size. With no data set, only headers are counted, and
     * updateHeaders leaves those empty in that case.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mRecordDataSet != null) {
            synchronized (mRecordDataSet) {
                int index = getPageDataSetIndex(mCurrentPage);
                count = mRecordDataSet[index].size();
            }
        }
        return mHeaders.size() + count;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Counts every record reachable from the page, including those behind its headers. For
     * example, page 0 with 3 local records, 2 calls and 1 interview gives 3 + 2 + 1 = 6.
     */
    public int getCurrentPageCount() {
        int count = getRecordsCount(getPageDataSetIndex(mCurrentPage));
        if (getPageDataSetIndex(mCurrentPage) == 0) {
            count += getRecordsCount(getPageDataSetIndex(1)) +
                    getRecordsCount(getPageDataSetIndex(2));
        } else if (getPageDataSetIndex(mCurrentPage) == 3) {
            count += getRecordsCount(getPageDataSetIndex(4)) +
                    getRecordsCount(getPageDataSetIndex(5));
        }

        return count;
    }


    /**
     * Header positions return the header type boxed as an Integer, and item positions return the
     * RecordFileInfo. null is returned only when there is no data set and the position is past the
     * headers.
     */
    @Override
    public Object getItem(int position) {
        int headerCount = mHeaders.size();
        if (position < headerCount) {
            return new Integer(mHeaders.get(position).headerType);
        } else if (mRecordDataSet != null) {
            synchronized (mRecordDataSet) {
                int index = getPageDataSetIndex(mCurrentPage);
                return mRecordDataSet[index].get(position - headerCount);
            }
        }

        return null;
    }

    /**
     * The id is just the position, so ids shift whenever headers or items change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Buckets 0 to 2 hold the local records.
     */
    public int getLocalRecordsCount() {
        return getRecordsCount(0) +
               getRecordsCount(1) +
               getRecordsCount(2);
    }

    public int getSelectedCount() {
        return mWrapper.getCheckedItemCount();
    }

    /**
     * Inflated rows get a ViewHolder stored as their tag, and recycled rows reuse it. Each row is
     * then bound as a header or an item by position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.voice_recorder_listitem, null);
            holder = new ViewHolder();
            holder.iconFolderIndicator = (ImageView) convertView.findViewById(R.id.folder_indicator);
            holder.imgPickerPlay = (ImageView) convertView.findViewById(R.id.img_pickplay);
            holder.arrowRight = (ImageView) convertView.findViewById(R.id.arrow_right);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_pickname);
            holder.txtDuration = (TextView) convertView.findViewById(R.id.txt_pickdura);
            holder.txtCreation = (TextView) convertView.findViewById(R.id.txt_pickcreat);
            holder.txtComplete = (TextView) convertView.findViewById(R.id.txt_alreadydown);
            holder.progress = (DownloadProgressBar) convertView.findViewById(R.id.download_progress);
            holder.txtMarkpointCount = (TextView) convertView.findViewById(R.id.txt_markpoint_count);
            holder.indicatorMarkPointCount = convertView.findViewById(R.id.img_markpointcount);
            holder.lytInfo = (LinearLayout) convertView.findViewById(R.id.playing_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int headerCount = mHeaders.size();
        if (position < headerCount) {
            bindHeaderView(position, holder);
        } else {
            bindItemView(position - headerCount, holder);
        }

        return convertView;
    }

    /**
     * Headers occupy positions 0 to size-1, so only those keys are checked.
     */
    public boolean isHeaderChecked() {
        SparseBooleanArray checked = mWrapper.getCheckedItemPositions();
        boolean checkHeader = false;
        for (int i = 0; i < mHeaders.size(); i++) {
            if (checked.get(i)) {
                checkHeader = true;
                break;
            }
        }
        return checkHeader;
    }

    /**
     * Cloud records land three buckets above local ones; for example, type 1 in the cloud gives 4.
     * Types other than 0 to 2 fall into bucket 0 whether or not they are in the cloud.
     */
    private int getDataSetItemIndex(int type, boolean inCloud) {
        int index = 0;
        switch(type) {
            case 0:
                index = inCloud ? 3 : 0;
                break;
            case 1:
                index = inCloud ? 4 : 1;
                break;
            case 2:
                index = inCloud ? 5 : 2;
                break;
        }
        return index;
    }

    /**
     * Pages 0 to 5 map to the bucket of the same number, and any other page falls back to bucket
     * 0.
     */
    private int getPageDataSetIndex(int currentPage) {
        int index = 0;
        switch (currentPage) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            case 4:
                index = 4;
                break;
            case 5:
                index = 5;
                break;
        }
        return index;
    }

    /**
     * Acts only on pages 3 to 5, which list cloud buckets. Only visible children are scanned, so
     * off-screen rows get their state later from getDownloadInfo when bound. The scan stops at the
     * first row whose identify matches.
     */
    private void updateDownloadProgress(long identify, int status, int progress) {
        if (mCurrentPage == 4
                || mCurrentPage == 5
                || mCurrentPage == 3) {
            int visibleCount = mListView.getChildCount();
            for (int i=0; i<visibleCount; i++) {
                ViewHolder holder = (ViewHolder)mListView.getChildAt(i).getTag();
                if (holder != null && holder.identify == identify) {
                    updateItemDownloadProgress(holder, status, progress);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds headers for the current page. Page 0 gets keep, call and interview headers. The
     * keep header is shown if it has a count or any local record exists. Its count is bucket 3's
     * size plus 1 for each non-empty bucket 4 and 5: 2 cloud records, 5 cloud calls and 0 cloud
     * interviews give 3. Page 3 gets cloud call and cloud interview headers. Other pages get none.
     */
    private void updateHeaders() {
        mHeaders.clear();
        if (mRecordDataSet != null) {
            if (mCurrentPage == 0) {
                int keepcount = mRecordDataSet[3].size() +
                        (mRecordDataSet[5].size() == 0 ? 0 : 1) + (mRecordDataSet[4].size() == 0 ? 0 : 1);
                if (keepcount > 0 || getLocalRecordsCount() > 0) {
                    mHeaders.add(new ListHeader(3, keepcount));
                }
                int callcount = mRecordDataSet[1].size();
                if (callcount > 0) {
                    mHeaders.add(new ListHeader(1, callcount));
                }
                int interviewcount = mRecordDataSet[2].size();
                if (interviewcount > 0) {
                    mHeaders.add(new ListHeader(2, interviewcount));
                }
            } else if (mCurrentPage == 3) {
                int callCloudCount = mRecordDataSet[4].size();
                if (callCloudCount > 0) {
                    mHeaders.add(new ListHeader(4, callCloudCount));
                }
                int interviewcount = mRecordDataSet[5].size();
                if (interviewcount > 0) {
                    mHeaders.add(new ListHeader(5, interviewcount));
                }
            }
        }
    }

    /**
     * Status 0 hides the bar and shows the completed label, which is made INVISIBLE in action mode
     * so it keeps its space. Any other status shows the bar at the given progress. Statuses 1 to 5
     * go to setDownloadStatus, and anything else, such as -1, resets the bar.
     */
    private void updateItemDownloadProgress(ViewHolder holder, int status, int progress) {
        // update progress bar in convert view.
        DownloadProgressBar progressBar = holder.progress;
        if (status == 0) {
            progressBar.setVisibility(View.GONE);
            if (mWrapper.isInActionMode()) {
                holder.txtComplete.setVisibility(View.INVISIBLE);
            } else {
                holder.txtComplete.setVisibility(View.VISIBLE);
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            holder.txtComplete.setVisibility(View.GONE);
            progressBar.setProgress(progress);
            switch (status) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    progressBar.setDownloadStatus(status);
                    break;
                default:
                    progressBar.reset();
                    break;
            }
        }
    }

    /**
     * Searches every bucket and updates only the first record with a matching dbId.
     */
    private void updateRecordFilePath(long identify, String filePath) {
        synchronized (mRecordDataSet) {
            for (int i = 0; i < mRecordDataSet.length; i++) {
                int count = mRecordDataSet[i].size();
                for (int j = 0; j < count; j++) {
                    RecordFileInfo info = mRecordDataSet[i].get(j);
                    if (info.dbId == identify) {
                        info.filePath = filePath;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Maps event types to row statuses: 1→2, 2 and 3→1 with the percent, 4→0, 5→3, 6→4, 7→-1, 8→5.
     * Other types are ignored. Event 4 also stores the downloaded path so bindItemView finds the
     * local file.
     */
    @Override
    public void onDownloadEvent(int type, long identify, long totalBytes,
                                String path, int percent) {
        switch(type) {
            case 1:
                updateDownloadProgress(identify, 2, 0);
                break;
            case 2:
            case 3:
                updateDownloadProgress(identify, 1, percent);
                break;
            case 4:
                updateDownloadProgress(identify, 0, 0);
                updateRecordFilePath(identify, path);
                break;
            case 5:
                updateDownloadProgress(identify, 3, 0);
                break;
            case 6:
                updateDownloadProgress(identify, 4, 0);
                break;
            case 7:
                updateDownloadProgress(identify, -1, 0);
                break;
            case 8:
                updateDownloadProgress(identify, 5, 0);
                break;
        }
    }

    /**
     * Works on a copy of the current bucket. Checked items are marked in it and removed
     * afterwards, while a checked header clears its buckets in place as in getCheckedFileInfos.
     * The copy then replaces the bucket and headers are rebuilt. No notifyDataSetChanged is issued
     * here, so the caller refreshes the list.
     */
    public void removeCheckedItems(SparseBooleanArray positions) {
        int index = getPageDataSetIndex(mCurrentPage);
        ArrayList<RecordFileInfo> updatedList;

        synchronized (mRecordDataSet) {
            updatedList = (ArrayList<RecordFileInfo>)mRecordDataSet[index].clone();
        }

        for (int i = 0; i < positions.size(); i++) {
            int position = positions.keyAt(i);
            if (positions.valueAt(i)) {
                int itemPosition = position - mHeaders.size();
                if (itemPosition >= 0) {
                    // ArrayList.clone is shallow, so this marker is written into the same
                    // RecordFileInfo objects the old list holds.
                    updatedList.get(itemPosition).type = Integer.MIN_VALUE;
                } else {
                    ListHeader header = mHeaders.get(position);
                    synchronized (mRecordDataSet) {
                        switch (header.headerType) {
                            case 1:
                                mRecordDataSet[getPageDataSetIndex(1)].clear();
                                break;
                            case 2:
                                mRecordDataSet[getPageDataSetIndex(2)].clear();
                                break;
                            case 3:
                                mRecordDataSet[getPageDataSetIndex(4)].clear();
                                mRecordDataSet[getPageDataSetIndex(5)].clear();
                                mRecordDataSet[getPageDataSetIndex(3)].clear();
                                break;
                            case 4:
                                mRecordDataSet[getPageDataSetIndex(4)].clear();
                                break;
                            case 5:
                                mRecordDataSet[getPageDataSetIndex(5)].clear();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Removing back to front keeps the indexes of entries not yet visited valid.
        for (int i = updatedList.size() - 1; i >= 0; i--) {
            if (updatedList.get(i).type == Integer.MIN_VALUE) {
                updatedList.remove(i);
            }
        }

        synchronized (mRecordDataSet) {
            mRecordDataSet[index] = updatedList;
        }
        // update headers
        updateHeaders();
    }

    /**
     * Builds six fresh buckets and swaps in the new array in one assignment. An empty list leaves
     * every bucket empty, so page 0 then gets no headers.
     */
    public void resetRecordDataSet(ArrayList<RecordFileInfo> itemList) {
        @SuppressWarnings("unchecked")
        ArrayList<RecordFileInfo>[] newDataSet = new ArrayList[6];
        for (int i = 0; i < newDataSet.length; i++) {
            newDataSet[i] = new ArrayList<RecordFileInfo>();
        }
        for (RecordFileInfo info : itemList) {
            int index = getDataSetItemIndex(info.type, info.inCloud);
            newDataSet[index].add(info);
        }
        mRecordDataSet = newDataSet;

        updateHeaders();
        notifyDataSetChanged();
    }

    /**
     * Setting the page already shown does nothing.
     */
    public void setCurrentPage(int page) {
        if (mCurrentPage != page) {
            mCurrentPage = page;
            updateHeaders();
            notifyDataSetChanged();
        }
    }

    /**
     * Indexes the buckets by mCurrentPage directly and finds the first record whose path equals
     * the playing path. A match at item 1 under 2 headers scrolls to position 3. Without a playing
     * path or a match, nothing scrolls.
     */
    public void setHighLightSelection() {
        int position = -1;
        if (!TextUtils.isEmpty(mPlayingFilePath) && mRecordDataSet != null) {
            if (mRecordDataSet[mCurrentPage] != null) {
                synchronized (mRecordDataSet) {
                    for (int i = 0; i < mRecordDataSet[mCurrentPage].size(); i++) {
                        RecordFileInfo info = mRecordDataSet[mCurrentPage].get(i);
                        if (mPlayingFilePath.equals(info.filePath)) {
                            position = i;
                            break;
                        }
                    }
                }
            }
        }

        if (position != -1) {
            final int headerCount = mHeaders.size();
            mListView.setSelection(position + headerCount);
        }

        if (mRecordDataSet == null) {
            Log.w("SoundRecorder:RecordAdapter", "RecordDataSet is null, skip");
        }
    }

    /**
     * With no listener set, play button clicks only log a warning.
     */
    public void setItemViewClickListener(ItemViewClickListener listener) {
        mItemViewClickListener = listener;
    }

    /**
     * The caller's map is kept as-is, not copied, so later updateMarkPointCount calls write into
     * it. A null argument empties the local map.
     */
    public void setMarkpointData(HashMap<Long, Integer> markpointCountList) {
        if(markpointCountList != null){
            mMarkPointCountList = markpointCountList;
        } else {
            mMarkPointCountList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * No notifyDataSetChanged here, so the highlight changes on the next rebind, such as one
     * triggered by setState.
     */
    public void setPlayingFilePath(String path) {
        mPlayingFilePath = path;
    }

    /**
     * Rebinds rows so the playing row's icon follows the new state.
     */
    public void setState(int state) {
        mState = state;
        notifyDataSetChanged();
    }

    /**
     * Adds count, which may be negative, to the stored value, treating a missing entry as 0. A
     * total of 0 or less removes the entry and hides the badge. For example, 2 plus -2 removes it,
     * and a missing entry plus 3 stores 3.
     */
    public void updateMarkPointCount(Long dbId, int count) {
        Integer i = mMarkPointCountList.get(dbId);
        int listMarkPointCount;
        if(i == null){
            listMarkPointCount = 0;
        } else {
            listMarkPointCount = i;
        }

        if(listMarkPointCount + count <= 0){
            mMarkPointCountList.remove(dbId);
        } else {
            mMarkPointCountList.put(dbId, listMarkPointCount + count);
        }
        notifyDataSetChanged();
    }

}
