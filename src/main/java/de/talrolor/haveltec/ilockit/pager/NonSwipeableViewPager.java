/*
 * A ViewPager whose touch handling is gated. Touches reach the normal paging logic only while
 * swipeEnabled is true and the current drag has not moved right of its starting point.
 * swipeDirection stores the x of each ACTION_DOWN in initialXValue, and both onInterceptTouchEvent
 * and onTouchEvent consult it, so a down event must arrive before move events can be judged. Both
 * constructors replace the pager's internal scroller through reflection with one that runs every
 * page scroll for a fixed 350 ms.
 */
package de.talrolor.haveltec.ilockit.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Class to set NonSwipeable view pager
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * While false, both touch handlers return false, so the pager neither intercepts nor consumes
     * drags.
     */
    private boolean swipeEnabled;
    /**
     * x coordinate of the latest ACTION_DOWN. Later ACTION_MOVE events are measured against it.
     */
    private float initialXValue;

    public NonSwipeableViewPager(Context context) {
        super(context);
        this.setMyScroller();
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setMyScroller();
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

   //Method to decide if we can swipe
    private boolean swipeDirection(MotionEvent ev){
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = ev.getX();
            return true;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                // Example: down at x=200 and a move to 260 gives diffX=60, so the move is refused.
                // A move to 150 gives -50 and passes. UP, CANCEL and other actions fall through to
                // true.
                float diffX = ev.getX() - initialXValue;
                if (diffX > 0) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;

    }
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    //Intercept touch event
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(this.swipeDirection(event)){
            // Both the direction test and the swipe flag must pass. Otherwise the event is
            // declined.
            if(this.swipeEnabled) {
                return super.onInterceptTouchEvent(event);
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.swipeDirection(event)) {
            if (this.swipeEnabled) {
                return super.onTouchEvent(event);
            }
        }
        return false;
    }

    public class MyScroller extends Scroller {

        public MyScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is dropped, so every page change animates for exactly 350 ms.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }

    private void setMyScroller() {
        try {
            Class<?> viewpager = ViewPager.class;
            // Depends on ViewPager's private field being named "mScroller". If the lookup fails,
            // the exception is printed and the default scroller stays.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new MyScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
