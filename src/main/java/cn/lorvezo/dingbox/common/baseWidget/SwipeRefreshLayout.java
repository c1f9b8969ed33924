/*
 * A pull-to-refresh container with two children: an internal header view it adds itself, and a
 * first other child treated as the scrolling target. Touches that start while the target is at its
 * top are intercepted. Half the drag distance drives the header, and the target follows it through
 * `setTargetOffsetTopAndBottom`, which moves both by the same delta. `currentTargetOffsetTop`
 * tracks the header's top and rests at minus the header height, so the header sits just above the
 * view. Releasing past the trigger distance animates the header to top 0 and refreshes.
 * `setRefreshing(false)` animates it back. The `refreshing`, `isAnimating` and `shouldNotify`
 * fields are shared between the touch code and the animators.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class SwipeRefreshLayout extends ViewGroup {

    private static final String LOG_TAG = SwipeRefreshLayout.class
            .getSimpleName();
    /**
     * Resting top of the header, which is minus its measured height. It is set on the first
     * measure after a header is added.
     */
    private int originalOffsetTop;
    /**
     * Current top of the header in this layout's coordinates. `onLayout` uses it to place both the
     * header and the target, so it survives relayouts.
     */
    int currentTargetOffsetTop;
    boolean isAnimating;
    boolean shouldNotify;
    private int activePointerId;
    private int touchSlop;
    private boolean isBeingDragged;
    private float initialDownY;
    private View target;
    /**
     * Both distances are in pixels, set from the screen density: the trigger is 20dp and the extra
     * travel is 80dp. The -1 values are replaced in the constructor.
     */
    private float dragTriggerDistance = -1;
    private float maxDragDistance = -1;
    private boolean hasMeasured = false;
    boolean refreshing = false;
    BaseRefreshHeaderLayout refreshHeader;
    OnRefreshListener refreshListener;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        setClipToPadding(false);
        setClipChildren(false);
        // A default header is always added as the first child, which is why `ensureTarget` skips
        // it when picking the target.
        addRefreshHeader(new DefaultRefreshHeaderLayout(context));
        dragTriggerDistance = getResources().getDisplayMetrics().density * 20;
        maxDragDistance = getResources().getDisplayMetrics().density * 80;
    }

    private float getMotionEventY(MotionEvent ev, int activePointerId) {
        final int index = MotionEventCompat.findPointerIndex(ev, activePointerId);
        if (index < 0) {
            // Returns -1 when the pointer is not in this event, and callers treat -1 as "no
            // position".
            return -1;
        }
        return MotionEventCompat.getY(ev, index);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == activePointerId) {
            // When the active pointer lifts, tracking moves to the other of the first two
            // pointers. With pointers at indices 0 and 1, lifting index 0 makes index 1 active,
            // and the reverse.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    private void addRefreshHeader(BaseRefreshHeaderLayout refreshHeader) {
        LayoutParams layoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.refreshHeader = refreshHeader;
        addView(refreshHeader, layoutParams);
    }

    /**
     * Slides the header from its current top to 0, fully shown, over 200ms. The evaluator moves
     * the views on every frame. The `shouldNotify` parameter shadows the field. A false parameter
     * means a refresh is starting, so the header's release hook runs at the end, and the listener
     * runs only if the field was set by a touch release. A true parameter only settles the header.
     */
    private void animateOffsetToRefreshing(final boolean shouldNotify) {
        isAnimating = true;
        ValueAnimator valueAnimator = ObjectAnimator.ofObject(new IntEvaluator() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                int value = super.evaluate(fraction, startValue, endValue);
                setTargetOffsetTopAndBottom(value);
                return value;
            }
        }, currentTargetOffsetTop, 0);
        valueAnimator.setDuration(200);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (refreshing && !shouldNotify) {
                    refreshHeader.onRelease();
                    if (refreshListener != null && SwipeRefreshLayout.this.shouldNotify) {
                        refreshListener.onRefresh();
                    }
                }
                // The top is re-read from the header rather than assumed to be 0, so the tracked
                // value matches wherever the last frame left it.
                currentTargetOffsetTop = refreshHeader.getTop();
                isAnimating = false;
            }
        });
        valueAnimator.start();
    }

    private void removeRefreshHeader() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BaseRefreshHeaderLayout) {
                removeView(child);
            }
        }
        refreshHeader = null;
    }

    /**
     * Slides the header back to its resting top over 400ms, then calls the header's complete hook.
     * It is used both after a refresh ends and after a release short of the trigger.
     */
    private void animateOffsetToStartPosition() {
        isAnimating = true;
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new IntEvaluator() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                int value = super.evaluate(fraction, startValue, endValue);
                setTargetOffsetTopAndBottom(value);
                return value;
            }
        }, currentTargetOffsetTop, originalOffsetTop);
        valueAnimator.setDuration(400);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                refreshHeader.onComplete();
                currentTargetOffsetTop = refreshHeader.getTop();
                isAnimating = false;
            }
        });
        valueAnimator.start();
    }


    /**
     * The target is cached after the first lookup. It is the first child that is not the header.
     * Without such a child it stays null, and layout and measuring skip the target.
     */
    private boolean ensureTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!child.equals(refreshHeader)) {
                    target = child;
                    break;
                }
            }
        }
        return target != null;
    }

    /**
     * `offset` is the absolute top wanted for the header. Both views move by the difference from
     * the current top. For example, from -60 to 0 both shift down 60px. The header is brought to
     * the front so it draws over the target.
     */
    final void setTargetOffsetTopAndBottom(int offset) {
        if (target != null) {
            target.offsetTopAndBottom(offset - currentTargetOffsetTop);
            refreshHeader.bringToFront();
            refreshHeader.offsetTopAndBottom(offset - currentTargetOffsetTop);
            currentTargetOffsetTop = refreshHeader.getTop();
        }
    }

    /**
     * A call that does not change the state does nothing, so repeated `setRefreshing(true)` calls
     * do not restart the animation. Turning refresh off calls the header's reset hook before the
     * slide back.
     */
    public void setRefreshState(boolean refreshing, boolean shouldNotify) {
        if (this.refreshing != refreshing) {
            this.shouldNotify = shouldNotify;
            this.refreshing = refreshing;
            if (this.refreshing) {
                animateOffsetToRefreshing(false);
            } else {
                refreshHeader.onReset();
                animateOffsetToStartPosition();
            }
        }
    }

    /**
     * Returns true when the target can still scroll toward its top. In that case a downward drag
     * scrolls the target instead of pulling the header. The pre-14 branch checks list position or
     * scroll offset directly.
     */
    public boolean canChildScrollUp() {
        if (Build.VERSION.SDK_INT < 14) {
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
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // while refreshing, all touches are taken by this layout
        if (refreshing) {
            return true;
        }
        // The target must be known before `canChildScrollUp` dereferences it.
        ensureTarget();
        final int action = MotionEventCompat.getActionMasked(ev);

        // While an animation runs, or while the target is not at its top, the gesture is left to
        // the children.
        if (!isEnabled() || isAnimating || canChildScrollUp()) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                isBeingDragged = false;
                final float initialDownY = getMotionEventY(ev, activePointerId);
                if (initialDownY == -1) {
                    return false;
                }
                this.initialDownY = initialDownY;
                break;

            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    Log.e(LOG_TAG,
                            "Got ACTION_MOVE event but don't have an active pointer id.");
                    return false;
                }
                final float y = getMotionEventY(ev, activePointerId);
                if (y == -1) {
                    return false;
                }
                final float yDiff = y - this.initialDownY;
                // Interception begins once the finger has moved down more than the touch slop from
                // the down point. Upward or small moves never start a drag.
                if (yDiff > touchSlop && !isBeingDragged) {
                    isBeingDragged = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                activePointerId = -1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        return isBeingDragged;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int headerViewWidth = refreshHeader.getMeasuredWidth();
        final int headerViewHeight = refreshHeader.getMeasuredHeight();
        if (!ensureTarget()) {
            return;
        }
        View child = target;
        final int childLeft = getPaddingLeft();
        // The target sits directly below the header. At rest the header top is minus its height,
        // so the target's top is 0. Pulling the header to 30 puts the target's top at 30 plus the
        // header height.
        final int childTop = currentTargetOffsetTop + headerViewHeight;
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        child.layout(childLeft, childTop, childLeft + childWidth, childTop
                + childHeight);
        // The header is centred horizontally. With its match-parent width, that normally spans the
        // whole width.
        refreshHeader.layout((width / 2 - headerViewWidth / 2), currentTargetOffsetTop, (width / 2
                + headerViewWidth / 2), currentTargetOffsetTop + headerViewHeight);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (target == null) {
            ensureTarget();
        }
        if (target == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Every child, header included, is measured with this layout's own specs before the header
        // height is read.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec,  heightMeasureSpec);

        // The resting top is taken once per header, from its first measured height. A later change
        // in header size does not move it.
        if (!hasMeasured) {
            hasMeasured = true;
            originalOffsetTop = currentTargetOffsetTop = -refreshHeader
                    .getMeasuredHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = MotionEventCompat.getActionMasked(event);

        if (!isEnabled() || isAnimating || canChildScrollUp()) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                float y = getMotionEventY(event, activePointerId);
                if (y == -1) {
                    return false;
                }

                initialDownY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = MotionEventCompat.findPointerIndex(event,
                        activePointerId);

                if (pointerIndex < 0) {
                    Log.e(LOG_TAG,
                            "Got ACTION_MOVE event but have an invalid active pointer id.");
                    return false;
                }

                final float currentY = MotionEventCompat.getY(event,
                        pointerIndex);
                // Only downward drags from the down point are handled. An upward move returns
                // false for that event.
                if (currentY < initialDownY) {
                    return false;
                }

                float distance = currentY - initialDownY;
                // The header follows half the finger's travel from its resting top. For example,
                // with density 3 (trigger 60px, extra 240px) and a 150px header, a 200px drag
                // gives -150 + 100 = -50.
                final float refreshHeight = originalOffsetTop
                        + (distance * 0.5f);

                // `targetY` equals `refreshHeight` up to the trigger, then grows with the
                // overshoot until capped at trigger plus extra. With the numbers above, a height
                // of -50 gives 0.83 × 60 - 0 = -50. A height of 100 gives 60 + 40 = 100. A height
                // of 400 gives 60 + 240 = 300, which is the cap.
                float percent = Math.min(1f, refreshHeight / dragTriggerDistance);
                float extraOS = refreshHeight - dragTriggerDistance;
                float extraTens = maxDragDistance;
                float extraMove = Math.max(0, Math.min(extraOS, extraTens) / dragTriggerDistance);
                float extraPure = percent * dragTriggerDistance;
                float extra = extraMove * dragTriggerDistance;
                int targetY = (int) (extraPure + extra);
                // Below the top of the layout, the header reports how much of itself is showing. A
                // height of -50 with a resting top of -150 gives (1 - 1/3) × 100 = 66. This branch
                // is skipped while refreshing, but the two branches below are not, so a refreshing
                // header can be pulled further down.
                if (!refreshing && refreshHeight >= originalOffsetTop && refreshHeight < 0) {
                    int pullPercent = (int) ((1 - refreshHeight / originalOffsetTop) * 100);
                    refreshHeader.onPull(pullPercent);
                    setTargetOffsetTopAndBottom(targetY);
                } else if (refreshHeight > 0 && refreshHeight < dragTriggerDistance) {
                    refreshHeader.onPull(100);
                    int percentNum = (int) (percent * 100);
                    // Between 0 and the trigger, the state percent is the share of the trigger
                    // reached. A height of 50 against 60 gives 83.
                    refreshHeader.onStateChanged(percentNum);
                    setTargetOffsetTopAndBottom(targetY);
                } else if (refreshHeight > dragTriggerDistance) {
                    refreshHeader.onStateChanged(100);
                    refreshHeader.onRefresh();
                    setTargetOffsetTopAndBottom(targetY);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger takes over tracking. `initialDownY` is kept, so distances are still
                // measured from the first finger's down point.
                activePointerId = MotionEventCompat.getPointerId(event,
                        MotionEventCompat.getActionIndex(event));
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (activePointerId == -1) {
                    if (action == MotionEvent.ACTION_UP) {
                        Log.e(LOG_TAG,
                                "Got ACTION_UP event but don't have an active pointer id.");
                    }
                    return false;
                }

                final int index = MotionEventCompat.findPointerIndex(event, activePointerId);
                final float yDiff = MotionEventCompat.getY(event, index) - initialDownY;
                // Uses the same half-travel formula as the move case, so the release decision
                // matches what the header last showed.
                final float releaseHeight = originalOffsetTop + (yDiff * 0.5f);
                isBeingDragged = false;
                // Past the trigger, a refresh starts and notifies. If already refreshing, the
                // header only settles back to fully shown, wherever it was released.
                if (releaseHeight > dragTriggerDistance || refreshing) {
                    if (refreshing) {
                        animateOffsetToRefreshing(true);
                    } else {
                        // A release past the trigger starts a refresh with notification. The
                        // listener is called only after the header has slid to 0, from
                        // `animateOffsetToRefreshing`.
                        setRefreshState(true, true);
                    }
                } else {
                    if (!refreshing) {
                        animateOffsetToStartPosition();
                    }
                }
                activePointerId = -1;
                return false;
            }
        }

        // Returning true keeps this layout receiving the rest of the gesture.
        return true;
    }

    public static interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * The listener is called only for refreshes started by a touch release, never for
     * `setRefreshing(true)`.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setRefreshHeader(BaseRefreshHeaderLayout refreshHeader) {
        removeRefreshHeader();
        // Clearing the flag makes the next measure take the resting top from the new header's
        // height.
        hasMeasured = false;
        addRefreshHeader(refreshHeader);
    }

    public void setRefreshing(boolean refreshing) {
        // A refresh started in code still slides the header down and triggers its release hook,
        // but does not call the listener.
        setRefreshState(refreshing, false);
    }
}
