/*
 * Shows a weekly reminder editor with one row per weekday, Monday through Sunday. Each row has a
 * time label and an on/off switch, both backed by one ReminderNet.PlanTime entry. setTime takes
 * the caller's list, pads it out to seven entries if needed, and paints the rows through
 * refreshView. Clicking a switch edits isEnabled in place. Clicking an enabled time label hands
 * the entry to a TimeListener, whose result comes back through setTimeByIndex. getTimeWithDate
 * then moves every stored time to the next date that falls on its weekday.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CustomDayReminderView extends ReminderView implements View.OnClickListener {
    /**
     * Used only by refreshView to turn each stored timestamp into an "HH:mm" label in the default
     * time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private ViewGroup doseType;
    private CheckedTextView mondayText;
    private CheckedTextView tuesdayText;
    private CheckedTextView wednesdayText;
    private CheckedTextView thursdayText;
    private CheckedTextView fridayText;
    private CheckedTextView saturdayText;
    private CheckedTextView sundayText;
    private Listener listener;

    /**
     * Per-day toggles. onClick finds a switch's time label through the shared row parent: the
     * label is child 1 and the switch is child 2.
     */
    private CheckedTextView mondaySwitch;
    private CheckedTextView tuesdaySwitch;
    private CheckedTextView wednesdaySwitch;
    private CheckedTextView thursdaySwitch;
    private CheckedTextView fridaySwitch;
    private CheckedTextView saturdaySwitch;
    private CheckedTextView sundaySwitch;
    private TimeListener timeListener;
    /**
     * Holds the same list object that setTime was given, so edits here reach the caller. Index 0
     * is Monday and index 6 is Sunday; isEnabled 1 means that day is on.
     */
    private List<ReminderNet.PlanTime> planTimes;

    public void setTimeClickListener(TimeListener timeListener) {
        this.timeListener = timeListener;
    }

    public CustomDayReminderView(Context context) {
        super(context);
        init();
    }

    public CustomDayReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public CustomDayReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Needs at least seven entries, which setTime guarantees. Each label and its switch get the
     * same checked state, so a row always looks consistently on or off.
     */
    private void refreshView() {
        for (int i = 0; i < 7; i++) {
            ReminderNet.PlanTime planTime = planTimes.get(i);
            // planTime holds epoch seconds, so it is widened to long before multiplying to
            // milliseconds.
            Date d = new Date(planTime.planTime * 1000L);
            boolean isChecked = planTime.isEnabled == 1;
            String time = dateFormat.format(d);
            switch (i) {
                case 0:
                    mondayText.setText(time);
                    mondayText.setChecked(isChecked);
                    mondaySwitch.setChecked(isChecked);
                    break;
                case 1:
                    tuesdayText.setText(time);
                    tuesdayText.setChecked(isChecked);
                    tuesdaySwitch.setChecked(isChecked);
                    break;
                case 2:
                    wednesdayText.setText(time);
                    wednesdayText.setChecked(isChecked);
                    wednesdaySwitch.setChecked(isChecked);
                    break;
                case 3:
                    thursdayText.setText(time);
                    thursdayText.setChecked(isChecked);
                    thursdaySwitch.setChecked(isChecked);
                    break;
                case 4:
                    fridayText.setText(time);
                    fridayText.setChecked(isChecked);
                    fridaySwitch.setChecked(isChecked);
                    break;
                case 5:
                    saturdayText.setText(time);
                    saturdayText.setChecked(isChecked);
                    saturdaySwitch.setChecked(isChecked);
                    break;
                case 6:
                    sundayText.setText(time);
                    sundayText.setChecked(isChecked);
                    sundaySwitch.setChecked(isChecked);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public List<ReminderNet.PlanTime> getTimeWithDate() {
        for (int i = 0; i < 7; i++) {
            getTimeWithDate(i+1, planTimes.get(i));
        }
        return planTimes;
    }

    /**
     * Keeps the time of day of planTime and replaces its date with the next date on the given
     * weekday (1 = Monday, 7 = Sunday), counted from now. The result is stored back as epoch
     * seconds.
     */
    public void getTimeWithDate(int week, ReminderNet.PlanTime planTime) {
        Date date = new Date(planTime.planTime * 1000L);

        SimpleDateFormat tmpTime = new SimpleDateFormat("HH:mm");
        SimpleDateFormat tmpDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat tmpAll = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int dw = calendar.get(Calendar.DAY_OF_WEEK);//一周的第几天
        // Calendar numbers Sunday 1 through Saturday 7. Subtracting one gives Monday 1 through
        // Saturday 6 and Sunday 0, and the next check turns Sunday into 7.
        dw = dw - 1;//换算成周一为1，周日为7
        if (dw == 0) {
            dw = 7;
        }

        // Example: today is Wednesday (dw 3). Monday (week 1) adds 7 + 1 - 3 = 5 days, giving next
        // Monday. Friday (week 5) takes the last branch and adds 2 days.
        if (week < dw) {
            calendar.add(Calendar.DAY_OF_MONTH, 7 + week - dw);//顺延到下周对应的日子
        } else if (week == dw) {
            // Zero-padded 24-hour "HH:mm" strings sort the same way as times, so compareTo orders
            // them correctly. A time equal to now stays today.
            String time = tmpTime.format(date);
            String nowTime = tmpTime.format(calendar.getTime());
            if (time.compareTo(nowTime) < 0) {
                calendar.add(Calendar.DAY_OF_MONTH, 7);//今天的时间已过，则顺延一周
            }
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, week - dw);//本周之后的日子
        }
        // Joins the target date with the stored time of day. Seconds and milliseconds are dropped
        // in this step.
        String time = tmpDate.format(calendar.getTime());
        time = time + " " + tmpTime.format(date);

        Date dt = null;
        try {
            // If parsing fails, the stack trace is printed and planTime keeps its old value.
            dt = tmpAll.parse(time);
            planTime.planTime = (int) (dt.getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void init() {
        // Inflated without attaching so the row views can be looked up first; addView at the end
        // attaches the result.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_view_custom_day_reminder, this, false);
        doseType = (ViewGroup) view.findViewById(R.id.dose_type);
        mondayText = (CheckedTextView) view.findViewById(R.id.reminder_monday_text);
        tuesdayText = (CheckedTextView) view.findViewById(R.id.reminder_tuesday_text);
        wednesdayText = (CheckedTextView) view.findViewById(R.id.reminder_wednesday_text);
        thursdayText = (CheckedTextView) view.findViewById(R.id.reminder_thursday_text);
        fridayText = (CheckedTextView) view.findViewById(R.id.reminder_friday_text);
        saturdayText = (CheckedTextView) view.findViewById(R.id.reminder_saturday_text);
        sundayText = (CheckedTextView) view.findViewById(R.id.reminder_sunday_text);

        mondaySwitch = (CheckedTextView) view.findViewById(R.id.reminder_monday_switch);
        tuesdaySwitch = (CheckedTextView) view.findViewById(R.id.reminder_tuesday_switch);
        wednesdaySwitch = (CheckedTextView) view.findViewById(R.id.reminder_wednesday_switch);
        thursdaySwitch = (CheckedTextView) view.findViewById(R.id.reminder_thursday_switch);
        fridaySwitch = (CheckedTextView) view.findViewById(R.id.reminder_friday_switch);
        saturdaySwitch = (CheckedTextView) view.findViewById(R.id.reminder_saturday_switch);
        sundaySwitch = (CheckedTextView) view.findViewById(R.id.reminder_sunday_switch);

        mondayText.setOnClickListener(this);
        tuesdayText.setOnClickListener(this);
        wednesdayText.setOnClickListener(this);
        thursdayText.setOnClickListener(this);
        fridayText.setOnClickListener(this);
        saturdayText.setOnClickListener(this);
        sundayText.setOnClickListener(this);

        mondaySwitch.setOnClickListener(this);
        tuesdaySwitch.setOnClickListener(this);
        wednesdaySwitch.setOnClickListener(this);
        thursdaySwitch.setOnClickListener(this);
        fridaySwitch.setOnClickListener(this);
        saturdaySwitch.setOnClickListener(this);
        sundaySwitch.setOnClickListener(this);

        // Tapping the dose-type area only forwards to the Listener set through
        // setDoseTypeListener, if one is set.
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
        return true;
    }

    @Override
    public boolean isEveryType() {
        return false;
    }

    @Override
    public boolean isIntervalType() {
        return false;
    }

    /**
     * True when exactly one day is enabled across the whole list.
     */
    public boolean isLastClose() {
        int count = 0;
        for (ReminderNet.PlanTime planTime : planTimes) {
            if (planTime.isEnabled == 1) {
                count++;
            }
        }
        return count == 1;
    }

    @Override
    public void onClick(View view) {
        // Until a TimeListener is set, every click is ignored, switch clicks included.
        if (timeListener != null) {
            if (view.getId() == R.id.reminder_monday_text) {
                ViewGroup parent = (ViewGroup) view.getParent();
                // A time label opens the picker only while its row's switch is on.
                boolean canClick = ((CheckedTextView)parent.getChildAt(2)).isChecked();
                if (canClick) {
                    timeListener.onTimeClick(1, planTimes.get(0));
                }
            } else if (view.getId() == R.id.reminder_tuesday_text) {
                ViewGroup parent = (ViewGroup) view.getParent();
                boolean canClick = ((CheckedTextView)parent.getChildAt(2)).isChecked();
                if (canClick) {
                    timeListener.onTimeClick(2, planTimes.get(1));
                }
            } else if (view.getId() == R.id.reminder_wednesday_text) {
                ViewGroup parent = (ViewGroup) view.getParent();
                boolean canClick = ((CheckedTextView)parent.getChildAt(2)).isChecked();
                if (canClick) {
                    timeListener.onTimeClick(3, planTimes.get(2));
                }
            } else if (view.getId() == R.id.reminder_thursday_text) {
                ViewGroup parent = (ViewGroup) view.getParent();
                boolean canClick = ((CheckedTextView)parent.getChildAt(2)).isChecked();
                if (canClick) {
                    timeListener.onTimeClick(4, planTimes.get(3));
                }
            } else if (view.getId() == R.id.reminder_friday_text) {
                ViewGroup parent = (ViewGroup) view.getParent();
                boolean canClick = ((CheckedTextView)parent.getChildAt(2)).isChecked();
                if (canClick) {
                    timeListener.onTimeClick(5, planTimes.get(4));
                }
            } else if (view.getId() == R.id.reminder_saturday_text) {
                ViewGroup parent = (ViewGroup) view.getParent();
                boolean canClick = ((CheckedTextView)parent.getChildAt(2)).isChecked();
                if (canClick) {
                    timeListener.onTimeClick(6, planTimes.get(5));
                }
            } else if (view.getId() == R.id.reminder_sunday_text) {
                ViewGroup parent = (ViewGroup) view.getParent();
                boolean canClick = ((CheckedTextView)parent.getChildAt(2)).isChecked();
                if (canClick) {
                    timeListener.onTimeClick(7, planTimes.get(6));
                }
            } else {
                // Any other clicked view is treated as a day switch and cast without a check.
                CheckedTextView switchText = (CheckedTextView) view;
                ViewGroup parent = (ViewGroup) view.getParent();
                CheckedTextView timeText = (CheckedTextView) parent.getChildAt(1);
                // Keeps at least one day enabled. Example: if only Friday is on, tapping Friday's
                // switch does nothing, but tapping Monday's turns Monday on.
                if (timeText.isChecked() && isLastClose()) {
                    return;
                }
                switchText.toggle();
                // The label mirrors the switch so refreshView and click handling agree on the row
                // state.
                timeText.setChecked(switchText.isChecked());
                if (view.getId() == R.id.reminder_monday_switch) {
                    planTimes.get(0).isEnabled = switchText.isChecked() ? 1 : 0;
                } else if (view.getId() == R.id.reminder_tuesday_switch) {
                    planTimes.get(1).isEnabled = switchText.isChecked() ? 1 : 0;
                } else if (view.getId() == R.id.reminder_wednesday_switch) {
                    planTimes.get(2).isEnabled = switchText.isChecked() ? 1 : 0;
                } else if (view.getId() == R.id.reminder_thursday_switch) {
                    planTimes.get(3).isEnabled = switchText.isChecked() ? 1 : 0;
                } else if (view.getId() == R.id.reminder_friday_switch) {
                    planTimes.get(4).isEnabled = switchText.isChecked() ? 1 : 0;
                } else if (view.getId() == R.id.reminder_saturday_switch) {
                    planTimes.get(5).isEnabled = switchText.isChecked() ? 1 : 0;
                } else if (view.getId() == R.id.reminder_sunday_switch) {
                    planTimes.get(6).isEnabled = switchText.isChecked() ? 1 : 0;
                }
                // onTimeChangeListener comes from ReminderView and is told after isEnabled has
                // been written.
                if (onTimeChangeListener != null) {
                    onTimeChangeListener.onTimesChange();
                }
            }
        }
    }

    @Override
    public void setDoseTypeListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setTime(List<ReminderNet.PlanTime> planTimes, boolean dateNeedReset) {
        // The list is kept by reference. The reset below empties and refills the caller's own
        // list.
        this.planTimes = planTimes;

        //数量不是7个时，重置为默认的每周7个提醒
        if (planTimes.size() != 7) {
            planTimes.clear();
            planTimes.add(ReminderNet.PlanTime.createDefault(7));
            //create 6 times
            for(int i= 0;i<6;i++){
                ReminderNet.PlanTime planTime = new ReminderNet.PlanTime();
                planTime.isEnabled = 1;
                planTime.loopTime = 7;
                planTime.planTime = planTimes.get(0).planTime;
                planTimes.add(planTime);
            }

        }
        refreshView();
    }

    /**
     * week runs from 1 (Monday) to 7 (Sunday) and maps to index week - 1. The date is stored as
     * given; getTimeWithDate later moves it onto the correct weekday.
     */
    public void setTimeByIndex(int week, Date date) {
        if (onTimeChangeListener != null) {
            onTimeChangeListener.onTimesChange();
        }
        planTimes.get(week - 1).planTime = (int) (date.getTime() / 1000);
        refreshView();
    }

    /**
     * index uses the same 1 to 7 numbering as setTimeByIndex, so a caller can pass it straight
     * back with the chosen time.
     */
    public interface TimeListener {
        void onTimeClick(int index, ReminderNet.PlanTime time);
    }
}
