/*
 * A button that morphs into a 100 by 100 pixel circle and back when startAnimation is called. init
 * installs a GradientDrawable background, and the animators change its corner radius. Width and
 * height are animated by rewriting the layout params on every frame. startAnimation shrinks the
 * button over 300 ms. Its end listener sets the state to IDLE and calls reverseAnimation, which
 * passes the same guard and grows the view back to its size, shape, text and clickability.
 */
package de.talrolor.haveltec.ilockit.button;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import de.talrolor.haveltec.ilockit.R;

public class LoadingButton extends AppCompatButton {

    /**
     * PROGRESS makes both animation methods return at their guard.
     */
    private enum State {
        PROGRESS, IDLE
    }

    private static final String LOG_TAG = LoadingButton.class.getCanonicalName();

    private State mState = State.IDLE;

    private boolean isMorphingInProgress;
    private GradientDrawable mGradientDrawable;

    public LoadingButton(Context context) {
        super(context);
        init(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // The cast requires the resource to be a shape drawable. This same instance is animated,
        // so it must stay the view's background.
        mGradientDrawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.button_shape_default);
        setBackground(mGradientDrawable);
    }

    public void startAnimation() {

        // Ignores calls while a morph is pending, so overlapping animator sets cannot fight over
        // the layout params.
        if (mState != State.IDLE) {
            Log.i(LOG_TAG, "startAnimation: ");
            return;
        }

        // Captured before anything changes; the width animator runs from this value down to 100,
        // and the reverse grows the view back to it.
        final int initialWidth = getWidth();
        final int initialHeight = getHeight();
        final CharSequence text = getText();

        mState = State.PROGRESS;
        isMorphingInProgress = true;
        // The text is removed and clicks are disabled for the morph; the reverse restores both.
        setText(null);
        setClickable(false);

        // The corner radius runs from 0 to 1000 pixels, far above half of 100, so the shape ends
        // fully round.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                mGradientDrawable,
                "cornerRadius", 0, 1000);

        // Each frame writes the animated value into the layout params and reapplies them, which
        // requests a new layout pass.
        ValueAnimator widthAnimation = ValueAnimator.ofInt(initialWidth, 100);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = val;
                setLayoutParams(layoutParams);
            }
        });

        ValueAnimator heightAnimation = ValueAnimator.ofInt(initialHeight, 100);
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = val;
                setLayoutParams(layoutParams);
            }
        });

        AnimatorSet circleAnimation = new AnimatorSet();
        circleAnimation.setDuration(300);
        // All three animators share the 300 ms duration and run in parallel.
        circleAnimation.playTogether(animator, widthAnimation, heightAnimation);
        circleAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isMorphingInProgress = false;
                // Reset to IDLE first, because reverseAnimation returns at its guard unless the
                // state is IDLE.
                mState = State.IDLE;

                reverseAnimation(initialWidth, initialHeight, text);
            }
        });
        circleAnimation.start();
    }

    private void reverseAnimation(int initialWidth, int initialHeight, final CharSequence text) {

        if (mState != State.IDLE) {
            Log.i(LOG_TAG, "startAnimation: ");
            return;
        }

        // The animators below run from 100 up to the size the view had before the shrink. The
        // state goes back to IDLE when they end, so a later startAnimation runs again.
        mState = State.PROGRESS;
        isMorphingInProgress = true;
        setText(null);
        setClickable(false);

        ObjectAnimator animator = ObjectAnimator.ofFloat(
                mGradientDrawable,
                "cornerRadius", 1000, 0);

        ValueAnimator widthAnimation = ValueAnimator.ofInt(100, initialWidth);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = val;
                setLayoutParams(layoutParams);
            }
        });

        ValueAnimator heightAnimation = ValueAnimator.ofInt(100, initialHeight);
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = val;
                setLayoutParams(layoutParams);
            }
        });

        AnimatorSet circleAnimation = new AnimatorSet();
        circleAnimation.setDuration(300);
        circleAnimation.playTogether(animator, widthAnimation, heightAnimation);
        circleAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isMorphingInProgress = false;
                mState = State.IDLE;
                setText(text);
                setClickable(true);
            }
        });
        circleAnimation.start();
    }
}
