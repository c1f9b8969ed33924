/*
 * Lets the user pick one of three reminder types, coded 1, 2 and 3 and tied to the every, interval
 * and custom rows. The chosen code is kept in the argument bundle. refreshView enables the
 * matching label and shows its icon, while disabling the other two labels and hiding their icons.
 * A tap stores the code and redraws at once, then posts to the main looper a task that passes the
 * code to the cached AddOrEditReminderFragment and goes back.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;

public class SelectReminderTypeFragment extends BaseFragment implements View.OnClickListener {
    public static final String REMINDER_TYPE_KEY = "reminderTypeKey";

    private ImageView backBtn;
    private TextView everyType;
    private ImageView everyTypeIcon;

    private TextView customType;
    private ImageView customTypeIcon;

    private TextView intervalType;
    private ImageView intervalTypeIcon;

    private LinearLayout everyTypeContainer;
    private LinearLayout customTypeContainer;
    private LinearLayout intervalTypeContainer;

    private TextView title;

    public SelectReminderTypeFragment() {
        // An empty bundle lets setData store a type before the fragment is attached.
        setArguments(new Bundle());
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_select_reminder;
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
        title.setText(R.string.ding_select_reminder_title);
        backBtn.setOnClickListener(this);
        everyTypeContainer.setOnClickListener(this);
        customTypeContainer.setOnClickListener(this);
        intervalTypeContainer.setOnClickListener(this);
    }

    @Override
    public void initViews(View contentView) {
        backBtn = (ImageView) contentView.findViewById(R.id.back);
        everyType = (TextView) contentView.findViewById(R.id.every_type);
        customType = (TextView) contentView.findViewById(R.id.custom_type);
        intervalType = (TextView) contentView.findViewById(R.id.interval_type);

        everyTypeContainer = (LinearLayout) contentView.findViewById(R.id.every_type_container);
        customTypeContainer = (LinearLayout) contentView.findViewById(R.id.custom_type_container);
        intervalTypeContainer = (LinearLayout) contentView.findViewById(R.id.interval_type_container);
        everyTypeIcon = (ImageView) contentView.findViewById(R.id.every_type_icon);
        customTypeIcon = (ImageView) contentView.findViewById(R.id.custom_type_icon);
        intervalTypeIcon = (ImageView) contentView.findViewById(R.id.interval_type_icon);

        title = (TextView) contentView.findViewById(R.id.title);

        // Draws the selection stored in the bundle, or type 1 when none has been stored.
        refreshView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.every_type_container) {
            // The every row is code 1. Custom is 3 and interval is 2, so the codes do not follow
            // the order of the rows.
            getArguments().putInt(REMINDER_TYPE_KEY, 1);
            refreshView();
            // Posting runs the hand-off and the back press after the current click handling
            // returns, rather than inside it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AddOrEditReminderFragment.getCachedInstance(getActivity()).setReminderType(1);
                    getActivity().onBackPressed();
                }
            });
        } else if (v.getId() == R.id.custom_type_container) {
            // The custom row stores code 3, which refreshView maps to the custom label and icon.
            getArguments().putInt(REMINDER_TYPE_KEY, 3);
            refreshView();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AddOrEditReminderFragment.getCachedInstance(getActivity()).setReminderType(3);
                    getActivity().onBackPressed();
                }
            });
        } else if (v.getId() == R.id.interval_type_container) {
            // The interval row stores code 2, which matches case 2 in refreshView.
            getArguments().putInt(REMINDER_TYPE_KEY, 2);
            refreshView();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AddOrEditReminderFragment.getCachedInstance(getActivity()).setReminderType(2);
                    getActivity().onBackPressed();
                }
            });
        }
    }

    public void refreshView() {
        if (getView() != null) {
            // A missing key reads as 1. A code other than 1, 2 or 3 matches no case and leaves the
            // views unchanged.
            switch (getArguments().getInt(REMINDER_TYPE_KEY, 1)) {
                case 1:
                    everyType.setEnabled(true);
                    everyTypeIcon.setVisibility(View.VISIBLE);
                    customType.setEnabled(false);
                    // INVISIBLE rather than GONE keeps each hidden icon's space, so the rows do
                    // not shift when the selection changes.
                    customTypeIcon.setVisibility(View.INVISIBLE);
                    intervalType.setEnabled(false);
                    intervalTypeIcon.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    everyType.setEnabled(false);
                    everyTypeIcon.setVisibility(View.INVISIBLE);
                    customType.setEnabled(false);
                    customTypeIcon.setVisibility(View.INVISIBLE);
                    intervalType.setEnabled(true);
                    intervalTypeIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    everyType.setEnabled(false);
                    everyTypeIcon.setVisibility(View.INVISIBLE);
                    customType.setEnabled(true);
                    customTypeIcon.setVisibility(View.VISIBLE);
                    intervalType.setEnabled(false);
                    intervalTypeIcon.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Stores the code and redraws if the view exists; otherwise initViews draws it later through
     * refreshView.
     */
    public void setData(int reminderType) {
        getArguments().putInt(REMINDER_TYPE_KEY, reminderType);
        refreshView();
    }
}
