/*
 * Bottom-sheet dialog with a wheel of dates from today onward. The constructor builds the display
 * labels and matching value strings once, as two parallel lists. setSelectedDate stores a value
 * string in the arguments and, once the view exists, moves the wheel to it. Submit reports the
 * value and label at the wheel position to the DateChangeListener; cancel just closes.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import com.evrodor.dingbox.view.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.view.WheelView.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PickDateDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton;
    private TextView submitButton;
    private WheelView wheelView;
    private Dates dates;

    public static String[] weekNames = new String[]{
            "周日", "周一", "周二", "周三", "周四", "周五", "周六"
    };

    DateChangeListener dateChangeListener;

    /**
     * The list is fixed here, so a dialog kept open past midnight still starts at the day it was
     * built.
     */
    public PickDateDialog() {
        Bundle bundle = new Bundle();
        setArguments(bundle);
        dates = buildDates();
    }

    /**
     * Matches the stored string exactly against valueList; a string in another form, or null,
     * gives indexOf -1.
     */
    private void updateSelection() {
        if (getView() != null) {
            wheelView.setCurrentItem(dates.valueList.indexOf(getArguments().getString("dateStr")));
            wheelView.setCyclic(false);
        }
    }

    /**
     * Builds as many entries as the current month has days, starting today and stepping one day at
     * a time across month and year ends. On the 20th of a 30-day month, for example, the list runs
     * well into the next month. Labels pad the day to two digits and values do not: the 5th of
     * month 3 gives a label starting "3月05日" and the value year-3-5.
     */
    public Dates buildDates() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int maxDayOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR);
        int dayNum = c.get(Calendar.DAY_OF_MONTH);
        ArrayList<String> datesString = new ArrayList<>();
        ArrayList<String> valuesList = new ArrayList<>();

        c.set(Calendar.DAY_OF_MONTH, dayNum);
        String week;
        for (int i = 0; i < maxDayOfMonth; i++) {
            if (i != 0) {
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
                // weekNames from Sunday.
                week = weekNames[c.get(Calendar.DAY_OF_WEEK) - 1];
            } else {
                week = "今天";
            }
            int day = c.get(Calendar.DAY_OF_MONTH);
            String dayStr = day < 10 ? "0" + day : day + "";
            int month = c.get(Calendar.MONTH) + 1;
            datesString.add(month + "月" + dayStr + "日 " + week);
            // The year is read for each entry, so values after a year change carry the new year.
            year = c.get(Calendar.YEAR);
            valuesList.add(year + "-" + month + "-" + day);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        Dates dates = new Dates();
        dates.setDisplayList(datesString);
        dates.setValueList(valuesList);
        return dates;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext())
                .inflate(R.layout.ding_pick_date_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        wheelView.setAdapter(new ArrayWheelAdapter<>(dates.displayList));

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        updateSelection();
    }

    public void setDateChangeListener(DateChangeListener dateChangeListener) {
        this.dateChangeListener = dateChangeListener;
    }

    /**
     * Can be called before show; the value waits in the arguments until onViewCreated applies it.
     */
    public void setSelectedDate(String date) {
        getArguments().putString("dateStr", date);
        updateSelection();
    }

    /**
     * Anchors the window to the bottom at full width with a transparent background, and a touch
     * outside cancels it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // Both lists are indexed by the same wheel position, so the reported value and label
            // always belong together.
            if (dateChangeListener != null) {
                dateChangeListener.onDateChanged(dates.valueList.get(wheelView.getCurrentItem()), dates.displayList.get(wheelView.getCurrentItem()));
            }
            dismiss();
        }
    }

    public interface DateChangeListener {
        void onDateChanged(String dateStr, String displayStr);
    }

    public class Dates {
        ArrayList<String> displayList;
        ArrayList<String> valueList;

        public void setDisplayList(ArrayList<String> displayList) {
            this.displayList = displayList;
        }

        public void setValueList(ArrayList<String> valueList) {
            this.valueList = valueList;
        }
    }
}
