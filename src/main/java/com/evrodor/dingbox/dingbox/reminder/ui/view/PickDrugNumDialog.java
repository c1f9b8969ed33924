/*
 * Bottom-sheet dialog for choosing a dose per intake from a fixed wheel of 0.25 to 9. A caller may
 * pass the current dose through setData before or after the view exists; the value sits in the
 * arguments Bundle, and initData applies it once onViewCreated has set up the wheel. Submitting
 * hands a trimmed number string to the parent MedicineDetailsFragment, and the custom entry row
 * swaps in CustomDrugNumFragment through ReminderActivity, so the dialog must be shown as a child
 * of that fragment inside that activity.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.reminder.ui.CustomDrugNumFragment;
import com.evrodor.dingbox.dingbox.reminder.ui.MedicineDetailsFragment;
import com.evrodor.dingbox.dingbox.reminder.ui.ReminderActivity;
import com.evrodor.dingbox.view.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.view.WheelView.WheelView;

import java.util.ArrayList;
import java.util.Arrays;

public class PickDrugNumDialog extends DialogFragment implements View.OnClickListener {

    public static final String DRUG_NUM_KEY = "drug_num_key";

    private TextView btnCancel;
    private TextView btnSubmit;
    private WheelView wheelView;
    private LinearLayout medNumCustomLayout;

    /**
     * Labels shown on the wheel; each position matches the same index in wheelDataValue, so the
     * two lists must keep the same length and order.
     */
    public ArrayList<String> wheelData =
            new ArrayList<>(
                    Arrays.asList("0.25", "0.5", "1", "2", "3", "4", "5", "6", "7", "8", "9"));

    public ArrayList<Float> wheelDataValue =
            new ArrayList<>(
                    Arrays.asList(0.25f, 0.5f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f));


    /**
     * An empty Bundle is attached at construction so setData can write into getArguments() without
     * a null check.
     */
    public PickDrugNumDialog() {
        Bundle arguments = new Bundle();
        setArguments(arguments);
    }

    private void initData() {
        // Before the view is created there is no wheel to move, so the call does nothing and
        // onViewCreated repeats it later.
        if (getView() != null) {
            String drugNum = getArguments().getString(DRUG_NUM_KEY, "1");
            // A dose containing a slash selects the first item rather than being parsed as a
            // number.
            if (drugNum.contains("/")) {
                wheelView.setCurrentItem(0);
            } else {
                // Matches by Float equality, e.g. "1" finds 1f at index 2; a value not on the
                // wheel, such as "10", gives -1 and falls back to index 0.
                int index = wheelDataValue.indexOf(Float.valueOf(drugNum));
                wheelView.setCurrentItem(index >= 0 ? index : 0);
            }

            wheelView.setCyclic(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();

        } else if (v.getId() == R.id.btnSubmit) {
            // Concatenating a Float gives text like "2.0" or "0.25"; dropping ".0" turns "2.0"
            // into "2", while "0.25" and "0.5" stay as they are.
            String drugNum = wheelDataValue.get(wheelView.getCurrentItem()) + "";
            drugNum = drugNum.replace(".0","");
            ((MedicineDetailsFragment) getParentFragment()).setDrugNum(drugNum);
            dismiss();
        }

        // A separate if rather than else-if, checked after the two buttons; only the custom row's
        // id reaches it.
        if (v.getId() == R.id.med_num_custom_layout) {
            dismiss();
            ((ReminderActivity) getParentFragment().getActivity())
                    .replaceFragment(new CustomDrugNumFragment());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is shown, which is why
        // it happens here at view creation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater
                .from(getContext()).inflate(R.layout.ding_dialog_pick_drug_num, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the wheel's selection listener before the view is torn down.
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
            // Full screen width with height wrapping the content, and a fully transparent window
            // background so only the layout's own drawing shows.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnSubmit = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        medNumCustomLayout = (LinearLayout)view.findViewById(R.id.med_num_custom_layout);

        // The adapter is set before initData so setCurrentItem has items to index into.
        wheelView.setAdapter(new ArrayWheelAdapter<>(wheelData));

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        medNumCustomLayout.setOnClickListener(this);

        initData();
    }

    public void setData(String drugNum) {
        getArguments().putString(DRUG_NUM_KEY, drugNum);
        initData();
    }


}
