/*
 * Base for animated indicators. A subclass draws into a target view and builds its animators; this
 * class forwards size and redraw calls to the target and starts, ends or cancels all the animators
 * together.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.nineoldandroids.animation.Animator;

import java.util.List;

/**
 * Draws an indicator into its target view and drives the animators it creates.
 */
public abstract class BaseIndicatorController {

    private View target;

    private List<Animator> animators;

    public enum AnimStatus {
        START, END, CANCEL
    }

    public void setTarget(View target) {
        this.target = target;
    }

    /**
     * setTarget must run first, since getWidth, getHeight and postInvalidate all use target.
     */
    public int getWidth() {
        return target.getWidth();
    }

    public int getHeight() {
        return target.getHeight();
    }

    public void postInvalidate() {
        target.postInvalidate();
    }

    public abstract void drawDots(Canvas canvas, Paint paint, float circleMargin);

    public abstract List<Animator> createAnimators();

    public void initAnimation() {
        // Replaces any earlier list without stopping its animators.
        animators = createAnimators();
    }

    public void setAnimationStatus(AnimStatus status) {
        // Before initAnimation there are no animators, so status changes do nothing.
        if (animators == null) {
            return;
        }
        for (Animator animator : animators) {
            switch (status) {
                case START:
                    // Only idle animators are started, so a second START does not restart running
                    // ones; END and CANCEL likewise act only on running animators.
                    if (!animator.isRunning()) {
                        animator.start();
                    }
                    break;
                case END:
                    if (animator.isRunning()) {
                        animator.end();
                    }
                    break;
                case CANCEL:
                    if (animator.isRunning()) {
                        animator.cancel();
                    }
                    break;
            }
        }
    }
}
