/*
 * View that keeps a percentage clamped to 0..100. It draws the reached line, then the percentage
 * text right after it, then the unreached line filling the rest of the padded width. Its height
 * comes from the text's font spacing.
 */
package cn.lorvezo.mydoctor.updater.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar (0-100) with the percentage drawn at the end of the reached part.
 */
public class NumberProgressBar extends View {

    private int progress;

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Line widths and text size are given in dp and scaled to pixels by the screen density.
        float density = getResources().getDisplayMetrics().density;
        reachedPaint.setColor(Color.rgb(0x3a, 0x8e, 0xe6));
        reachedPaint.setStrokeWidth(2 * density);
        unreachedPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
        unreachedPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.rgb(0x3a, 0x8e, 0xe6));
        textPaint.setTextSize(12 * density);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamps 150 to 100 and -5 to 0; invalidate then schedules a redraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text line height plus vertical padding; resolveSize takes an exact parent height and
        // caps the result under an at-most limit.
        int height = (int) (textPaint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // The label's width is taken out of the track first, so the text ends at the right padding
        // even at 100%.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth;
        float centerY = getHeight() / 2f;
        // With 270 px of track at 50%, the reached line ends at left+135, the text spans the next
        // textWidth pixels, and the unreached line runs from there to the end.
        float reachedEnd = left + width * progress / 100f;
        canvas.drawLine(left, centerY, reachedEnd, centerY, reachedPaint);
        // ascent is negative, so subtracting half of descent+ascent centres the text vertically on
        // centerY.
        canvas.drawText(text, reachedEnd, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        canvas.drawLine(reachedEnd + textWidth, centerY, left + width + textWidth, centerY, unreachedPaint);
    }
}
