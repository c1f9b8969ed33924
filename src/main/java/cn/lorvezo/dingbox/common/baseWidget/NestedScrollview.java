/*
 * A ScrollView whose single child is a container holding a header and then an inner ScrollView. It
 * forces that container to be exactly as tall as the height this view is given. The views are
 * looked up once after inflation. `onMeasure` re-measures the container after the normal
 * ScrollView pass, so the container fills the viewport height rather than wrapping its content.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class NestedScrollview extends ScrollView {

    private ViewGroup container;
    private View header;
    private ScrollView contentScroll;

    public NestedScrollview(Context context) {
        super(context);
        init();
    }

    public NestedScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        setClipChildren(true);
    }

    public void findViews() {
        container = (ViewGroup) this.getChildAt(0);
        header = container.getChildAt(0);
        // The container's second child must be a ScrollView, or this cast throws.
        contentScroll = (ScrollView) container.getChildAt(1);
        if (container == null || header == null) {
            throw new RuntimeException("both container and header should " +
                    " exists");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取container的布局参数，宽用父布局给的宽，高用父布局给的高（精确值）
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        int widthMeasureSpec1 = getChildMeasureSpec(widthMeasureSpec,
                this.getPaddingLeft() + this.getPaddingRight(), params.width);
        int heightMeasureSpec1 = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.EXACTLY);
        container.measure(widthMeasureSpec1, heightMeasureSpec1);
    }
}
