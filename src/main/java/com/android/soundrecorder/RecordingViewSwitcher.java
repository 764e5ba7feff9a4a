/*
 * Animates between two recording panels and a gradient mask overlay inside one ViewAnimator. After
 * inflation, onFinishInflate scans the children once to find the three ids given by the
 * overridable id getters, caches their positions and shows the first panel. Every later switch
 * goes through setDisplayedChild, which compares the new index with mIndexCurrent and fades the
 * mask in when leaving the first panel, or out when returning to it. showNext and showPrevious
 * both just toggle between the two panels.
 */
package com.android.soundrecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

/*
 * A view switcher used for the recording UI.
 * It switches between two recording views and shows or hides
 * a mask view with an animation.
 */
public class RecordingViewSwitcher extends ViewAnimator {
	/**
	 * Child positions found in onFinishInflate; an id that is not found leaves its index at 0.
	 */
	private int mIndexFirst;
	private int mIndexSecond;
	private int mIndexMask;
	/**
	 * Last child requested through setDisplayedChild, used to skip the mask animation when the
	 * same index is requested again.
	 */
	private int mIndexCurrent;
	
	public RecordingViewSwitcher(Context context) {
		this(context, null);
	}
	
	public RecordingViewSwitcher(Context context, AttributeSet attrs) {		
		super(context, attrs);
	}
	
	protected int getFirstViewId() {
		return R.id.recording_first;
	}
	
	protected int getSecondViewId() {
		return R.id.recording_second;
	}
	
	protected int getMaskViewId() {
		return R.id.recording_mask;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		final int firstViewId = getFirstViewId();
		final int secondViewId = getSecondViewId();
		final int maskViewId = getMaskViewId();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == firstViewId) {
				mIndexFirst = i;
			} else if (getChildAt(i).getId() == secondViewId) {
				mIndexSecond = i;
			} else if (getChildAt(i).getId() == maskViewId) {
				mIndexMask = i;
			}
		}
		setDisplayedChild(mIndexFirst);
	}
	
	@Override
	public void setDisplayedChild(int whichChild) {
		super.setDisplayedChild(whichChild);
		// The child is still switched by super above; only the mask work is skipped when the index
		// is unchanged.
		if (mIndexCurrent == whichChild) return;
		
		mIndexCurrent = whichChild;
		final View maskView = getChildAt(mIndexMask);
		// Any index other than the first panel, including the second, counts as showing the mask.
		if (mIndexCurrent != mIndexFirst) {
			maskView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.record_gradient_show));
			maskView.setVisibility(View.VISIBLE);
		} else {
			maskView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.record_gradient_hide));
			maskView.setVisibility(View.GONE);
		}
	}
	
	public void showNext() {
		// Toggles instead of stepping through the children, so the mask child is never reached
		// this way.
		setDisplayedChild((mIndexCurrent == mIndexFirst) ? mIndexSecond : mIndexFirst);
	}
	
	@Override
	public void showPrevious() {
		setDisplayedChild((mIndexCurrent == mIndexFirst) ? mIndexSecond : mIndexFirst);
	}

}
