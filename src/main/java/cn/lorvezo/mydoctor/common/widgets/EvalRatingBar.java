/*
 * RatingBar that drops drag movement, so sliding a finger across the stars does not change the
 * rating while it moves.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RatingBar;

public class EvalRatingBar extends RatingBar{

    protected EvalRatingBar() {
        super(null);
    }

    public EvalRatingBar(Context context) {
        super(context);
    }

    public EvalRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumeTouch;
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                // Returning false without calling super skips RatingBar's move handling; only the
                // other actions, such as down and up, reach it.
                consumeTouch = false;
                break;

            default:
                consumeTouch = super.onTouchEvent(event);
                break;
        }
        return consumeTouch;
    }
}
