/*
 * A compound view with minus and plus buttons around a time label. It is built on top of a
 * `TimeAdjustPresenter`, which holds the current time and formats it into the label. The child
 * layout and the presenter are created in `onFinishInflate`, so the view must come from XML
 * inflation before `setTime` or a click can work. The presenter's step size and veto are taken
 * from `TimeChangeListener` at click time, so that listener must be set before the first click.
 * `timeType` is passed back to the listener so one listener can serve several of these views.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;

public class TimeAdjustView extends LinearLayout implements View.OnClickListener {
    private ImageView cutButton;
    private ImageView addButton;
    private TextView timeText;
    private TimeAdjustPresenter presenter;
    TimeChangeListener timeChangeListener;
    /**
     * Set by `setTime` and passed unchanged to the listener's `canChangeTo`.
     */
    int timeType;

    public TimeAdjustView(Context context) {
        super(context);
    }

    public TimeAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeAdjustView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTime(long timeMill,int timeType) {
        this.timeType = timeType;
        presenter.setTime(timeMill);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.med_time_cut) {
            presenter.decrementTime();
        } else if (view.getId() == R.id.med_time_add) {
            presenter.incrementTime();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child layout is inflated without a root and then added. Its root's layout attributes
        // are therefore not applied, and it gets default LinearLayout params.
        View view = inflate(getContext(),R.layout.ding_view_time_adjust,null);
        addView(view);
        cutButton = (ImageView) findViewById(R.id.med_time_cut);
        addButton = (ImageView) findViewById(R.id.med_time_add);
        timeText = (TextView) findViewById(R.id.med_time);

        // The presenter reads `timeChangeListener` on each call rather than capturing it, so a
        // listener set after inflation is still used.
        presenter = new TimeAdjustPresenter(timeText) {
            @Override
            public int getStepMinutes() {
                return timeChangeListener.getStepMinutes();
            }

            @Override
            public boolean canChangeTo(long newTime) {
                return timeChangeListener.canChangeTo(timeType,newTime);
            }
        };
        cutButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    public void setTimeChangeListener(TimeChangeListener timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    public interface TimeChangeListener {
        int getStepMinutes();

        boolean canChangeTo(int timeType,long newTime);
    }
}
