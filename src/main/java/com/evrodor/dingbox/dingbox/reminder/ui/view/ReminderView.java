/*
 * Abstract base for reminder time-entry views: subclasses fill themselves from a list of plan
 * times with setTime, return the edited list with getTimeWithDate, and report dose type events
 * through a Listener. The base itself only keeps an OnTimeChangeListener field for subclasses to
 * call.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evrodor.dingbox.dingbox.reminder.ReminderType;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

import java.util.List;

public abstract class ReminderView extends LinearLayout implements ReminderType {

    protected OnTimeChangeListener onTimeChangeListener;

    public ReminderView(Context context) {
        super(context);
    }

    public ReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Callback passed in through setDoseTypeListener; subclasses decide when onTypeClick fires.
     */
    public interface Listener {
        void onTypeClick();
    }

    public interface OnTimeChangeListener {
        void onTimesChange();
    }

    /**
     * Replaces any earlier listener; null is stored as given, so subclasses should check it before
     * calling.
     */
    public void setOnChangeListener(OnTimeChangeListener onTimeChangeListener) {
        this.onTimeChangeListener = onTimeChangeListener;
    }


    public abstract void setTime(List<ReminderNet.PlanTime> times , boolean isEdit);

    public abstract List<ReminderNet.PlanTime> getTimeWithDate();

    public abstract void setDoseTypeListener(Listener listener);
}
