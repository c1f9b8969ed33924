/*
 * All motion lives in one float, offset, in pixels: drags change it directly, a fling runs it
 * through a Scroller, and computeScroll then snaps to the nearest row and calls settle, which
 * folds offset back and reports a changed index. getCurrentItem and onDraw both derive the shown
 * item from offset, with normalize wrapping indexes when cyclic and clamping them otherwise.
 */
package com.evrodor.dingbox.view.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 滚轮选择控件：竖直拖动或甩动选择一项，停下时对齐到最近一项并回调OnItemSelectedListener。
 * setCyclic(true)（默认）时首尾相接循环滚动。
 */
public class WheelView extends View {

    /**
     * Sets the measured height, and onDraw draws VISIBLE_ITEMS / 2 + 1 = 3 rows each side of
     * centre so partly shown rows fill the edges.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_DURATION = 200;

    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private boolean isLoop = true;

    /**
     * 滚动位置（像素），0对应第0项居中，每项itemHeight
     */
    private float offset;
    /**
     * Index last reported; the listener fires only when settle finds a different one.
     */
    private int lastSelected;
    /**
     * True while the Scroller runs a fling, false during a snap.
     */
    private boolean flinging;

    private final float itemHeight;
    private final Paint paintOuterText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCenterText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    private float previousY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        // Row height is 2.2 times the 18sp text; at a scaled density of 3 the text is 54 px and a
        // row 118.8 px.
        itemHeight = textSize * 2.2f;
        paintOuterText.setTextSize(textSize);
        paintOuterText.setColor(Color.parseColor("#A8A8A8"));
        paintOuterText.setTextAlign(Paint.Align.CENTER);
        paintCenterText.setTextSize(textSize);
        paintCenterText.setColor(Color.parseColor("#2A2A2A"));
        paintCenterText.setTextAlign(Paint.Align.CENTER);
        paintIndicator.setColor(Color.parseColor("#D5D5D5"));
        paintIndicator.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        gestureDetector = new GestureDetector(context, new LoopViewGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Stops any scroll and takes the current index as already reported, so a new adapter does
        // not fire the listener by itself; offset is kept.
        scroller.forceFinished(true);
        flinging = false;
        lastSelected = getCurrentItem();
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        isLoop = cyclic;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void setCurrentItem(int currentItem) {
        scroller.forceFinished(true);
        flinging = false;
        // offset is not normalised here: with 5 items, setCurrentItem(7) shows item 2 when cyclic
        // and item 4 otherwise.
        offset = currentItem * itemHeight;
        lastSelected = getCurrentItem();
        invalidate();
    }

    public int getCurrentItem() {
        return normalize(Math.round(offset / itemHeight));
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * 循环时取模，不循环时限制在[0, count-1]
     */
    private int normalize(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return Math.max(index, 0);
        }
        if (isLoop) {
            // The double modulo keeps negatives in range: -1 with 5 items gives (-1 + 5) % 5 = 4.
            return (index % count + count) % count;
        }
        return Math.max(0, Math.min(index, count - 1));
    }

    private float minOffset() {
        // Cyclic bounds are half the int range each way, large enough to act as unbounded yet
        // still fitting in an int when rounded for the Scroller.
        return isLoop ? -Integer.MAX_VALUE / 2f : 0;
    }

    private float maxOffset() {
        return isLoop ? Integer.MAX_VALUE / 2f : Math.max(0, getItemsCount() - 1) * itemHeight;
    }

    /**
     * 甩动：由LoopViewGestureListener传入竖直速度
     */
    void scrollBy(float velocityY) {
        if (getItemsCount() == 0) {
            return;
        }
        flinging = true;
        // Velocity is negated because a downward swipe, positive velocityY, must lower offset,
        // matching the drag rule in onTouchEvent; the fling end is clamped to the offset bounds.
        scroller.fling(0, Math.round(offset), 0, Math.round(-velocityY), 0, 0,
                Math.round(minOffset()), Math.round(maxOffset()));
        invalidate();
    }

    private void smoothScrollToItem() {
        flinging = false;
        // Nearest row multiple, rounded to whole pixels because the Scroller works in ints.
        int target = Math.round(Math.round(offset / itemHeight) * itemHeight);
        int start = Math.round(offset);
        if (target == start) {
            settle();
            return;
        }
        scroller.startScroll(0, start, 0, target - start, SNAP_DURATION);
        invalidate();
    }

    private void settle() {
        int current = getCurrentItem();
        // 循环滚动时把位置折回到一圈之内
        offset = current * itemHeight;
        invalidate();
        if (current != lastSelected) {
            lastSelected = current;
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(current);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            invalidate();
        }
        // A finished fling chains into a snap, and a finished snap into settle.
        if (scroller.isFinished()) {
            if (flinging) {
                smoothScrollToItem();
            } else {
                settle();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        // The detector sees each event first; when a fling it detects reaches scrollBy, flinging
        // is already true at ACTION_UP below.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                flinging = false;
                offset = Math.max(minOffset(), Math.min(offset, maxOffset()));
                previousY = event.getY();
                if (getParent() != null) {
                    // Stops scrolling parents from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                offset += previousY - event.getY();
                previousY = event.getY();
                offset = Math.max(minOffset(), Math.min(offset, maxOffset()));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 甩动时由computeScroll在停下后对齐
                if (!flinging) {
                    smoothScrollToItem();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred width is four text sizes plus padding; resolveSize lets the parent's spec
        // override both sizes.
        int width = getPaddingLeft() + getPaddingRight() + Math.round(paintCenterText.getTextSize() * 4);
        int height = getPaddingTop() + getPaddingBottom() + Math.round(itemHeight * VISIBLE_ITEMS);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centre of the padded area: height 600, top padding 20 and bottom 0 give 310.
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paintIndicator);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paintIndicator);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // 不循环时，超出范围的位置按首/尾项显示，与getCurrentItem一致
        float position = isLoop ? offset : Math.max(minOffset(), Math.min(offset, maxOffset()));
        // With 100 px rows, position 250 gives first 2 and shift 50, so row 2 sits 50 px above
        // centre; floor handles negative cyclic offsets, so -30 gives first -1 and shift 70.
        int first = (int) Math.floor(position / itemHeight);
        float shift = position - first * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = first + i;
            // Without looping, rows past either end are left blank instead of wrapped.
            if (!isLoop && (index < 0 || index >= count)) {
                continue;
            }
            Object item = adapter.getItem(normalize(index));
            if (item == null) {
                continue;
            }
            float y = centerY + i * itemHeight - shift;
            Paint paint = Math.abs(y - centerY) < itemHeight / 2 ? paintCenterText : paintOuterText;
            // Subtracting half of descent plus ascent moves the baseline so the text's vertical
            // middle sits at y.
            canvas.drawText(item.toString(), centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
