/*
 * Shows a bottom-anchored dialog with three linked wheels for year, month and day, limited to a
 * start–end date range and first positioned on a chosen date. The caller fills a BirthDayStruct,
 * hands it over through setData before or after showing, and sets a listener. onViewCreated binds
 * the views, and initData then builds the three string lists from the struct. Changing the year
 * rebuilds the month and day lists, and changing the month rebuilds the day list, so the lists
 * kept in fields track what the wheels show. Submit reads the three wheel positions back through
 * those lists and passes the strings to the listener.
 */
package com.evrodor.dingbox.view.WheelView;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class BirthDayPickDialog extends DialogFragment implements View.OnClickListener {

    public static final String DATA_LIST = "dataList";
    private WheelView yearWheelView;
    private WheelView monthWheelView;
    private WheelView dayWheelView;
    private BirthDayStruct sourceData;
    /**
     * Backing lists of the three wheels. The selection listeners replace them, and onClick indexes
     * into them with the wheel positions, so each must stay the list its wheel's adapter was built
     * from.
     */
    private ArrayList<String> yearList;
    private ArrayList<String> monthList;
    private ArrayList<String> dayList;

    private TextView btnCancel;
    private TextView btnSubmit;
    private CustomDataListener customDataListener; //自定义接口

    /**
     * Starts with an empty arguments Bundle so setData can store the struct before the dialog is
     * shown; the fragment manager keeps arguments, and they are read again when the view is
     * recreated.
     */
    public BirthDayPickDialog() {
        setArguments(new Bundle());
    }

    private void initData() {
        if (getView() != null) {
            // Requires setData to have been called first: with no struct under DATA_LIST,
            // getSerializable yields null and the next line throws.
            sourceData = (BirthDayStruct) getArguments().getSerializable(DATA_LIST);
            yearList = sourceData.getYearData();
            yearWheelView.setAdapter(new ArrayWheelAdapter(sourceData.getYearData()));
            // Positions are found by string match, so getSelectYear and the lists must use the
            // same formatting; a select date outside the range makes indexOf return -1.
            yearWheelView.setCurrentItem(yearList.indexOf(sourceData.getSelectYear()));
            monthList = sourceData.getMonthData(sourceData.getSelect().get(Calendar.YEAR));
            monthWheelView.setAdapter(new ArrayWheelAdapter(monthList));
            monthWheelView.setCurrentItem(monthList.indexOf(sourceData.getSelectMonth()));
            // Calendar.MONTH is zero-based while getDayData takes 1 to 12, hence the +1.
            dayList = sourceData.getDayData(sourceData.getSelect().get(Calendar.YEAR), sourceData.getSelect().get(Calendar.MONTH) + 1);
            dayWheelView.setAdapter(new ArrayWheelAdapter(dayList));
            dayWheelView.setCurrentItem(dayList.indexOf(sourceData.getSelectDay()));

            yearWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    monthList = sourceData.getMonthData(Integer.valueOf(yearList.get(index)));
                    // Selection carries over by position, clamped to the new list. With month
                    // index 11 ("12") and a new year whose months are "01".."06", monIndex becomes
                    // 5 ("06").
                    int monIndex= Math.min(monthWheelView.getCurrentItem(),monthList.size()-1);
                    monthWheelView.setAdapter(new ArrayWheelAdapter(monthList));
                    monthWheelView.setCurrentItem(monIndex);
                    dayList = sourceData.getDayData(Integer.valueOf(yearList.get(index)), Integer.valueOf(monthList.get(monIndex)));
                    int dayIndex= Math.min(dayWheelView.getCurrentItem(),dayList.size()-1);
                    dayWheelView.setAdapter(new ArrayWheelAdapter(dayList));
                    dayWheelView.setCurrentItem(dayIndex);
                }
            });
            monthWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // The year comes from the year wheel's position, which lines up with yearList
                    // because only initData reassigns that list.
                    dayList = sourceData.getDayData(Integer.valueOf(yearList.get(yearWheelView.getCurrentItem())), Integer.valueOf(monthList.get(index)));
                    int dayIndex= Math.min(dayWheelView.getCurrentItem(),dayList.size()-1);
                    dayWheelView.setAdapter(new ArrayWheelAdapter(dayList));
                    dayWheelView.setCurrentItem(dayIndex);
                }
            });

            //禁止循环
            yearWheelView.setCyclic(false);
            monthWheelView.setCyclic(false);
            dayWheelView.setCyclic(false);
        }
    }

    /**
     * 补齐当前日期前面0的用
     */
    public String filledString(String str){
        // Pads a single-character string to two characters, so "7" becomes "07"; "12" is returned
        // as given.
        return str.length()==1 ? "0"+str : str;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancel) {
            dismiss();
        } else if (view.getId() == R.id.btnSubmit) {
            //数据返回
            if (customDataListener != null) {
                int yearIndex = yearWheelView.getCurrentItem();
                int monthIndex = monthWheelView.getCurrentItem();
                int dayIndex = dayWheelView.getCurrentItem();
                // The year string goes out as listed, while month and day pass through
                // filledString, giving strings such as "2015", "03", "09".
                customDataListener.stringSelect(yearList.get(yearIndex), filledString(monthList.get(monthIndex)),filledString(dayList.get(dayIndex)));
            }
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before the DialogFragment installs the returned view as the dialog's content,
        // since window features cannot be requested once content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_birthday_pick, container, false);
    }

    @Override
    public void onDestroy() {
        // Detaches the selection listeners added in initData.
        yearWheelView.setOnItemSelectedListener(null);
        monthWheelView.setOnItemSelectedListener(null);
        dayWheelView.setOnItemSelectedListener(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window settings go here because the dialog and its window exist by onStart: full width,
        // content height, pinned to the bottom, with a transparent background so only the inflated
        // layout's own background shows.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnSubmit = (TextView) view.findViewById(R.id.btnSubmit);
        yearWheelView = (WheelView) view.findViewById(R.id.wheel_view_year);
        monthWheelView = (WheelView) view.findViewById(R.id.wheel_view_month);
        dayWheelView = (WheelView) view.findViewById(R.id.wheel_view_day);
        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        initData();
    }

    /**
     * 对外的选择回调接口
     */
    public interface CustomDataListener {
        /**
         * 对外接口
         *
         * @param year
         * @param month
         * @param day
         */
        public void stringSelect(String year, String month, String day);
    }

    public void setCustomDataListener(CustomDataListener customDataListener) {
        this.customDataListener = customDataListener;
    }

    /**
     * 设置数据并刷新
     *
     * @param sourceData
     */
    public void setData(BirthDayStruct sourceData) {
        // The struct is stored in the arguments rather than a field so it outlives view
        // recreation. If the view already exists, initData rebuilds the adapters, positions and
        // listeners at once.
        getArguments().putSerializable(DATA_LIST, sourceData);
        if (getView() != null) {
            initData();
        }
    }

    /**
     * Holds the date range and the preselected date. start, end and select must all be set before
     * use, and only the year, month and day of each Calendar are read.
     */
    public static class BirthDayStruct implements Serializable {
        public Calendar start;
        public Calendar end;
        public Calendar select;

        public Calendar getEnd() {
            return end;
        }

        public void setEnd(Calendar end) {
            this.end = end;
        }

        public Calendar getSelect() {
            return select;
        }

        public void setSelect(Calendar select) {
            this.select = select;
        }

        public Calendar getStart() {
            return start;
        }

        public void setStart(Calendar start) {
            this.start = start;
        }

        public String getSelectYear() {
            return select.get(Calendar.YEAR) + "";
        }

        public String getSelectMonth() {
            // Gives the 1-based month padded to two digits, so Calendar.MARCH yields "03",
            // matching the entries getMonthData builds.
            int month = select.get(Calendar.MONTH) + 1;
            return month < 10 ? "0" + month : month + "";
        }

        public String getSelectDay() {
            int day = select.get(Calendar.DAY_OF_MONTH);
            return day < 10 ? "0" + day : day + "";
        }

        public ArrayList<String> getYearData() {
            // Only years are compared here. A start in 2010 and an end in 2020 yield the eleven
            // entries "2010" through "2020".
            if (start.get(Calendar.YEAR) > end.get(Calendar.YEAR))
                throw new RuntimeException("start after end exception");

            ArrayList<String> years = new ArrayList<>();
            for (int i = start.get(Calendar.YEAR); i <= end.get(Calendar.YEAR); i++) {
                years.add(i + "");
            }

            return years;
        }

        public ArrayList<String> getMonthData(int year) {
            int monthStart = 1;
            int monthEnd = 12;
            ArrayList<String> months = new ArrayList<>();

            // Only the boundary years are trimmed. With start 2010-03 and end 2020-06, 2010 gives
            // "03".."12", 2020 gives "01".."06", and every other year gives all twelve.
            if (year == start.get(Calendar.YEAR)) {
                monthStart = start.get(Calendar.MONTH) + 1;
            }
            if (year == end.get(Calendar.YEAR)) {
                monthEnd = end.get(Calendar.MONTH) + 1;
            }
            for (int i = monthStart; i <= monthEnd; i++) {
                months.add(i < 10 ? "0" + i : i + "");
            }
            return months;
        }

        public ArrayList<String> getDayData(int year, int month) {
            int dayStart = 1;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month - 1);
            // 避免当前日期超出目标月份天数时月份溢出
            c.set(Calendar.DAY_OF_MONTH, 1);
            // Length of the target month, such as 29 for February 2024 and 28 for February 2023,
            // before the range trimming below.
            int dayEnd = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Trimmed only in the exact start or end month: with start 2010-03-15, the list for
            // (2010, 3) runs "15".."31".
            if (year == start.get(Calendar.YEAR) && month == (start.get(Calendar.MONTH) + 1)) {
                dayStart = start.get(Calendar.DAY_OF_MONTH);
            }
            if (year == end.get(Calendar.YEAR) && month == (end.get(Calendar.MONTH) + 1)) {
                dayEnd = end.get(Calendar.DAY_OF_MONTH);
            }
            ArrayList<String> days = new ArrayList<>();
            for (int i = dayStart; i <= dayEnd; i++) {
                if(i<10){
                    days.add("0"+i);
                }else {
                    days.add(""+i);
                }

            }
            return days;
        }
    }


}
