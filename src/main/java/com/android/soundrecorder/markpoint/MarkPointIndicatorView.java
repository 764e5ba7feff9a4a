/*
 * Draws a thin strip with one indicator image per mark point, placed across the width in
 * proportion to the point's time over the recording duration. The caller sets the length with
 * setDuration and pushes points with notifyMarkPointsChanged, which copies them and requests a
 * redraw. Nothing is drawn until the duration is above zero. The height is always 5 dp, whatever
 * the parent asks.
 */
package com.android.soundrecorder.markpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.soundrecorder.R;

import java.util.Iterator;
import java.util.LinkedList;

public class MarkPointIndicatorView extends View{
    private LinkedList<MarkPoint> mMarkPoints;
    private long mDuration;
    /**
     * Half the image's intrinsic width, subtracted from the x position so the image is centred on
     * the point.
     */
    private int mIndicatorOffset; // 指标偏移
    private int mHeight; // 高度
    private final int VIEW_HEIGHT = (int) (5 * getContext().getResources()
            .getDisplayMetrics().density); // 视图高度
    /**
     * Field initializers run before the constructor body, so the image is already loaded when the
     * constructor reads its size.
     */
    private Drawable mIndicatorPic = getResources().getDrawable(
            R.drawable.mark_point_indicator); // 指标图片
    
    public MarkPointIndicatorView(Context context) {
        this(context, null);
    }

    public MarkPointIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarkPointIndicatorView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mIndicatorOffset = mIndicatorPic.getIntrinsicWidth() / 2;
        mHeight = mIndicatorPic.getIntrinsicHeight();
        mMarkPoints = new LinkedList<MarkPoint>();
    }

    /**
     * Only EXACTLY uses the spec size; AT_MOST and UNSPECIFIED both return defaultSize, so an
     * AT_MOST bound is not applied here.
     */
    private int getViewSize(int measureSpec, int defaultSize) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = defaultSize;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = defaultSize;
                break;
        }
        return result;
    }

    
    /**
     * Copies the points so later changes to the caller's list are not drawn until the next call;
     * setDuration does not invalidate, so a new duration shows on the next redraw.
     */
    public void notifyMarkPointsChanged(LinkedList<MarkPoint> markPoints) {
        mMarkPoints.clear();
        mMarkPoints.addAll(markPoints);
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        if (mDuration > 0) {
            Iterator<MarkPoint> iter = mMarkPoints.iterator();

            while (iter.hasNext()) {
                MarkPoint markpoint =  iter.next();
                // Multiplying before dividing, in long arithmetic, keeps precision. For example,
                // time 30000 with width 600 and duration 60000 gives 300; with a 20-pixel image
                // the offset is 10, so the image spans 290 to 310.
                int left = (int) ((markpoint.getTimePoint() * getWidth()) / mDuration);

                // Points within half an image of the start are clamped to 0 so the image is not
                // cut off on the left; the right edge is not clamped.
                if (left > mIndicatorOffset) {
                    left = left - mIndicatorOffset;
                } else {
                    left = 0;
                }

                // The bounds use the drawable's intrinsic height, not the measured 5 dp view
                // height.
                mIndicatorPic.setBounds(left, 0, left + 2 * mIndicatorOffset, mHeight);
                mIndicatorPic.draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = VIEW_HEIGHT;
        // The width comes from super.onMeasure's result unless the spec is EXACTLY.
        int width = getViewSize(widthMeasureSpec, getMeasuredWidth());

        setMeasuredDimension(width, height);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
}
