/*
 * Extends ViewPager for endless paging inside scrolling parents. onTouchEvent compares each move
 * and release with the last down point, and stops the parent from intercepting when the horizontal
 * distance is at least the vertical one. setAdapter starts on position 1 and selects it again when
 * the data changes. setOnPageChangeListener wraps the given listener so that, once scrolling
 * settles, the pager jumps from a copy page to its real page. Adapters need data shaped by
 * createCycleData, since those jumps assume one copy at each end.
 */
package com.evrodor.dingcare.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Looping pager. Its adapter shows the list from createCycleData: a copy of the last page in front
 * and a copy of the first page at the end. On idle the pager jumps without animation from a copy
 * to its real page.
 */
public class CycleViewpager extends ViewPager {

    private static final String TAG = CycleViewpager.class.getSimpleName();
    /**
     * Position of the last ACTION_DOWN; move and release distances are measured from it.
     */
    float downX;
    float downY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float moveX = ev.getX();
                float moveY = ev.getY();
                float deltaX = moveX - downX;
                float deltaY = moveY - downY;
                // Ties count as horizontal: dx -40 with dy 10 takes the second branch and blocks
                // the parent, while dx 0 always falls to the last branch and lets the parent
                // intercept.
                if (deltaX > 0 && deltaX >= Math.abs(deltaY)) {
                    //左
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (deltaX < 0 && Math.abs(deltaX) >= Math.abs(deltaY)) {
                    //右
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                float moveX = ev.getX();
                float moveY = ev.getY();
                float deltaX = moveX - downX;
                float deltaY = moveY - downY;
                if (deltaX > 0 && deltaX >= Math.abs(deltaY)) {
                    //左
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (deltaX < 0 && Math.abs(deltaX) >= Math.abs(deltaY)) {
                    //右
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            break;
        }

        // The event always reaches ViewPager afterwards, so the checks above do not change paging.
        return super.onTouchEvent(ev);
    }

    /**
     * Example: [a, b, c] gives [c, a, b, c, a]. Fewer than two items are returned as they are.
     */
    public static List createCycleData(List data) {
        List cycleData = new ArrayList(data);
        if (data.size() >= 2) {
            cycleData.add(0, data.get(data.size() - 1));
            cycleData.add(data.get(0));
        }
        return cycleData;
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Position 1 is the first real page, also when the data arrives after setAdapter.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Only data with more than two pages moves off position 0.
                if (getCurrentItem() == 0 && adapter.getCount() > 2) {
                    setCurrentItem(1, false);
                }
            }
        });
        setCurrentItem(1);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Listeners added with addOnPageChangeListener are not wrapped and trigger no jump.
        super.setOnPageChangeListener(new InnerOnPageChangeListener(listener));
    }

    public CycleViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    class InnerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private OnPageChangeListener listener;
        /**
         * Last selected position, read when scrolling goes idle.
         */
        private int position;

        public InnerOnPageChangeListener(OnPageChangeListener l) {
            this.listener = l;
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            this.position = position;
            if (listener != null) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
            if (state == SCROLL_STATE_IDLE) {
                // With [c, a, b, c, a] (count 5), settling on 4 jumps to 1 and settling on 0 jumps
                // to 3, both without animation; the wrapped listener receives the idle state
                // before the jump.
                if (position == getAdapter().getCount() - 1) {
                    setCurrentItem(1, false);
                } else if (position == 0) {
                    setCurrentItem(getAdapter().getCount() - 2, false);
                }
            }
        }
    }
}
