/*
 * Shows a reminder that repeats every few days at one time of day. setTime keeps one enabled
 * entry, makes sure its loopTime is not 1, and shows it in the picker and the interval label. A
 * tap on the label hands the current loopTime to an IntervalNumListener, whose choice comes back
 * through setIntervalDay. getTimeWithDate anchors the time to today or tomorrow only; the interval
 * itself is carried in loopTime.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class IntervalDayReminderView extends ReminderView {
    private ViewGroup doseType;
    private TimePicker timePicker;
    private Listener listener;
    /**
     * Displays loopTime minus one as the number of days skipped between reminders.
     */
    private TextView intervalNum;
    private IntervalNumListener intervalNumListener;
    private List<ReminderNet.PlanTime> planTimes;

    public IntervalDayReminderView(Context context) {
        super(context);
        init();
    }

    public IntervalDayReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntervalDayReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stops the parent from intercepting touches so drags reach the picker. getParent() must
        // be non-null, meaning the view is attached.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public List<ReminderNet.PlanTime> getTimeWithDate() {
        getTimeWithDate(planTimes.get(0));
        return planTimes;
    }

    /**
     * Same rule as the daily view: today if the time of day is still ahead or equal to now,
     * otherwise tomorrow. loopTime plays no part in picking the date.
     */
    public void getTimeWithDate(ReminderNet.PlanTime planTime) {
        Date date = new Date(planTime.planTime * 1000L);

        SimpleDateFormat tmpTime = new SimpleDateFormat("HH:mm");
        SimpleDateFormat tmpDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat tmpAll = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        String time = tmpTime.format(date);
        String nowTime = tmpTime.format(calendar.getTime());
        // Example: at 21:00 a stored 07:15 moves to tomorrow. Comparing the "HH:mm" strings works
        // because they are zero-padded 24-hour values.
        if (time.compareTo(nowTime) < 0) {
            calendar.add(Calendar.DAY_OF_MONTH, +1);//如果时间已过当前，则加一天
        }

        time = tmpDate.format(calendar.getTime());
        time = time + " " + tmpTime.format(date);

        Date dt = null;
        try {
            dt = tmpAll.parse(time);
            planTime.planTime = (int) (dt.getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_view_interval_day_reminder, this, false);
        doseType = (ViewGroup) view.findViewById(R.id.dose_type);
        timePicker = (TimePicker) view.findViewById(R.id.hour_time_picker);
        timePicker.setOnTimeSelectedListener(new TimePicker.OnTimeSelectedListener() {
            @Override
            public void onSelected(Date date) {
                // Writes the picked moment as epoch seconds into the single entry and notifies
                // onTimeChangeListener. setTime must have set planTimes first.
                planTimes.get(0).planTime = (int) (date.getTime() / 1000);
                if (onTimeChangeListener != null) {
                    onTimeChangeListener.onTimesChange();
                }
            }
        });
        intervalNum = (TextView) view.findViewById(R.id.interval_day_num);
        doseType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTypeClick();
                }
            }
        });
        addView(view);
        intervalNum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intervalNumListener != null) {
                    // Passes the current loopTime, not the displayed number, so the listener
                    // receives a value one higher than the label shows.
                    intervalNumListener.intervalNumClick(planTimes.get(0).loopTime);
                }
            }
        });
    }

    @Override
    public boolean isCustomType() {
        return false;
    }

    @Override
    public boolean isEveryType() {
        return false;
    }

    @Override
    public boolean isIntervalType() {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void setDoseTypeListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * num is the raw loopTime. Example: num 3 sets the label to 2 and stores loopTime 3.
     */
    public void setIntervalDay(int num) {
        intervalNum.setText("每隔" + (num - 1) + "天");
        planTimes.get(0).loopTime = num;
    }

    public void setIntervalDayListener(IntervalNumListener listener) {
        this.intervalNumListener = listener;
    }

    @Override
    public void setTime(List<ReminderNet.PlanTime> planTimes, boolean dateNeedReset) {
        // A list that does not have exactly one entry is replaced by createDefault(2). A loopTime
        // of 1 is raised to 2, so the label never shows 0; other values are kept.
        this.planTimes = planTimes;
        //数量不是1个时，重置为默认的间隔提醒
        if (planTimes.size() != 1) {
            planTimes.clear();
            planTimes.add(ReminderNet.PlanTime.createDefault(2));
        }
        ReminderNet.PlanTime planTime = planTimes.get(0);
        if (planTime.loopTime == 1) {
            planTime.loopTime = 2;
        }
        planTime.isEnabled = 1;
        timePicker.setCurrentTime(new Date(planTime.planTime * 1000L));
        intervalNum.setText(String.format("每隔%d天", planTime.loopTime - 1));
    }

    public interface IntervalNumListener {
        void intervalNumClick(int num);
    }
}
