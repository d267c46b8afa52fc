package ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.talritro.ageapp.R;

import data.MeasurementResult;
import listeners.TransitionListener;

/**
 * Dialog over the tabs that moves an arrow along a colour scale to the place of a measurement
 * result, then reports the colour there. Dismissing the dialog while the arrow moves cancels the
 * transition.
 */
public class MeasurementTransitionDialog extends Dialog {

    private TransitionListener transitionListener;

    private ValueAnimator animator;

    public MeasurementTransitionDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setTransitionListener(TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
    }

    /**
     * Shows the dialog below the toolbar, as high as the tabs, and plays the transition.
     * @param tabHostHeight height of the dialog
     * @param toolbarHeight distance of the dialog from the top
     * @param result the result whose place the arrow moves to
     */
    public void showTransition(int tabHostHeight, int toolbarHeight, MeasurementResult result) {
        setContentView(R.layout.transition_dialog);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, tabHostHeight);
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.y = toolbarHeight;
        window.setAttributes(attributes);

        final LinearLayout colorScale = findViewById(R.id.colorScale);
        final View arrowView = findViewById(R.id.arrowView);

        // One band of equal width per colour of the scale.
        TypedArray scaleColors = getContext().getResources().obtainTypedArray(R.array.scale_colors);
        int[] colors = new int[scaleColors.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = scaleColors.getColor(i, 0);
            View band = new View(getContext());
            band.setBackgroundColor(colors[i]);
            colorScale.addView(band, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        scaleColors.recycle();

        // Values above the maximum stop at the end of the scale.
        int max = getContext().getResources().getInteger(R.integer.scale_max);
        float fraction = Math.min(result.value, max) / (float) max;
        final int statusColor = colors[Math.min(colors.length - 1, (int) (fraction * colors.length))];

        show();

        animator = ValueAnimator.ofFloat(0f, fraction);
        animator.setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The scale's width is read on every frame, so it is right once the dialog is
                // laid out. The arrow's tip points at the place.
                float place = (Float) animation.getAnimatedValue() * colorScale.getWidth();
                arrowView.setTranslationX(place - arrowView.getWidth() / 2f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                transitionListener.onTransitionCancelled();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animator also ends; that end is not a finished transition.
                if (!cancelled) {
                    transitionListener.onTransitionEnd(statusColor);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on dismiss; an arrow still moving is cancelled, an ended one is left alone.
        animator.cancel();
    }
}
