/*
 * Shows a single daily reminder time, edited through a TimePicker. setTime forces the list down to
 * one enabled entry with loopTime 1 and loads its time into the picker. Each picker selection
 * writes back to that entry and notifies onTimeChangeListener. getTimeWithDate then moves the time
 * to its next occurrence, today or tomorrow.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EveryDayReminderView extends ReminderView {
    private ViewGroup doseType;
    private TimePicker timePicker;
    private Listener listener;
    /**
     * Holds the caller's list by reference; only index 0 is ever read or written.
     */
    private List<ReminderNet.PlanTime> planTimes;

    public EveryDayReminderView(Context context) {
        super(context);
        init();
    }

    public EveryDayReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EveryDayReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public List<ReminderNet.PlanTime> getTimeWithDate() {
        getTimeWithDate(planTimes.get(0));
        return planTimes;
    }

    /**
     * Keeps the time of day and picks today's date, or tomorrow's if that time has already passed.
     * Example: at 14:30, a stored 08:00 becomes tomorrow 08:00, while a stored 20:00 becomes today
     * 20:00.
     */
    public void getTimeWithDate(ReminderNet.PlanTime planTime) {
        Date date = new Date(planTime.planTime * 1000L);

        SimpleDateFormat tmpTime = new SimpleDateFormat("HH:mm");
        SimpleDateFormat tmpDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat tmpAll = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        String time = tmpTime.format(date);
        String nowTime = tmpTime.format(calendar.getTime());
        // Zero-padded 24-hour strings compare in time order. A time equal to now stays today.
        if (time.compareTo(nowTime) < 0) {
            calendar.add(Calendar.DAY_OF_MONTH, +1);//如果时间已过当前，则加一天
        }

        time = tmpDate.format(calendar.getTime());
        time = time + " " + tmpTime.format(date);

        Date dt = null;
        try {
            // On a ParseException the stack trace is printed and planTime is left unchanged.
            dt = tmpAll.parse(time);
            planTime.planTime = (int) (dt.getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_view_every_day_reminder, this, false);
        doseType = (ViewGroup) view.findViewById(R.id.dose_type);
        timePicker = (TimePicker) view.findViewById(R.id.hour_time_picker);
        timePicker.setOnTimeSelectedListener(new TimePicker.OnTimeSelectedListener() {
            @Override
            public void onSelected(Date date) {
                // Stores the picked moment as epoch seconds. setTime must have run first, or
                // planTimes is still null.
                planTimes.get(0).planTime = (int) (date.getTime() / 1000);
                if (onTimeChangeListener != null) {
                    onTimeChangeListener.onTimesChange();
                }
            }
        });
        doseType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTypeClick();
                }
            }
        });
        addView(view);
    }

    @Override
    public boolean isCustomType() {
        return false;
    }

    @Override
    public boolean isEveryType() {
        return true;
    }

    @Override
    public boolean isIntervalType() {
        return false;
    }

    @Override
    public void setDoseTypeListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setTime(List<ReminderNet.PlanTime> planTimes, boolean dateNeedReset) {
        this.planTimes = planTimes;
        //数量不是1个时，重置为默认的每天提醒
        if (planTimes.size() != 1) {
            planTimes.clear();
            planTimes.add(ReminderNet.PlanTime.createDefault(1));
        }
        ReminderNet.PlanTime planTime = planTimes.get(0);
        planTime.loopTime = 1;
        planTime.isEnabled = 1;
        timePicker.setCurrentTime(new Date(planTime.planTime * 1000L));
    }
}
