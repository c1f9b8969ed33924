/*
 * A ScrollView whose single child, the container, holds a header as child 0 and an inner scrolling
 * view as child 1. The outer view scrolls by up to getScrollDistance to collapse the header down
 * to minHeight, then leaves vertical drags to the inner view. onMeasure makes the container taller
 * by that distance, and onScrollChanged tracks progress as a percent from 0 (expanded) to 100
 * (collapsed). On release, or on a fast fling, the percent is animated to 0 or 100 through
 * setPercent. When the inner view is not visible, touch, fling and measuring fall back to plain
 * ScrollView behaviour.
 */
package com.evrodor.dingbox.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class HeaderViewScrollView extends ScrollView {

    private int mLastY;
    private View header;

    private View innerScroll;
    private ViewGroup container;

    /**
     * Height of the header left visible when fully collapsed; it is 0 until setMinHeight is
     * called.
     */
    int minHeight;

    public HeaderViewScrollView(Context context) {
        super(context);
        init();
    }

    public HeaderViewScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderViewScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * 0 means the header is fully expanded and 100 means it is fully collapsed.
     */
    private float percent = 0;

    private boolean isAnimation;
    private ObjectAnimator currentAnimator;
    boolean enableAutoScroll = true;

    /**
     * isUp true animates to 0 (expanded) and false to 100. The animator drives the percent
     * property through setPercent, and any running animation is cancelled first so two animators
     * never compete.
     */
    public void animationToOrigin(boolean isUp) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "percent", percent, isUp ? 0 : 100);
        currentAnimator = objectAnimator;
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimation = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimation = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();

    }

    /**
     * Before Ice Cream Sandwich, a list view counts as scrolled when its first visible item is
     * past position 0 or sits above the top padding; other views use scrollY.
     */
    public boolean canChildScrollUp(View target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (target instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) target;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return target.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(target, -1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // With the inner view hidden, no header logic applies.
        if (!isInnerScrollValid()) {
            return super.dispatchTouchEvent(ev);
        }

        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initX = (int) ev.getX();
                initY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                container.requestDisallowInterceptTouchEvent(false);
                // Snaps to the nearer end on release: for example, 40 animates back to 0 and 60
                // animates to 100.
                if (enableAutoScroll) {
                    float percent = getPercent();
                    if (percent < 50) {
                        animationToOrigin(true);
                    } else {
                        animationToOrigin(false);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int diff = y - mLastY;
                // The container passes the disallow request up to this view. Once fully collapsed,
                // a downward drag with the inner view at its top lets this view intercept and
                // expand the header; any other move is left to the inner view. Below full
                // collapse, this view always may intercept.
                if (getScrollY() == getScrollDistance()) {
                    if (diff > 0 && isInnerReachTop(innerScroll)) {
                        //由于ScrollView 不是通过requestLayout 来刷新 ，所以必须在这里通过横纵坐标判断当前滚动。
                        container.requestDisallowInterceptTouchEvent(false);

                    } else {
                        container.requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    container.requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        // Updated on every event so diff is the change since the previous event.
        mLastY = y;
        boolean dispatch = super.dispatchTouchEvent(ev);

        return dispatch;
    }

    /**
     * Requires the layout shape of a container holding a header as child 0 and the inner view as
     * child 1.
     */
    public void ensureTarget() {
        container = (ViewGroup) getChildAt(0);
        header = container.getChildAt(0);
        innerScroll = container.getChildAt(1);
        if (container == null || header == null) {
            throw new RuntimeException("both container and header should  exists");
        }
    }

    private int initX;
    private int initY;

    private int velocityYmin;

    /**
     * Positive velocity means the content moves up, so a fast fling collapses the header and a
     * fast fling the other way expands it; slow flings scroll normally.
     */
    @Override
    public void fling(int velocityY) {
        if (!isInnerScrollValid()) {
            super.fling(velocityY);
        } else if (!enableAutoScroll || Math.abs(velocityY) <= velocityYmin) {
            super.fling(velocityY);
        } else if (velocityY > 0) {
            animationToOrigin(false);
        } else {
            animationToOrigin(true);
        }
    }


    public int getInnerScrollContentHeight() {
        return innerScroll.getMeasuredHeight();
    }

    public float getPercent() {
        return percent;
    }

    /**
     * Example: height 1000, header 300, minHeight 100. With inner 600, 1000 > 700, so the distance
     * is max(0, 300+600-1000) = 0 and nothing collapses. With inner 900, 1000 > 1000 fails, so the
     * distance is 300-100 = 200.
     */
    public int getScrollDistance() {

        //容器高度 > 最低高度 + innercontent高度
        //此时container.ViewMeasuredHeight = 屏幕高度。
        if (getMeasuredHeight() > getInnerScrollContentHeight() + minHeight) {
            return Math.max(0, header.getMeasuredHeight() + getInnerScrollContentHeight() - getMeasuredHeight());
            //容器高度 < 最低高度 + innercontent高度
            //此时container.ViewMeasuredHeight = inner +header.ViewMeasuredHeight
        } else {
            return header.getMeasuredHeight() - minHeight;
        }


    }

    public void init() {
        setClipChildren(true);
    }

    public boolean isInnerReachTop(View target) {
        return !canChildScrollUp(target);
    }

    public boolean isInnerScrollValid() {
        return innerScroll.getVisibility() == VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureTarget();
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        velocityYmin = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        //容器高度 - 最低高度 > innercontent高度
        if (getMeasuredHeight() > getInnerScrollContentHeight() + minHeight) {
            // The inner content already fits under the minimum header, so snapping is turned off;
            // this is the same test that gives the first branch of getScrollDistance.
            enableAutoScroll = false;
        } else {
            enableAutoScroll = true;

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childWidthMeasureSpec;
        int childHeightMeasureSpec;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), layoutParams.width);

        if (isInnerScrollValid()) {
            // The container is measured at exactly this view's height plus the scroll distance,
            // for example 1000+200 = 1200, so scrolling the full distance leaves the inner view
            // filling the screen.
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + (getScrollDistance()), MeasureSpec.EXACTLY);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);

        }
        container.measure(childWidthMeasureSpec, childHeightMeasureSpec);

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // For example, t 100 with a distance of 200 gives 50.
        float p = (t * 100f) / getScrollDistance();
        if (scrollStateListener != null) {
            scrollStateListener.scrollPercent(p);
        }

        // While animating, the animator owns percent through setPercent, so scroll feedback does
        // not overwrite it, although the listener is still notified.
        if (isAnimation) {
            return;
        }

        this.percent = p;
    }


    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setPercent(float percent) {

        this.percent = percent;
        // For example, a distance of 200 and percent 37.5 scroll to 75 px.
        this.scrollTo(getScrollX(), (int) (getScrollDistance() * percent / 100f));

        // The endpoints are reported explicitly because scrollTo reports nothing when the position
        // does not change.
        if (percent == 0 || percent == 100) {
            if (scrollStateListener != null) {
                scrollStateListener.scrollPercent(percent);
            }
        }
    }

    public interface ScrollStateListener {
        public void scrollPercent(float percent);
    }

    private ScrollStateListener scrollStateListener;

    public void setScrollStateListener(ScrollStateListener scrollStateListener) {
        this.scrollStateListener = scrollStateListener;
    }


}
