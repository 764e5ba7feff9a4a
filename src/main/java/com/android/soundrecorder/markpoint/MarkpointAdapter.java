/*
 * Holds the mark points of one recording in memory, shows them in a list view and saves each
 * change through MarkPointDatabaseUtils. After every change it refreshes the list and passes the
 * live list, an index and an operation type to each registered callback. A new point is put in
 * order by time, and the next getView for its row plays a grow animation. Tapping a row's delete
 * button collapses the row and then passes its time point to the delete listener.
 * loadMarkPointsOfFile rebuilds the list from the database, and saveFileMarkPoints either updates
 * or deletes the stored points for a saved file.
 */
package com.android.soundrecorder.markpoint;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.soundrecorder.R;
import com.android.soundrecorder.markpoint.MarkpointAdapter.IRecordMarkPointCallback.OPERATE_TYPE;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MarkpointAdapter extends BaseAdapter {
    private static final String TAG = "SoundRecorder:MarkpointAdapter";

    /**
     * addMarkPoint keeps this list in descending time order, so index 0 holds the latest time
     * point.
     */
    private LinkedList<MarkPoint> mCurrentFilePoints;

    private LayoutInflater mInflater;

    private Context mContext;

    private LinkedList<IRecordMarkPointCallback> mRecordMarkPointCallbacks;

    /*retrieve tenth fractions of a second*/
    private static final int TENTH_TIME_FRACTION = 100;

    /*retrieve seconds*/
    private static final int SECOND_TIME_FRACTION = 1000;

    /*animation duration*/
    private final int ANIMATION_DURATION = 200;

    /**
     * Full row height in pixels, cut down to an int from the dimension resource. It is the end
     * value of the grow and collapse animations and the divisor of the ratio in updateViewState.
     */
    private final int ITEM_HEIGHT ;

    public MarkpointAdapter (Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCurrentFilePoints = new LinkedList<MarkPoint>();
        mRecordMarkPointCallbacks = new LinkedList<IRecordMarkPointCallback>();
        ITEM_HEIGHT = (int) mContext.getResources().getDimension(R.dimen.marker_item_view_height);
    }

    @Override
    public int getCount() {
        return mCurrentFilePoints.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null, while a negative position reaches LinkedList.get,
        // which throws.
        if (position >= getCount()){
            return null;
        }
        return mCurrentFilePoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view, and its ViewHolder is kept in
        // the view tag so later calls skip findViewById.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.marker_playlist_item_view, null);
            holder = new ViewHolder();
            holder.txtIndex = (TextView) view.findViewById(R.id.markpoint_item_index);
            holder.txtPoint = (TextView) view.findViewById(R.id.markpoint_item_point);
            holder.delete = view.findViewById(R.id.markpoint_item_delete);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // A recycled row may still carry a ScaleAnimation from addItemAnimation, so it is cleared
        // before the row is reused.
        view.clearAnimation();
        // The index is reset right after it is used, so a later getView for the same position does
        // not play the animation again.
        if (mNeedAnimItemIndex == position) {
            addItemAnimation(view);
            mNeedAnimItemIndex = -1;
        }
        final MarkPoint mark = (MarkPoint)getItem(position);
        final long timePoint = mark.getTimePoint();
        // The button's tag holds the whole row, so the click handler collapses the row and not
        // just the button.
        holder.delete.setTag(view);
        holder.delete.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mDeleteListener != null) {
                    removeListItem((View) v.getTag(), timePoint);
                } else {
                    Log.w(TAG, "mItemViewClickListener is null");
                }
            }
        });
        if (mark != null) {
            // Numbers count down from the top. With three points, position 0 shows "3" and
            // position 2 shows "1", so the earliest time gets 1.
            holder.txtIndex.setText(String.valueOf(getCount() - position));
            holder.txtPoint.setText(formatTimepoint(mark.getTimePoint()));
        }
        return view;
    }

    private class ViewHolder {
        TextView txtIndex;
        TextView txtPoint;
        View delete;
    }

    public void registerMarkpointCallback(IRecordMarkPointCallback callback) {
        synchronized (mRecordMarkPointCallbacks) {
            mRecordMarkPointCallbacks.add(callback);
        }
    }

    public void unregisterMarkpointCallback(IRecordMarkPointCallback callback) {
        synchronized (mRecordMarkPointCallbacks) {
            mRecordMarkPointCallbacks.remove(callback);
        }
    }

    /**
     * notifyDataSetChanged runs before the callbacks, and each callback gets the adapter's own
     * list, not a copy.
     */
    private void notifyMarkpointsChanged(int point, OPERATE_TYPE type) {
        notifyDataSetChanged();
        for (IRecordMarkPointCallback callback : mRecordMarkPointCallbacks) {
            callback.onMarkPointsChanged(mCurrentFilePoints, point, type);
        }
    }

    public void addMarkPoint(MarkPoint mark, boolean insert) {
        int position = -1;
        // The scan stops at the first smaller time point. In a list of 5000, 3000, 1000, adding
        // 2000 stops at i=2 and inserts there, adding 6000 stops at 0, and adding 500 never stops,
        // so position stays -1 and it is appended. An equal time is always met before a smaller
        // one, so duplicates are rejected before anything is saved.
        for (int i = 0; i < mCurrentFilePoints.size(); i++) {
            MarkPoint item = mCurrentFilePoints.get(i);
            if (mark.getTimePoint() == item.getTimePoint()) {
                Log.w(TAG, "the markpoit has already been saved");
                return;
            }
            if (mark.getTimePoint() > item.getTimePoint()) {
                position = i;
                break;
            }
        }
        // When insert is true, the SHA-1 at the head of the list is reused if it is not empty.
        // Otherwise it is looked up by the mark's path.
        if (insert) {
            if (mCurrentFilePoints.size() > 0 && !TextUtils.isEmpty(mCurrentFilePoints.get(0).getSha1())) {
                mark.setSha1(mCurrentFilePoints.get(0).getSha1());
            } else {
                mark.setSha1(MarkPointDatabaseUtils.getSha1(mark.getPath(), mContext.getContentResolver()));
            }
        }
        MarkPointDatabaseUtils.saveMarkPoint(mark, mContext.getContentResolver());
        if (position == -1) {
            mCurrentFilePoints.add(mark);
            position = mCurrentFilePoints.size() - 1;
        } else {
            mCurrentFilePoints.add(position,mark);
        }
        // The index of the new row is stored here and used up by the next getView for that
        // position.
        mNeedAnimItemIndex = position;
        notifyMarkpointsChanged(position, OPERATE_TYPE.ADD);
    }

    /**
     * -1 means no row is waiting to be animated.
     */
    private int mNeedAnimItemIndex = -1;
    /**
     * While this is null, delete buttons only log a warning.
     */
    private ItemViewClickListener mDeleteListener;

    /**
     * With more than three rows, the layout height grows from 0 to ITEM_HEIGHT along with scaleY
     * from 0 to 1 for 200 ms, so the rows below are pushed down. At the end the height is set to
     * exactly ITEM_HEIGHT. With three or fewer rows, only a view ScaleAnimation runs, with its
     * pivot at the top edge, and the height stays the same.
     */
    private void addItemAnimation(final View animateView) {
        if (getCount() > 3) {
            ObjectAnimator heightAnim = ObjectAnimator.ofInt(animateView, "height", 0, ITEM_HEIGHT);
            heightAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    updateViewHeight(animateView, ITEM_HEIGHT);
                }
            });
            heightAnim.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value is turned back into an int through its string form.
                    int val = Integer.parseInt(animation.getAnimatedValue().toString());
                    if (animateView.getLayoutParams() != null) {
                        updateViewHeight(animateView, val);
                    } else {
                        Log.v(TAG, "animateView getLayoutParams() is null");
                    }
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(ANIMATION_DURATION);
            ObjectAnimator scaleYAnima = ObjectAnimator.ofFloat(animateView, View.SCALE_Y, 0, 1);
            animatorSet.playTogether(heightAnim, scaleYAnima);
            animatorSet.start();
        } else {
            ScaleAnimation scaleYAnima = new ScaleAnimation(1f, 1f, 0f, 1f, 1f, 0f);
            scaleYAnima.setDuration(ANIMATION_DURATION);
            animateView.startAnimation(scaleYAnima);
        }
    }

    /**
     * The whole list is scanned, so the last match wins. An unknown time point changes nothing but
     * still clears any pending grow animation.
     */
    public void deleteMarkPoint(long timepoint) {
        int position = -1;
        for (int i = 0; i < mCurrentFilePoints.size(); i++) {
            if (timepoint == mCurrentFilePoints.get(i).getTimePoint()) {
                position = i;
            }
        }
        if (position != -1) {
            MarkPoint mark = mCurrentFilePoints.remove(position);
            MarkPointDatabaseUtils.deleteSingleMarkPoint(mark, mContext.getContentResolver());
            // Deletes pass -1 as the index, because the removed position is not reported.
            notifyMarkpointsChanged(-1, OPERATE_TYPE.DELETE);
        }
        resetAnimIndex();
    }

    /**
     * Animates the row only. The row shrinks from ITEM_HEIGHT down to 1, and its text and button
     * hide below half height. When it ends, the row's full height and content are restored for
     * reuse, and then the listener gets the time point. The list itself is not changed here.
     */
    private void removeListItem(final View localView, final long timepoint) {
        ObjectAnimator heightAnim = ObjectAnimator.ofInt(localView, "height", ITEM_HEIGHT, 1);
        heightAnim.setDuration(ANIMATION_DURATION);
        heightAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updateViewState(localView, ITEM_HEIGHT);
                mDeleteListener.onClick(timepoint);
            }
        });
        heightAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = Integer.parseInt(animation.getAnimatedValue().toString());
                updateViewState(localView, val);
            }
        });
        heightAnim.start();
    }

    /**
     * Only the in-memory list is emptied. The stored points stay in the database.
     */
    public void clear() {
        mCurrentFilePoints.clear();
        notifyMarkpointsChanged(-1, OPERATE_TYPE.CLEAR);
    }

    public void setDeleteListener(ItemViewClickListener listener) {
        mDeleteListener = listener;
    }

    public interface ItemViewClickListener {
        public void onClick(long timepoint);
    };

    public interface IRecordMarkPointCallback {
        public enum OPERATE_TYPE {
            ADD,
            DELETE,
            UPDATE,
            CLEAR,
            INIT
        }
        public void onMarkPointsChanged(LinkedList<MarkPoint> marks, int refreshIndex,
                OPERATE_TYPE op);
    }

    /**
     * Returns a new list that holds the same MarkPoint objects, so changes to the returned list do
     * not change the adapter's list.
     */
    public LinkedList<MarkPoint> getCurrentFilePoints() {
        LinkedList<MarkPoint> temp = new LinkedList<MarkPoint>();
        temp.addAll(mCurrentFilePoints);
        return temp;
    }

    /**
     * clear() always sends a CLEAR first. An empty path then sends INIT with an empty list. A
     * missing file, or no stored points, returns after the CLEAR with no INIT.
     */
    public void loadMarkPointsOfFile(String filePath) {
        clear();
        resetAnimIndex();
        if (TextUtils.isEmpty(filePath)) {
            notifyMarkpointsChanged(-1, OPERATE_TYPE.INIT);
            return;
        }
        File recordFile = new File(filePath);
        if (!(recordFile.exists())) {
            return;
        }
        List<MarkPoint> marks = null;
        // Points are looked up by the file's SHA-1 when there is one, and by path when there is
        // not.
        String sha1 = MarkPointDatabaseUtils.getSha1(filePath, mContext.getContentResolver());
        if (!TextUtils.isEmpty(sha1)) {
            marks = MarkPointDatabaseUtils.queryMarkPoints(sha1, mContext.getContentResolver());
        } else {
            marks = MarkPointDatabaseUtils.queryMarkPointsByPath(filePath, mContext.getContentResolver());
        }
        if (marks == null || marks.isEmpty()) {
            return;
        }
        for (MarkPoint mark : marks) {
            // Each point is added at index 0, so the list ends up in the reverse of the query
            // order.
            mCurrentFilePoints.add(0, mark);
        }
        notifyMarkpointsChanged(-1, OPERATE_TYPE.INIT);
    }

    /**
     * If the file at newPath does not exist, every current point is deleted from the database, but
     * the in-memory list stays as it is. If it exists and has a non-empty SHA-1, each point is
     * given that SHA-1 and updated by its id. An empty SHA-1 leaves everything unchanged.
     */
    public void saveFileMarkPoints(String newPath) {
        File recordFile = new File(newPath);
        if (!(recordFile.exists())) {
            for (MarkPoint mark : mCurrentFilePoints) {
                MarkPointDatabaseUtils.deleteSingleMarkPoint(mark, mContext.getContentResolver());
            }
            return;
        }
        String sha1 = MarkPointDatabaseUtils.getSha1(newPath, mContext.getContentResolver());
        if (!TextUtils.isEmpty(sha1)) {
            for (MarkPoint mark : mCurrentFilePoints) {
                mark.setSha1(sha1);
                MarkPointDatabaseUtils.updateMarkPointSha1ById(mark, mContext.getContentResolver());
            }
        }
    }

    /**
     * Takes a time in milliseconds and returns minutes, seconds and tenths. For 754321 that is
     * tenths 7543, seconds 754 and minutes 12, which gives "12:34.3". Minutes are not capped, so
     * 3700000 gives "61:40.0".
     */
    private String formatTimepoint(long timepoint) {
        long tenths = timepoint / TENTH_TIME_FRACTION;
        long seconds = timepoint / SECOND_TIME_FRACTION;
        long minutes = seconds / 60;
        return String.format("%02d:%02d.%d", minutes, seconds % 60, tenths % 10);
    }

    private void updateViewContentState(ViewHolder holder, int state) {
        holder.delete.setVisibility(state);
        holder.txtIndex.setVisibility(state);
        holder.txtPoint.setVisibility(state);
    }

    /**
     * The view must already have layout params, because a null value would throw here.
     */
    private void updateViewHeight(View convertView, int val) {
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        params.height = val;
        convertView.requestLayout();
    }

    private void updateViewState(View convertView, int val) {
        // With ITEM_HEIGHT 120, a value of 59 gives a ratio of 0.49 and hides the content. The
        // visibility check means this happens only once. Content comes back only at exactly 120,
        // which gives a ratio of 1.0.
        float ratio = (float) val / ITEM_HEIGHT;
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (ratio < 0.5
                && holder.delete.getVisibility() == View.VISIBLE) {
            updateViewContentState(holder, View.GONE);
        } else if (ratio == 1.0f) {
            updateViewContentState(holder, View.VISIBLE);
        }
        updateViewHeight(convertView, val);
    }

    private void resetAnimIndex() {
        mNeedAnimItemIndex = -1;
    }
}
