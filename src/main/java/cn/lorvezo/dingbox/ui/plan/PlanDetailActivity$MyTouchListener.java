package cn.lorvezo.dingbox.ui.plan;

import android.view.MotionEvent;

/**
 * 自定义touchListener
 */
public interface PlanDetailActivity$MyTouchListener {
    /**
     * Called for every touch the activity dispatches, before normal dispatch. It returns nothing,
     * so it cannot consume the event.
     */
    void onTouch(MotionEvent event);
}
