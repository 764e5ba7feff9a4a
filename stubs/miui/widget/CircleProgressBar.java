/*
 * Stand-in for the phone maker's circular progress bar: a ProgressBar that draws, for its level,
 * the background, the progress arc (swept by the progress) and the foreground drawables it is given.
 */
package miui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    private int[] mBackgrounds;
    private int[] mProgresses;
    private int[] mForegrounds;

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawablesForLevels(int[] backgrounds, int[] progresses, int[] foregrounds) {
        mBackgrounds = backgrounds;
        mProgresses = progresses;
        mForegrounds = foregrounds;
        invalidate();
    }

    private void drawLevel(Canvas canvas, int[] ids, boolean clip) {
        if (ids == null || ids.length == 0) {
            return;
        }
        Drawable d = getContext().getDrawable(ids[0]);
        d.setBounds(0, 0, getWidth(), getHeight());
        canvas.save();
        if (clip) {
            canvas.clipRect(0, 0, getWidth() * getProgress() / Math.max(1, getMax()), getHeight());
        }
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawLevel(canvas, mBackgrounds, false);
        drawLevel(canvas, mProgresses, true);
        drawLevel(canvas, mForegrounds, false);
    }
}
