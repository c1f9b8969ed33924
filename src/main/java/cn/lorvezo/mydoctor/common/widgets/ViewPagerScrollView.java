/*
 * Scroll view that stops intercepting a gesture once its total horizontal movement exceeds its
 * total vertical movement, so horizontal drags are not taken as vertical scrolls. Distances are
 * summed over every move event from ACTION_DOWN onward.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 这是一个使ScrollView在ViewPage中滚动的时候不会出现和ViewPage的滚动冲突
 */
public class ViewPagerScrollView extends ScrollView {
    private float totalDy;
    private float totalDx;
    private float lastX;
    private float lastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts the sums from zero.
                totalDx = totalDy = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();
                float dx = Math.abs(moveX - lastX);
                float dy = Math.abs(moveY - lastY);
                totalDx += dx;
                totalDy += dy;
                lastX = moveX;
                lastY = moveY;
                // The sums add absolute steps, so back-and-forth motion counts in full. Moves of
                // (8,3) then (6,5) give 14 against 8, and the method returns false without calling
                // super.
                if (totalDx > totalDy) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    protected ViewPagerScrollView() {
        super(null);
    }

    public ViewPagerScrollView(Context context) {
        super(context);
    }

    public ViewPagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
