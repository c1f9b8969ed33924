package com.evrodor.dingbox.util.dingbox;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * 动画工具类
 */

public class AnimUtil {

    public static void starAnim(View view, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("alpha", 0.5f, 0f),//透明度渐变
                PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f),//X轴缩放
                PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f));//Y轴缩放
        animator.setStartDelay(delay);
        // An INFINITE repeat count keeps the pulse running until the animator is cancelled. The
        // delay lets several views be staggered.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(2400);
        animator.start();
        view.setVisibility(View.VISIBLE);
    }
}
