/*
 * Pull-to-refresh container holding a header view and one content child, the first non-header
 * child, which move together by one shared offset as the user drags down. Interception starts a
 * drag only when the content cannot scroll up; onTouchEvent then turns half the finger travel into
 * a header offset and calls the header's progress hooks. Releasing past a density-scaled threshold
 * calls setRefreshing(true, true), which animates the header to offset 0 and then calls the
 * listener. Otherwise, and after setRefreshing(false) or setRefreshFailed, the header animates
 * back to its hidden start offset. Layout, drag and animations all read and update
 * mCurrentTargetOffsetTop.
 */
package com.evrodor.dingbox.view.pullrefresh;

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

public class SwipeRefreshLayout extends ViewGroup
{
    private static final String LOG_TAG = SwipeRefreshLayout.class.getSimpleName();
    private static final int ANIMATE_TO_START_DURATION = 400;
    private static final int ANIMATE_TO_ZERO_DURATION = 200;
    private static final int INVALID_POINTER = -1;
    private static final int TARGET_DRAG_DISTANCE = 20;
    private static final int MAX_DRAG_DISTANCE = 80;
    private static final float DRAG_RATE = .5f;

    private int mTouchSlop;
    /**
     * Header top relative to this layout in pixels; onLayout places both views from it, and
     * setTargetOffsetTopAndBottom resyncs it from the header after each move.
     */
    private int mCurrentTargetOffsetTop;
    /**
     * Minus the header's measured height, so at rest the header sits fully above the top edge and
     * the content's top is 0.
     */
    private int mOriginalOffsetTop;
    private int mActivePointerId;

    private float mInitialMotionY;
    /**
     * Offset a release must exceed to start refreshing; the constructor replaces both -1 defaults
     * with pixel values.
     */
    private float mTotalDragDistance = -1;
    private float maxDragDistance = -1;

    private boolean mIsBeingDragged;
    private boolean mOriginalOffsetCalculated = false;
    private boolean mRefreshing = false;
    /**
     * Copied from setRefreshing; the listener is called only when it is true, so
     * setRefreshing(true) alone animates without a callback.
     */
    private boolean mNotify;
    /**
     * True while an offset animation runs; both touch handlers return false during it, so a drag
     * cannot fight the animator.
     */
    private boolean animationMoving;

    private BaseRefreshHeaderLayout refreshHeaderView;

    private OnRefreshListener mListener;

    private View mTarget;

    public SwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        setClipToPadding(false);
        setClipChildren(false);
        addRefreshHeader(new DefaultRefreshHeaderLayout(context));

