package cn.lorvezo.dingbox.common.baseWidget;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Looping pager. The given adapter is wrapped with a copy of the last page in front and a copy of
 * the first page at the end. On idle the pager jumps without animation from a copy to its real
 * page.
 */
public class CycleViewPager extends ViewPager {

    private static final String TAG = CycleViewPager.class.getSimpleName();

    InnerPagerAdapter innerAdapter;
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
                // A drag at least as wide as it is tall keeps the parent from intercepting. Ties
                // go to the pager. Otherwise the parent may take over.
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
            // Same rule on release as during the move.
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

        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        innerAdapter = new InnerPagerAdapter(adapter);
        super.setAdapter(innerAdapter);
        // Inner position 1 is the first real page.
        setCurrentItem(1);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Looping depends on this wrapper. Without a call here, even with a null listener, the
        // pager never jumps off the end copies.
        super.setOnPageChangeListener(new InnerOnPageChangeListener(listener));
    }

    protected CycleViewPager() {
        super(null);
    }

    class InnerPagerAdapter extends PagerAdapter {

        private PagerAdapter adapter;

        public InnerPagerAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
            // Passes data changes on so the inner count follows the real one.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetChanged();
                }
            });
        }


        @Override
        public int getCount() {
            // Example: 3 real pages give 5 inner pages, and inner 0 to 4 show real pages 2, 0, 1,
            // 2, 0.
            return adapter.getCount() + 2;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int realPosition;
            // Assumes at least one real page.
            if (position == 0) {
                realPosition = adapter.getCount() - 1;
            } else if (position == adapter.getCount() + 1) {
                realPosition = 0;
            } else {
                realPosition = position - 1;
            }
            return adapter.instantiateItem(container, realPosition);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return adapter.isViewFromObject(view, o);
        }
    }

    class InnerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private OnPageChangeListener listener;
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
            // Kept so the idle check knows where the pager stopped.
            this.position = position;
            if (listener != null) {
                // The listener gets inner positions, including the copies at 0 and count + 1. The
                // real page of a middle position is position - 1.
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
            // With 3 real pages, stopping on inner 4 jumps to 1 and stopping on inner 0 jumps to
            // 3. The false flag skips animation, so the swap is not seen.
            if (state == SCROLL_STATE_IDLE) {
                if (position == innerAdapter.getCount() - 1) {
                    setCurrentItem(1, false);
                } else if (position == 0) {
                    setCurrentItem(innerAdapter.getCount() - 2, false);
                }
            }
        }
    }
}
