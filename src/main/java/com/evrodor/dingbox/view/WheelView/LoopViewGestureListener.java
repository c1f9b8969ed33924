/*
 * Forwards fling gestures from a GestureDetector to the wheel it was built with, passing only the
 * vertical velocity to scrollBy and returning true to consume the event.
 */
package com.evrodor.dingbox.view.WheelView;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势监听类
 */
final class LoopViewGestureListener extends GestureDetector.SimpleOnGestureListener {

    final WheelView loopView;

    LoopViewGestureListener(final WheelView loopview) {
        loopView = loopview;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
                                 final float velocityX, final float velocityY) {
        loopView.scrollBy(velocityY);
        return true;
    }
}
