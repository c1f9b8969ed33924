/*
 * Steps a displayed clock time up or down by a fixed number of minutes, keeping it within one
 * day's "HH:mm" range. Subclasses supply the step size and a veto check. The bounds are times
 * parsed from "HH:mm" text, which fall on the epoch date in the default time zone. Values passed
 * to `setTime` must be on that same base date for the bounds to apply.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeAdjustPresenter {
    private long minTime;//毫秒，即当天最小时间
    private long maxTime;//毫秒，即当天最大时间
    private long currentTime;
    private TextView timeView;
    private SimpleDateFormat format;

    public abstract int getStepMinutes();//分钟

    public abstract boolean canChangeTo(long newTime);

    public TimeAdjustPresenter(TextView timeView) {
        this.timeView = timeView;
        this.format = new SimpleDateFormat("HH:mm");
        try {
            minTime = format.parse("00:00").getTime();
            maxTime = format.parse("23:45").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void decrementTime() {
        // A 15-minute step gives 15 × 1000 × 60 = 900000ms. The bounds are tested before
        // `canChangeTo`, so the veto is asked only about in-range times.
        long newTime = currentTime - getStepMinutes() * 1000 * 60;
        if (newTime < minTime) {
            return;
        }
        if (!canChangeTo(newTime)) {
            return;
        }
        currentTime = newTime;
        updateText();
    }

    public void incrementTime() {
        long newTime = currentTime + getStepMinutes() * 1000 * 60;
        // The upper bound is 23:45, so with a 15-minute step the last slot of the day is reachable
        // but midnight of the next day is not.
        if (newTime > maxTime) {
            return;
        }
        if (!canChangeTo(newTime)) {
            return;
        }
        currentTime = newTime;
        updateText();
    }

    private void updateText() {
        timeView.setText(format.format(new Date(currentTime)));
    }

    /**
     * The given time is shown as is, without the bound or veto checks that the step methods apply.
     */
    public void setTime(long time) {
        this.currentTime = time;
        updateText();
    }
}
