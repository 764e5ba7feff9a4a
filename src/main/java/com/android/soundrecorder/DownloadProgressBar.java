/*
 * Circular progress view for downloads that clamps progress to 0–100 and swaps its three level
 * drawables according to a status code from 0 to 5. Every constructor ends in reset, so a new bar
 * starts at progress 0 with the status-3 drawables.
 */
package com.android.soundrecorder;

import android.content.Context;
import android.util.AttributeSet;

import miui.widget.CircleProgressBar;

public class DownloadProgressBar extends CircleProgressBar {
    private final int BEGIN = 0;
    private final int DEFAULT_STATUS = 3;
    private final int MAX = 100;
    /**
     * Last status applied; it is 0 until reset runs.
     */
    private int mStatus;

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMax(MAX);
        reset();
    }

    public void reset() {
        setProgress(BEGIN);
        setDownloadStatus(DEFAULT_STATUS);
    }

    public void setDownloadStatus(int status) {
        // Out-of-range codes and repeats of the current status are ignored, so the drawables are
        // rebuilt only on a real change.
        if (status != this.mStatus && status >= 0 && status <= 5) {
            this.mStatus = status;
            switch (this.mStatus) {
                case 0:
                    setDrawablesForLevels(new int[]{R.drawable.circle_white}, new int[]{R.drawable.circle_white}, new int[]{R.drawable.circle_blue_clean});
                    return;
                case 1:
                // Statuses 1 and 2 share the circle_blue_pause drawable; 3 and 5 share
                // circle_blue_down.
                case 2:
                    setDrawablesForLevels(new int[]{R.drawable.circle_white}, new int[]{R.drawable.progress_blue_when_pending}, new int[]{R.drawable.circle_blue_pause});
                    return;
                case 3:
                case 5:
                    setDrawablesForLevels(new int[]{R.drawable.circle_white}, new int[]{R.drawable.progress_blue_when_pending}, new int[]{R.drawable.circle_blue_down});
                    return;
                case 4:
                    setDrawablesForLevels(new int[]{R.drawable.circle_white}, new int[]{R.drawable.progress_blue_when_done}, new int[]{R.drawable.circle_blue_done});
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Example: setProgress(150) shows 100 and setProgress(-5) shows 0.
     */
    public void setProgress(int progress) {
        if (progress < BEGIN) {
            progress = BEGIN;
        }
        if (progress > MAX) {
            progress = MAX;
        }
        super.setProgress(progress);
    }
}
