/*
 * A ScrollView that decides, gesture by gesture, whether its parent may steal the touch stream. At
 * down it blocks parent interception. Once a move is clearly vertical, it lets the parent
 * intercept only when this view is already at its top and the finger is moving down, so a parent
 * such as a pull-to-refresh layout can take over. Up and cancel always release the block.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class NestedScrollView2 extends ScrollView {
    private int downX;
    private int downY;
    private int touchSlop;
    private int lastY;

    public NestedScrollView2(Context context) {
        super(context);
        initTouchSlop();
    }

    public NestedScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public NestedScrollView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                // This runs before `super.dispatchTouchEvent`, so the parent cannot intercept the
                // rest of this gesture unless a later move lifts the block.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int offset = y - lastY;
                // A move counts as vertical only once its total travel from the down point is past
                // the touch slop and larger than its horizontal travel. Smaller or mostly sideways
                // moves leave the previous decision in force.
                if (Math.abs(ev.getY() - downY) > touchSlop
                        && Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
                    // `offset` is the change since the previous event, because `lastY` is updated
                    // on every event. A positive offset at scroll 0 means pulling down past the
                    // top.
                    if (getScrollY() == 0 && offset > 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

        }
        lastY = y;
        return super.dispatchTouchEvent(ev);
    }
}
