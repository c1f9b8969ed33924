/*
 * Caps a ScrollView's height at 151.5 dp and keeps the width of its first child. When the content
 * is shorter than the cap, the view shrinks to fit it.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.evrodor.dingbox.util.UiUtil;

public class MaxScrollView extends ScrollView {
    private View target;

    public MaxScrollView(Context context) {
        super(context);
    }

    public MaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child is captured only after XML inflation. A view built in code leaves target null
        // and keeps ScrollView's own measurement.
        target = getChildAt(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (target!= null){
            measureChild(target,widthMeasureSpec,heightMeasureSpec);
            // Example: a child measured at 400 px is limited to the pixel value of 151.5 dp, while
            // a 100 px child stays 100 px.
            setMeasuredDimension(target.getMeasuredWidth(), Math.min(target.getMeasuredHeight(), UiUtil.dip2px(getContext(),151.5f)));
        }
    }
}
