/*
 * Draws a row of bars whose heights mix a moving sine wave with the last amplitude given. While
 * animating, each onDraw advances the phase and requests the next frame, so drawing keeps itself
 * going until stopAnimation clears the flag. stopAnimation also zeroes the amplitude, so the bars
 * settle at their resting height.
 */
package com.android.soundrecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Level bars of the main screen. While animating they move on each frame and rise with the last
 * amplitude given (0 to 32767).
 */
public class SpectrumView extends View {
    private static final int BAR_COUNT = 24;

    private final Paint mPaint = new Paint();
    private int mMaxAmplitude;
    private boolean mAnimating;
    private int mPhase;

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFFF6F3C);
    }

    public void setMaxAmplitude(int amplitude) {
        mMaxAmplitude = amplitude;
        invalidate();
    }

    public void startAnimation() {
        mAnimating = true;
        invalidate();
    }

    public void stopAnimation() {
        mAnimating = false;
        mMaxAmplitude = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each bar sits in a slot twice its width. With 24 bars over 48 units, a 480-pixel view
        // gives 10-pixel bars that start 5 pixels into their 20-pixel slots.
        float barWidth = getWidth() / (float) (BAR_COUNT * 2);
        // Clamped at 1, so any amplitude above 32767 draws as full scale.
        float level = Math.min(1f, mMaxAmplitude / 32767f);
        for (int i = 0; i < BAR_COUNT; i++) {
            // The phase shifts the sine along the bars, so the wave appears to travel by one bar
            // per frame.
            float wave = mAnimating ? (float) (0.5 + 0.5 * Math.sin((i + mPhase) * 0.6)) : 0f;
            // When not animating, wave is 0 and every bar is 5% of the height. When animating at
            // full level, a bar with wave 1 reaches 0.05 + 0.15 + 0.8 = 100% of the height.
            float height = getHeight() * (0.05f + 0.15f * wave + 0.8f * level * wave);
            float left = barWidth * (2 * i + 0.5f);
            // Centres the bar vertically.
            float top = (getHeight() - height) / 2;
            canvas.drawRect(left, top, left + barWidth, top + height, mPaint);
        }
        if (mAnimating) {
            mPhase++;
            postInvalidateOnAnimation();
        }
    }
}
