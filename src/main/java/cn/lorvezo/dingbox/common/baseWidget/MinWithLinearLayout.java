/*
 * A LinearLayout with exactly one child that sizes itself to that child, capping the width at the
 * space the parent offers minus padding. The child is captured after inflation and measured again
 * after the normal LinearLayout pass.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MinWithLinearLayout extends LinearLayout {

    private View child;

    public MinWithLinearLayout(Context context) {
        super(context);
    }

    public MinWithLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MinWithLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflating with zero children or with two or more fails here. As a result, `child` is set
        // for any view inflated from XML.
        if(getChildCount() != 1) {
            throw new RuntimeException("only one child allowed");
        }
        child = getChildAt(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(child != null) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft() - getPaddingRight();
            // The width is the smaller of the available space and the child's own width. For
            // example, a 300px spec with 10px padding on each side gives 280. A 350px child then
            // yields 280, while a 200px child yields 200. The height is the child's height alone,
            // with no padding added.
            setMeasuredDimension(Math.min(sizeWidth,width), height);
        }
    }
}
