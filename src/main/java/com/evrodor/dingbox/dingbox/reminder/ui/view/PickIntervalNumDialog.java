/*
 * Bottom-sheet dialog for choosing a repeat interval of 1 to 30 days. setData stores the current
 * loop time in the arguments Bundle, and initData, run again from onViewCreated, builds the wheel
 * and selects from it. Submit sends the picked value to the parent AddOrEditReminderFragment, so
 * the dialog must be shown as that fragment's child.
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
import com.evrodor.dingbox.dingbox.reminder.ui.AddOrEditReminderFragment;
import com.evrodor.dingbox.view.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.view.WheelView.WheelView;

import java.util.ArrayList;

public class PickIntervalNumDialog extends DialogFragment implements View.OnClickListener {

    private TextView btnCancel;
    private TextView btnSubmit;
    private WheelView wheelView;
    /**
     * Rebuilt on each initData run: labels run from "1天" at index 0 to "30天" at index 29, and
     * wheelDataValue holds the matching integers 1 to 30.
     */
    public ArrayList<String> wheelData;
    public ArrayList<Integer> wheelDataValue;

    public static final String LOOP_TIME_KEY = "loopTimeKey";

    /**
     * Empty arguments are attached up front so setData can write before the dialog is shown.
     */
    public PickIntervalNumDialog() {
        Bundle arguments = new Bundle();
        setArguments(arguments);
    }

    private void initData() {
        // Without a view the wheel has not been found yet, so nothing is built; onViewCreated
        // calls this again.
        if (getView() != null) {
            wheelData = new ArrayList<>();
            wheelDataValue = new ArrayList<>();
            for (int index = 1; index <= 30; index++) {
                wheelData.add(index + "天");
                wheelDataValue.add(index);
            }

            ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(wheelData);
            wheelView.setAdapter(adapter);

            // The stored loop time minus one, with 1 assumed when none was stored. Trace: loopTime
            // 3 gives pos 2, and since value 2 sits at index 1, the wheel shows "2天".
            int pos = getArguments().getInt(LOOP_TIME_KEY, 1) - 1;
            // pos below 1 covers a loopTime of 1 or less, and pos above 30 covers a loopTime above
            // 31; both select index 0.
            if (pos < 1 || pos > 30) { //超出范围时选中第一项
                pos = 0;
                wheelView.setCurrentItem(pos);
            } else {
                wheelView.setCurrentItem(wheelDataValue.indexOf(pos));
            }

            wheelView.setCyclic(false);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // Reads the integer value under the wheel, not its index, then adds one: "2天" (value
            // 2) passes 3 to setIntervalDay, matching the loopTime 3 trace in initData.
            int pos = wheelDataValue.get(wheelView.getCurrentItem());
            ((AddOrEditReminderFragment) getParentFragment()).setIntervalDay(pos + 1);
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater
                .from(getContext()).inflate(R.layout.ding_dialog_pick_interval_day, container,
                        false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes any selection listener from the wheel before the view goes away.
        wheelView.setOnItemSelectedListener(null);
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
            // Spans the full width, wraps its height and uses a transparent background, so the
            // layout draws the visible panel.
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
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        initData();
    }

    public void setData(int loopTime) {
        getArguments().putInt(LOOP_TIME_KEY, loopTime);
        initData();
    }
}
