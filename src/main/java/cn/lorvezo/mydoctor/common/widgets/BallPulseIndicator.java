/*
 * Draws three filled circles across the view, each scaled by its own factor, and creates the
 * animators that drive those factors. Each animator writes its slot in scales and asks for a
 * redraw, so drawDots always paints the latest values.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class BallPulseIndicator extends BaseIndicatorController {

    /**
     * One scale per dot, indexed left to right; all dots are full size until the first animator
     * update.
     */
    private float[] scales = new float[]{1, 1, 1};

    @Override
    public void drawDots(Canvas canvas, Paint paint, float circleMargin) {
        if (circleMargin == 0) {
            return;
        }
        float circleSpacing = circleMargin;
        // The radius is half the height. With height 90, width 290 and margin 10, x = 145 - 100 =
        // 45, so the centres fall at 45, 145 and 245 and the dots fill the width exactly.
        float radius = getHeight() / 2.0F;
        float x = getWidth() / 2 - (radius * 2 + circleSpacing);
        float y = getHeight() / 2;
        for (int i = 0; i < 3; i++) {
            canvas.save();
            float translateX = x + radius
                    * 2 * i + circleSpacing * i;
            // Translating to the centre before scaling makes each circle shrink about its own
            // centre; save and restore keep one dot's transform out of the next.
            canvas.translate(translateX, y);
            canvas.scale(scales[i], scales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }


    @Override
    public List<Animator> createAnimators() {
        List<Animator> animators = new ArrayList<>();
        int[] delays = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Each cycle goes from 1 to 0.3 and back to 1 over 750 ms and repeats forever (-1).
            // The start delays of 120, 240 and 360 ms make the dots pulse left to right in turn.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1f, 0.3f, 1f);
            scaleAnim.setDuration(750);
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            // Animators are started here, before the list is returned.
            scaleAnim.start();
            animators.add(scaleAnim);
        }
        return animators;
    }


}
