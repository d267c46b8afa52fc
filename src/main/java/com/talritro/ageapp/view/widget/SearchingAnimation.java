/*
 * Draws a filled circle in the primary colour at the centre of the view that grows from nothing to
 * half the smaller side while fading from opaque to transparent, repeating every 1.5 seconds
 * without end. The animator's update listener stores its 0-to-1 value in fraction and calls
 * invalidate, and onDraw derives radius and alpha from fraction. Callers drive it with start,
 * pause and resume. After release no update listener remains, so a later start no longer changes
 * the drawing.
 */
package com.talritro.ageapp.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talritro.ageapp.R;

/**
 * Custom view that draws a circle growing from the centre and fading out, over and over.
 */
public class SearchingAnimation extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    /**
     * Progress of the current cycle, from 0 to 1.
     */
    private float fraction;

    public SearchingAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.FILL);

        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Runs on each animation frame, and invalidate makes onDraw run again with the new
                // fraction.
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void start() {
        animator.start();
    }

    public void pause() {
        animator.pause();
    }

    public void resume() {
        animator.resume();
    }

    /**
     * Stops the animation for good.
     */
    public void release() {
        animator.cancel();
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For example, a 200 by 100 view at fraction 0.5 gives 0.5 * 100 / 2 = 25.
        float radius = fraction * Math.min(getWidth(), getHeight()) / 2f;
        // Alpha falls from 255 at fraction 0 to 0 at fraction 1; at 0.5 it is 127.5, cast down to
        // 127.
        paint.setAlpha((int) ((1f - fraction) * 255));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
