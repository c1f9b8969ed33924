/*
 * Draws a row of three animated dots and hands the drawing and animation to a
 * BaseIndicatorController. The constructors read the type, color and margin from attributes. They
 * then build a fill Paint and create the controller, which gets this view as its target. The first
 * onLayout starts the animation; later window attach, detach and visibility changes only switch
 * its status, so the controller must exist before any of those run. onMeasure derives the width
 * from the height so the three dots fit side by side.
 */
package cn.lorvezo.mydoctor.common.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.lorvezo.mydoctor.common.R;
import cn.lorvezo.mydoctor.common.utils.ViewUtils;

public class AVLoadingIndicatorView extends View {

    /**
     * Set once in createIndicator; every lifecycle override below uses it without a null check.
     */
    BaseIndicatorController indicatorController;
    Paint paint;
    int indicatorColor = Color.WHITE;
    int indicatorType=0;
    private float circleMargin;

    public @interface Indicator {

    }

    /**
     * Becomes true on the first layout pass, so startIndicator runs once, and a re-attach restarts
     * the animation only if it was started before.
     */
    private boolean laidOut;

    public AVLoadingIndicatorView(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AVLoadingIndicatorView(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, defStyleAttr);
    }

    /**
     * Truncates toward zero: 45 dp at density 1.5 is 67.5, giving 67 px.
     */
    private int dpToPx(int dp) {
        return (int) (getContext().getResources().getDisplayMetrics().density
                * dp);
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the default at the spec size, and UNSPECIFIED
     * keeps the default.
     */
    private int measureDimension(int size, int measureSpec) {
        int specSize = MeasureSpec.getSize(measureSpec);
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
            size = specSize;
        } else if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
            size = Math.min(size, specSize);
        }
        return size;
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AVLoadingIndicatorView);

        // Missing attributes fall back to type 0, the common_basebg_lightblue color and a 5 dp
        // margin.
        indicatorType = a.getInt(
                R.styleable.AVLoadingIndicatorView_indicator,0);
        indicatorColor = a.getColor(
                R.styleable.AVLoadingIndicatorView_indicator_color,getContext().getResources().getColor(R.color.common_basebg_lightblue));
        circleMargin = a.getDimension(R.styleable.AVLoadingIndicatorView_circle_margin, ViewUtils.dpToPx(getContext(), 5f));
        a.recycle();

        paint = new Paint();
        paint.setColor(indicatorColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Runs after the paint and margin are set, so the controller is ready before the first
        // measure, layout or draw.
        createIndicator();

    }

    private void createIndicator() {
        switch (indicatorType){
            case 0:
                indicatorController= new BallPulseIndicator();
                break;
        }
        indicatorController.setTarget(this);

    }

    void startIndicator() {
        indicatorController.initAnimation();
    }

    void drawIndicator(Canvas canvas) {
        indicatorController.drawDots(canvas, paint, circleMargin);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (laidOut) {
            indicatorController.setAnimationStatus(BaseIndicatorController.AnimStatus.START);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching uses CANCEL, while hiding through setVisibility uses END.
        indicatorController.setAnimationStatus(BaseIndicatorController.AnimStatus.CANCEL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIndicator(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            laidOut = true;
            startIndicator();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the height spec is used, with a 45 dp default; the width spec is ignored. The width
        // is three heights plus two margins, so at density 2 with no height limit and a 10 px
        // margin, height is 90 and width is 290, and each dot's diameter equals the height.
        int width = dpToPx(45);
        int height = measureDimension(width, heightMeasureSpec);
        int tempWidth = (int) (height * 3 + circleMargin * 2);
        setMeasuredDimension(tempWidth, height);

    }

    /**
     * Takes effect at the next draw; a margin of 0 makes BallPulseIndicator draw nothing.
     */
    public void setCircleMargins(int circleMargins) {
        if (paint != null) {
            this.circleMargin = circleMargins;
        }
    }

    public void setPaintColor(int color) {
        if (paint != null) {
            this.indicatorColor = color;
            paint.setColor(this.indicatorColor);
        }
    }


    @Override
    public void setVisibility(int v) {
        // Repeated calls with the same value are skipped, so the status changes only on a real
        // transition: VISIBLE maps to START, and GONE or INVISIBLE map to END.
        if (getVisibility() != v) {
            super.setVisibility(v);
            if (v == GONE || v == INVISIBLE) {
                indicatorController.setAnimationStatus(BaseIndicatorController.AnimStatus.END);
            } else {
                indicatorController.setAnimationStatus(BaseIndicatorController.AnimStatus.START);
            }
        }

    }


}
