/*
 * Bottom-sheet dialog for picking a reminder time of day with a TimePicker. setData records the
 * time slot index, starting time, add-or-edit mode and reminder id in the arguments, and initData
 * moves the picker once the view exists. Each wheel change runs checkTime, which asks
 * ReminderDBController whether the time is allowed and toggles a status entry and the submit
 * button. Submit hands the slot index and the chosen Date to the parent AddOrEditReminderFragment.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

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

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.dingbox.reminder.ui.AddOrEditReminderFragment;
import com.evrodor.dingbox.view.DingStatusLayout;

import java.util.Date;

public class PickTimeDialog extends DialogFragment implements View.OnClickListener {

    private TextView btnCancel;
    private TextView btnSubmit;
    private TimePicker wheelView;
    private DingStatusLayout timeStatusLayout;

    /**
     * Argument keys; the values are kept in the Bundle and read back whenever initData, checkTime
     * or onClick runs, rather than held in fields.
     */
    public static final String DATE_TIME = "date_time";

    public static final String TIME_INDEX_KEY = "timeIndexKey";
    public static final String IS_ADD_KEY = "isAddKey";
    public static final String REMINDER_ID_KEY = "reminderIdKey";


    public PickTimeDialog() {
        Bundle arguments = new Bundle();
        setArguments(arguments);
    }

    /**
     * Validates a candidate time for the current mode. The Date's milliseconds become whole
     * seconds, narrowed to int. In add mode, the default when no mode was stored, the one-argument
     * isTimeValid is used; in edit mode the stored reminder id is passed too. A rejected time adds
     * status 1 to timeStatusLayout and disables submit; an accepted one removes it and enables
     * submit.
     */
    private void checkTime(Date date) {
        if (getArguments().getBoolean(IS_ADD_KEY, true)) {
            //新增
            int reminderTimeValue = (int) (date.getTime() / 1000);
            if (!ReminderDBController.isTimeValid(reminderTimeValue)) {
                timeStatusLayout.add(1);
                btnSubmit.setEnabled(false);
            } else {
                timeStatusLayout.remove(1);
                btnSubmit.setEnabled(true);
            }
        } else {
            //修改
            int reminderTimeValue = (int) (date.getTime() / 1000);
            // REMINDER_ID_KEY is only written by setData in edit mode, so this branch relies on
            // setData having been called with isAddKey false.
            int reminderId = getArguments().getInt(REMINDER_ID_KEY);
            if (!ReminderDBController.isTimeValid(reminderTimeValue, reminderId)) {
                timeStatusLayout.add(1);
                btnSubmit.setEnabled(false);
            } else {
                timeStatusLayout.remove(1);
                btnSubmit.setEnabled(true);
            }
        }
    }

    private void initData() {
        // Skipped until the picker exists; onViewCreated runs it again after binding the views.
        if (getView() != null) {
            Date currentDate = (Date) getArguments().getSerializable(DATE_TIME);
            // With no stored time the picker keeps its own initial selection.
            if (currentDate != null) {
                wheelView.setCurrentTime(currentDate);
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();

        } else if (v.getId() == R.id.btnSubmit) {
            // Only the hour and minute come from the picker, in the form built by
            // TimePicker.getCurrentTime.
            Date date = wheelView.getCurrentTime();
            //把选择的时间设置给父Fragment
            int timeIndex = getArguments().getInt(TIME_INDEX_KEY);
            ((AddOrEditReminderFragment) getParentFragment()).setPickTime(timeIndex, date);
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater
                .from(getContext()).inflate(R.layout.ding_dialog_pick_time, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener that onViewCreated installed, so wheel changes after teardown no
        // longer reach checkTime.
        wheelView.setOnTimeSelectedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            //底部显示
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // Full-width, content-height window with a transparent background, anchored to the
            // bottom by the line above.
            dialog.getWindow()
                    .setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnSubmit = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (TimePicker) view.findViewById(R.id.wheel_view);
        timeStatusLayout = (DingStatusLayout) view.findViewById(R.id.time_status_layout);

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // Each selection the wheels report through this listener is checked with checkTime, which
        // updates the status layout and the submit button.
        wheelView.setOnTimeSelectedListener(new TimePicker.OnTimeSelectedListener() {
            @Override
            public void onSelected(Date date) {
                checkTime(date);
            }
        });

        initData();
    }


    /**
     * @param timeIndexKey 第几个时间点
     * @param dateTimeKey  提醒时间
     * @param isAddKey     新增或是修改
     * @param reminderId   提醒Id
     */
    public void setData(int timeIndexKey, Date dateTimeKey, boolean isAddKey, int reminderId) {
        // This is the same Bundle the constructor attached, so these values stay available to
        // initData and onClick; in add mode any earlier reminder id is left as it was.
        Bundle arguments = getArguments();
        arguments.putSerializable(TIME_INDEX_KEY, timeIndexKey);
        arguments.putSerializable(DATE_TIME, dateTimeKey);
        arguments.putBoolean(IS_ADD_KEY, isAddKey);

        if (!isAddKey) {
            arguments.putInt(REMINDER_ID_KEY, reminderId);
        }

        initData();
    }

}
