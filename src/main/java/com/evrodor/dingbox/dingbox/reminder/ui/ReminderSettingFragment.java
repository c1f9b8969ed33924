/*
 * Shows three on/off switches for a reminder: phone alert, box alert and phone vibration. Every
 * change is pushed to the cached AddOrEditReminderFragment. setData stores a ReminderNet.Info in
 * the argument bundle, and refreshView reads it back into the field and the switches once the view
 * exists. Each tap toggles one switch, writes 1 or 0 into the matching Info field and passes the
 * whole Info back.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

public class ReminderSettingFragment extends BaseFragment implements View.OnClickListener {
    public static final String INFO_KEY = "info_key";

    private ImageView backBtn;
    private TextView titleTv;

    private CheckedTextView phoneReminderSwitch;
    private CheckedTextView boxReminderSwitch;
    private CheckedTextView phoneVibrateSwitch;

    /**
     * Filled only by refreshView. onClick writes into it, so it must be loaded before a switch is
     * tapped.
     */
    ReminderNet.Info info;

    public ReminderSettingFragment() {
        // Gives setData a bundle to write into, even before the view exists.
        setArguments(new Bundle());
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_reminder_setting;
    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showBTOpen() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showDeviceNoConnect() {

    }

    @Override
    public void initData() {
        backBtn.setOnClickListener(this);

        phoneReminderSwitch.setOnClickListener(this);
        boxReminderSwitch.setOnClickListener(this);
        phoneVibrateSwitch.setOnClickListener(this);

        titleTv.setText(R.string.ding_reminder_set_title);

        // Applies any Info that setData stored before the view was built.
        refreshView();
    }

    @Override
    public void initViews(View contentView) {
        backBtn = (ImageView) contentView.findViewById(R.id.back);
        titleTv = (TextView) contentView.findViewById(R.id.title);
        phoneReminderSwitch = (CheckedTextView) contentView.findViewById(R.id.phone_reminder_switch);
        boxReminderSwitch = (CheckedTextView) contentView.findViewById(R.id.box_reminder_switch);
        phoneVibrateSwitch = (CheckedTextView) contentView.findViewById(R.id.phone_vibrate_switch);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            getActivity().onBackPressed();
        } else {
            if (v.getId() == R.id.phone_reminder_switch) {
                phoneReminderSwitch.toggle();
                // A checked switch is stored as 1 and an unchecked one as 0.
                info.mobileAlerts = phoneReminderSwitch.isChecked() ? 1 : 0;
            } else if (v.getId() == R.id.box_reminder_switch) {
                boxReminderSwitch.toggle();
                info.mboxAlerts = boxReminderSwitch.isChecked() ? 1 : 0;
            } else if (v.getId() == R.id.phone_vibrate_switch) {
                phoneVibrateSwitch.toggle();
                info.vibration = phoneVibrateSwitch.isChecked() ? 1 : 0;
            }

            // Runs after any non-back click and passes the Info holding the new value to the
            // editing fragment.
            AddOrEditReminderFragment.getCachedInstance(getActivity()).setSetInfo(info);
        }
    }

    public void refreshView() {
        if (getView() != null) {
            info = (ReminderNet.Info) getArguments().getSerializable(INFO_KEY);
            // With no Info stored, the switches keep the states set by the layout.
            if (info != null) {
                // Only the value 1 shows as checked; 0 or any other number shows as unchecked.
                phoneReminderSwitch.setChecked(info.mobileAlerts == 1);
                boxReminderSwitch.setChecked(info.mboxAlerts == 1);
                phoneVibrateSwitch.setChecked(info.vibration == 1);
            }
        }
    }

    public void setData(ReminderNet.Info info) {
        // Stored in the bundle first, so refreshView can still find it when the view is created
        // later.
        getArguments().putSerializable(INFO_KEY, info);
        refreshView();
    }
}