        // With density 3, the threshold is 20*3 = 60 px and the extra travel is 80*3 = 240 px.
        mTotalDragDistance = TARGET_DRAG_DISTANCE * getResources().getDisplayMetrics().density;
        maxDragDistance = MAX_DRAG_DISTANCE * getResources().getDisplayMetrics().density;
    }

    /**
     * 添加Headerview
     *
     * @param baseRefreshHeaderLayout
     */
    private void addRefreshHeader(BaseRefreshHeaderLayout baseRefreshHeaderLayout)
    {
        android.view.ViewGroup.LayoutParams layoutParams = new MarginLayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        refreshHeaderView = baseRefreshHeaderLayout;
        addView(baseRefreshHeaderLayout, layoutParams);

    }

    /**
     * 动画，绘制headerview到原始位置
     */
    private void animateOffsetToStartPosition()
    {
        animationMoving = true;
        // The evaluator is used for its side effect: on each frame it moves both views to the
        // interpolated offset, so no update listener is needed.
        ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator()
        {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue)
            {
                int value = super.evaluate(fraction, startValue, endValue);
                setTargetOffsetTopAndBottom(value);
                return value;
            }
        }, mCurrentTargetOffsetTop, mOriginalOffsetTop);
        animator.setDuration(ANIMATE_TO_START_DURATION);
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                refreshHeaderView.returnBegin();
                // Resync from the header's real top so the next drag starts where the animation
                // left off.
                mCurrentTargetOffsetTop = refreshHeaderView.getTop();
                animationMoving = false;
            }
        });
        animator.start();
    }

    /**
     * 动画，绘制headerview到刷新位置
     *
     * @param justPosition true:只是移动到刷新位置，false:刷新
     */
    private void animateOffsetToZeroPosition(final boolean justPosition)
    {
        animationMoving = true;
        // Offset 0 puts the header's top at this layout's top, fully showing it with the content
        // pushed down by its height.
        ValueAnimator valueAnimator = ObjectAnimator.ofObject(new IntEvaluator()
                                                              {
                                                                  @Override
                                                                  public Integer evaluate(float fraction, Integer startValue, Integer endValue)
                                                                  {
                                                                      int value = super.evaluate(fraction, startValue, endValue);
                                                                      setTargetOffsetTopAndBottom(value);
                                                                      return value;
                                                                  }
                                                              }, mCurrentTargetOffsetTop, 0
        );
        valueAnimator.setDuration(ANIMATE_TO_ZERO_DURATION);
        valueAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // justPosition is true when a release during an ongoing refresh only snaps the
                // header back; the refresh animation and the listener then do not run again.
                if (mRefreshing && !justPosition)
                {
                    refreshHeaderView.repeatAnimation();
                    if (mListener != null && mNotify)
                    {
                        mListener.onRefresh();
                    }
                }
                mCurrentTargetOffsetTop = refreshHeaderView.getTop();
                animationMoving = false;
            }
        });
        valueAnimator.start();
    }

    /**
     * 确定目标子view
     */
    private boolean ensureTarget()
    {
        if (mTarget == null)
        {
            // Children are matched against the header rather than taken by index, because
            // setTargetOffsetTopAndBottom calls bringToFront, which reorders children. Returns
            // false when the header is the only child.
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if (!child.equals(refreshHeaderView))
                {
                    mTarget = child;
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * 判断手指纵坐标
     *
     * @param ev
     * @param pointerId
     * @return
     */
    private float getMotionEventY(MotionEvent ev, int pointerId)
    {
        final int index = MotionEventCompat.findPointerIndex(ev, pointerId);
        // -1 marks a pointer id that is absent from this event; callers abandon the event on it.
        if (index < 0)
        {
            return -1;
        }
        return MotionEventCompat.getY(ev, index);
    }

    /**
     * 把主动触屏指针更新到下一下
     *
     * @param ev
     */
    private void onSecondaryPointerUp(MotionEvent ev)
    {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == mActivePointerId)
        {
            // Index 1 is taken if the lifted pointer was at 0, otherwise index 0, so with two
            // fingers down tracking passes to the remaining one.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    /**
     * 移除已添加的头部view
     */
    private void removeRefreshHeader()
    {
        for (int i = 0; i < getChildCount(); ++i)
        {
            final View child = getChildAt(i);
            if (child instanceof BaseRefreshHeaderLayout)
            {
                removeView(child);
            }
        }
        refreshHeaderView = null;
    }

    /**
     * 移动目标view到到指定距离
     *
     * @param offset
     */
    private void setTargetOffsetTopAndBottom(int offset)
    {
        if (mTarget != null)
        {
            // offsetTopAndBottom moves by a delta, so subtracting the current offset turns the
            // absolute offset into a step; current -120 and offset -20 move both views down 100
            // px.
            mTarget.offsetTopAndBottom(offset - mCurrentTargetOffsetTop);
            refreshHeaderView.bringToFront();
            refreshHeaderView.offsetTopAndBottom(offset - mCurrentTargetOffsetTop);
            mCurrentTargetOffsetTop = refreshHeaderView.getTop();
        }
    }

    /**
     * 判断View能否向上滑动
     *
     * @return
     */
    public boolean canChildScrollUp()
    {
        // Before API 14, a list counts as scrolled when its first visible item is past position 0
        // or its first row's top is above the top padding; other views use scrollY.
        if (Build.VERSION.SDK_INT < 14)
        {
            if (mTarget instanceof AbsListView)
            {
                final AbsListView absListView = (AbsListView) mTarget;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            }
            else
            {
                return mTarget.getScrollY() > 0;
            }
        }
        else
        {
            return ViewCompat.canScrollVertically(mTarget, -1);
        }
    }

    /**
     * 拦截事件
     *
     * @param ev
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercepting everything while refreshing routes all events to onTouchEvent, where the
        // shown header can be dragged and snaps back to 0 on release.
        if (mRefreshing)
        {
            // 刷新中时拦截所有事件
            return true;
        }
        ensureTarget();

        final int action = MotionEventCompat.getActionMasked(ev);

        // A drag can begin only when the content is already at its top; otherwise the events stay
        // with the content for its own scrolling.
        if (!isEnabled() || animationMoving || canChildScrollUp())
        {
            return false;
        }

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mIsBeingDragged = false;
                final float initialMotionY = getMotionEventY(ev, mActivePointerId);
                if (initialMotionY == -1)
                {
                    return false;
                }
                mInitialMotionY = initialMotionY;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId == INVALID_POINTER)
                {
                    Log.e(LOG_TAG, "Got ACTION_MOVE event but don't have an active pointer id.");
                    return false;
                }

                final float y = getMotionEventY(ev, mActivePointerId);
                if (y == -1)
                {
                    return false;
                }
                final float yDiff = y - mInitialMotionY;
                // Only downward movement beyond the system touch slop becomes a drag; once it
                // does, returning true sends the rest of the gesture to onTouchEvent.
                if (yDiff > mTouchSlop && !mIsBeingDragged)
                {
                    mIsBeingDragged = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                break;
        }

        return mIsBeingDragged;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int headerViewWidth = refreshHeaderView.getMeasuredWidth();
        final int headerViewHeight = refreshHeaderView.getMeasuredHeight();

        if (!ensureTarget())
        {
            return;
        }

        View child = mTarget;
        final int childLeft = getPaddingLeft();
        // At rest (offset -h) the content's top is -h + h = 0; at offset 0 it starts h pixels
        // down, just below the header.
        final int childTop = mCurrentTargetOffsetTop ;
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        child.layout(childLeft, childTop + headerViewHeight, childLeft + childWidth, childTop + childHeight + headerViewHeight);

        refreshHeaderView.layout((width / 2 - headerViewWidth / 2), mCurrentTargetOffsetTop,
                (width / 2 + headerViewWidth / 2), mCurrentTargetOffsetTop + headerViewHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mTarget == null)
        {
            ensureTarget();
        }
        if (mTarget == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs once per header: the first measure with content sets the resting offset, and
        // setRefreshHeader clears the flag so a new header's height is used.
        if (!mOriginalOffsetCalculated)
        {
            mOriginalOffsetCalculated = true;
            mCurrentTargetOffsetTop = mOriginalOffsetTop = -refreshHeaderView.getMeasuredHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        final int action = MotionEventCompat.getActionMasked(ev);

        if (!isEnabled() || animationMoving || canChildScrollUp())
        {
            return false;
        }

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                final float initialMotionY = getMotionEventY(ev, mActivePointerId);
                if (initialMotionY == -1)
                {
                    return false;
                }
                mInitialMotionY = initialMotionY;
                break;

            case MotionEvent.ACTION_MOVE:
            {
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                if (pointerIndex < 0)
                {
                    Log.e(LOG_TAG, "Got ACTION_MOVE event but have an invalid active pointer id.");
                    return false;
                }

                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float yDiff = y - mInitialMotionY;
                // Movement above the down point is ignored for this event and leaves the views in
                // place.
                if(yDiff < 0){
                    return false;
                }
                final float distance = mOriginalOffsetTop + (yDiff * DRAG_RATE);
                // normalQuotient covers travel up to the threshold, and fineQuotient the part
                // beyond it, capped at maxDragDistance; tt adds both. Example with header height
                // 120, threshold 40 and max 160: yDiff 200 gives distance -20, quotients -0.5 and
                // 0, tt -20; yDiff 400 gives 80, quotients 1 and 1, tt 80; yDiff 800 gives 280,
                // but fine is capped at 160/40 = 4, so tt = 40 + 160 = 200, the largest reachable
                // offset.
                final float normalQuotient = Math.min(1f, distance / mTotalDragDistance);
                final float fineQuotient = Math.max(0f, Math.min(distance - mTotalDragDistance, maxDragDistance)/ mTotalDragDistance);
                final float tt = (mTotalDragDistance * normalQuotient) + (mTotalDragDistance * fineQuotient);
                final int newDistance = (int) tt;
                // While the header is partly hidden, the percent is how much of it has appeared;
                // distance -20 of -120 gives (1 - 20/120)*100 = 83.
                if (!mRefreshing && distance >= mOriginalOffsetTop &&
                        distance < 0 )
                {
                    refreshHeaderView.progressShowByVector((int) ((1 - (distance / mOriginalOffsetTop)) * 100));
                    setTargetOffsetTopAndBottom(newDistance);
                }
                else if (distance > 0f && distance < mTotalDragDistance)
                {
                    // Between 0 and the threshold the header is fully shown, and the second hook
                    // gets the fraction of the threshold reached; 20 of 40 gives 50.
                    refreshHeaderView.progressShowByVector(100);
                    refreshHeaderView.progressByVector((int) ((normalQuotient) * 100f));
                    setTargetOffsetTopAndBottom(newDistance);
                }
                else if (distance > mTotalDragDistance)
                {
                    // Past the threshold the header is told that a release will refresh; a
                    // distance of exactly 0 or exactly the threshold matches no branch and leaves
                    // the views in place.
                    refreshHeaderView.progressByVector(100);
                    refreshHeaderView.reachTarget();
                    setTargetOffsetTopAndBottom(newDistance);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                final int index = MotionEventCompat.getActionIndex(ev);
                mActivePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                if (mActivePointerId == INVALID_POINTER)
                {
                    if (action == MotionEvent.ACTION_UP)
                    {
                        Log.e(LOG_TAG, "Got ACTION_UP event but don't have an active pointer id.");
                    }
                    return false;
                }
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float distance = mOriginalOffsetTop + ((y - mInitialMotionY) * DRAG_RATE);
                mIsBeingDragged = false;
                // A release during a refresh snaps back to 0 without a new callback, a release
                // past the threshold starts a notified refresh, and anything else returns to rest.
                if (distance > mTotalDragDistance || mRefreshing)
                {
                    if (mRefreshing)
                    {
                        animateOffsetToZeroPosition(true);
                    }
                    else
                    {
                        setRefreshing(true, true);
                    }
                }
                else if (!mRefreshing)
                {
                    animateOffsetToStartPosition();
                }
                mActivePointerId = INVALID_POINTER;
                return false;
            }
        }

        return true;
    }

    public void setOnRefreshListener(OnRefreshListener listener)
    {
        mListener = listener;
    }

    /**
     * 刷新失败
     */
    public void setRefreshFailed()
    {
        // Does nothing when not refreshing; unlike setRefreshing(false), it skips repeatSuccess,
        // so the header slides back and only returnBegin runs at the end.
        if (!mRefreshing)
        {
            return;
        }
        mRefreshing = false;
        animateOffsetToStartPosition();
    }

    /**
     * 更新Refreshheaderview
     *
     * @param headerView
     */
    public void setRefreshHeader(BaseRefreshHeaderLayout headerView)
    {
        // Clearing the flag makes the next onMeasure recompute the resting offset from the new
        // header's height.
        removeRefreshHeader();
        mOriginalOffsetCalculated = false;
        addRefreshHeader(headerView);
    }

    public void setRefreshing(boolean refreshing)
    {
        setRefreshing(refreshing, false);
    }

    /**
     * 设置刷新状态
     *
     * @param refreshing
     */
    public void setRefreshing(boolean refreshing, boolean notify)
    {
        // Only a change of state acts, so repeated calls with the same value start no animation.
        if (mRefreshing != refreshing)
        {
            mNotify = notify;
            mRefreshing = refreshing;
            if (mRefreshing)
            {
                animateOffsetToZeroPosition(false);
            }
            else
            {
                // repeatSuccess runs before the return animation and returnBegin at its end, so
                // the header shows the success state while sliding back.
                refreshHeaderView.repeatSuccess();
                animateOffsetToStartPosition();
            }
        }
    }

    /**
     * Called when a notified refresh animation reaches offset 0; the caller ends the refresh with
     * setRefreshing(false) or setRefreshFailed.
     */
    public interface OnRefreshListener
    {
        void onRefresh();
    }
}
