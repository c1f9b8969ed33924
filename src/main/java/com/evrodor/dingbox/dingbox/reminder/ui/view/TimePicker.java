/*
 * Two-wheel hour and minute picker: init inflates the layout, fills an hour wheel 00 to 23 and a
 * minute wheel in five-minute steps, and forwards each wheel's selection as a Date to one
 * OnTimeSelectedListener. Each wheel pairs a label list with an integer list at the same indices,
 * and getCurrentTime and setCurrentTime use these pairs, with a shared HH:mm format, to convert
 * between wheel positions and times.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.view.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.view.WheelView.OnItemSelectedListener;
import com.evrodor.dingbox.view.WheelView.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TimePicker extends LinearLayout {

    private WheelView hourWheelView;
    private WheelView minuteWheelView;
    private OnTimeSelectedListener onTimeSelectedListener;

    private ArrayList<String> hourDataStr;//"小时列表"
    private ArrayWheelAdapter<String> hourAdapter;//小时Adapter
    private ArrayList<Integer> hourData;//小时列表，用于和String对应
    private ArrayList<String> minuteDataStr;//"分钟列表"
    private ArrayWheelAdapter<String> minuteAdapter;//分钟Adapter
    private ArrayList<Integer> minuteData;//分钟列表，用于和String对应

    /**
     * Shared by getCurrentTime and setCurrentTime so both sides use the same HH:mm pattern.
     */
    private SimpleDateFormat dateFormat;

    public TimePicker(Context context) {
        super(context);
        init();
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds both hour lists as a side effect and returns the labels; hour h sits at index h,
     * zero-padded below 10, e.g. 7 becomes "07".
     */
    private ArrayList<String> getHourData() {
        hourDataStr = new ArrayList<>();
        hourData = new ArrayList<>();
        for (int index = 0; index < 24; index++) {
            if (index < 10) {
                hourDataStr.add("0" + index);
            } else {
                hourDataStr.add(index + "");
            }
            hourData.add(index);
        }
        return hourDataStr;
    }

    /**
     * Keeps only multiples of five, giving 12 entries: index i holds minute 5*i, e.g. index 7 is
     * "35".
     */
    private ArrayList<String> getMinuteData() {
        minuteDataStr = new ArrayList<>();
        minuteData = new ArrayList<>();
        for (int index = 0; index < 60; index++) {
            if (index % 5 == 0) {
                if (index < 10) {
                    minuteDataStr.add("0" + index);
                } else {
                    minuteDataStr.add(index + "");
                }
                minuteData.add(index);

            }
        }
        return minuteDataStr;
    }

    /**
     * Joins the two selected labels, e.g. "08" and "35" into "08:35", and parses the result; with
     * only hour and minute in the pattern, the date part stays at the format's default day, so
     * callers should use only the time of day. If parsing fails, the current moment is returned
     * instead.
     */
    public Date getCurrentTime() {
        Date date;
        try {
            date = dateFormat.parse(hourDataStr.get(hourWheelView.getCurrentItem()) + ":" +
                    minuteDataStr.get(minuteWheelView.getCurrentItem()));
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    public void init() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.ding_hour_time_picker, this, false);

        hourWheelView = (WheelView) view.findViewById(R.id.time_picker_hour);
        minuteWheelView = (WheelView) view.findViewById(R.id.time_picker_minute);
        // Created before the wheel listeners are attached, since their callbacks go through
        // getCurrentTime, which uses it.
        dateFormat = new SimpleDateFormat("HH:mm");

        hourAdapter = new ArrayWheelAdapter<>(getHourData());
        minuteAdapter = new ArrayWheelAdapter<>(getMinuteData());

        hourWheelView.setAdapter(hourAdapter);
        hourWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int pos) {
                // No listener may be set yet, in which case selections made before
                // setOnTimeSelectedListener are dropped.
                if (onTimeSelectedListener != null) {
                    onTimeSelectedListener.onSelected(getCurrentTime());
                }
            }
        });

        minuteWheelView.setAdapter(minuteAdapter);
        minuteWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int pos) {
                if (onTimeSelectedListener != null) {
                    onTimeSelectedListener.onSelected(getCurrentTime());
                }
            }
        });

        addView(view);
    }

    /**
     * Formats the date back to HH:mm and splits it into integers matching the wheel lists; e.g.
     * 08:37 gives hour 8 at index 8 and, after rounding down, minute 35 at index 7.
     */
    public void setCurrentTime(Date date){
        String time = dateFormat.format(date);
        int curHour = Integer.valueOf(time.split(":")[0]);
        int curMinute = Integer.valueOf(time.split(":")[1]);
        // 分钟列表只有5的倍数，向下取整到最近的一项
        if (curMinute % 5 != 0) {
            curMinute = curMinute - curMinute % 5;
        }

        // Both lookups find an entry: the hour ranges 0 to 23, and the rounded minute is a
        // multiple of five from 0 to 55.
        hourWheelView.setCurrentItem(hourData.indexOf(curHour));
        minuteWheelView.setCurrentItem(minuteData.indexOf(curMinute));
    }

    public interface OnTimeSelectedListener {
        void onSelected(Date date);
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener onTimeSelectedListener) {
        this.onTimeSelectedListener = onTimeSelectedListener;
    }
}
