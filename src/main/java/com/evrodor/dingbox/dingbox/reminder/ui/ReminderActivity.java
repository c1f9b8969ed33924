/*
 * Hosts the reminder screens in a single fragment container. The launch helpers put an add flag
 * into the intent, plus a reminder id for edits. initData reads them to set up an
 * AddOrEditReminderFragment in add or edit mode and places it as the first fragment.
 * replaceFragment lets the hosted screens swap fragments in that same container.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;

public class ReminderActivity extends BaseActivity implements View.OnClickListener {
    public static final String REMINDER_ID_KEY = "reminderIdKey";
    public static final String IS_ADD_KEY = "isAddKey";

    public static void launchForAdd(Context context) {
        Intent intent = new Intent(context, ReminderActivity.class);
        intent.putExtra(IS_ADD_KEY, true);
        context.startActivity(intent);
    }

    public static void launchForEdit(Context context, int reminderId) {
        Intent intent = new Intent(context, ReminderActivity.class);
        intent.putExtra(REMINDER_ID_KEY, reminderId);
        intent.putExtra(IS_ADD_KEY, false);
        context.startActivity(intent);
    }

    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_reminder;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
        AddOrEditReminderFragment addOrEditReminderFragment = new AddOrEditReminderFragment();
        // The flag defaults to true, so an intent without it opens in add mode.
        if (getIntent().getBooleanExtra(IS_ADD_KEY, true)) {
            addOrEditReminderFragment.addReminder();
        } else {
            // An edit intent without an id passes -1.
            addOrEditReminderFragment.editReminder(getIntent().getIntExtra(REMINDER_ID_KEY, -1));
        }
        placeFirstFragment(R.id.fragment_container, addOrEditReminderFragment);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Always targets fragment_container, so hosted fragments can switch screens without knowing
     * the container id.
     */
    public void replaceFragment(Fragment fragment) {
        replaceFragment(R.id.fragment_container, fragment);
    }
}
