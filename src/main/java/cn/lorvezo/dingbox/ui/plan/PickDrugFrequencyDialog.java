/*
 * Bottom-sheet picker for how often a medicine is taken, with two toggles for empty stomach and
 * bedtime. The wheel shows six labels. For each position, three parallel lists give the value
 * stored in loopTime, the value stored in frequency, and their difference; loadPlan uses that
 * difference to find a saved plan's position. Submit turns the toggles into a usage type, writes
 * loopTime and frequency, and hands the plan back to the parent DrugAddFragment through setPlan.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.baseWidget.WheelView.ArrayWheelAdapter;
import cn.lorvezo.dingbox.common.baseWidget.WheelView.WheelView;
import cn.lorvezo.dingbox.data.bean.MedPlan;

import java.util.ArrayList;
import java.util.Arrays;

public class PickDrugFrequencyDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton;
    private TextView submitButton;
    private WheelView wheelView;
    private LinearLayout emptyStomachLayout;
    private LinearLayout bedtimeLayout;
    private ImageView emptyStomachCheck;
    private ImageView bedtimeCheck;
    public ArrayList<String> frequencyLabels = new ArrayList<>(Arrays.asList(new String[]{"一日1次", "一日2次", "一日3次", "一日4次", "两日1次", "三日1次"}));
    /**
     * Position i writes dailyTimes.get(i) into loopTime and intervals.get(i) into frequency;
     * position 1, for example, gives loopTime 1 and frequency 2.
     */
    public ArrayList<Integer> dailyTimes = new ArrayList<>(Arrays.asList(new Integer[]{1, 1, 1, 1, 2, 3}));
    public ArrayList<Integer> intervals = new ArrayList<>(Arrays.asList(new Integer[]{1, 2, 3, 4, 1, 1}));
    /**
     * Each entry is dailyTimes minus intervals at the same position, such as 1 - 2 = -1 at
     * position 1 and 2 - 1 = 1 at position 4. All six differ, so one difference names exactly one
     * position.
     */
    public ArrayList<Integer> offsets = new ArrayList<>(Arrays.asList(new Integer[]{0, -1, -2, -3, 1, 2}));

    private MedPlan plan;

    public PickDrugFrequencyDialog() {
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    private void loadPlan() {
        if (getView() == null) {
            return;
        }
        plan = (MedPlan) getArguments().getSerializable("medPlanKey");
        if (plan != null) {
            // A loopTime/frequency pair whose difference is not in offsets gives -1 here.
            int index = offsets.indexOf(plan.getLoopTime() - plan.getFrequency());
            wheelView.setCurrentItem(index);
            // The usage flags are checked in this order and only the first true one sets the
            // toggles; when none is true, both are cleared.
            if (plan.isEmptyStomach()) {
                emptyStomachCheck.setSelected(true);
                bedtimeCheck.setSelected(false);
            } else if (plan.isBedtime()) {
                emptyStomachCheck.setSelected(false);
                bedtimeCheck.setSelected(true);
            } else if (plan.isBedtimeEmptyStomach()) {
                emptyStomachCheck.setSelected(true);
                bedtimeCheck.setSelected(true);
            } else {
                emptyStomachCheck.setSelected(false);
                bedtimeCheck.setSelected(false);
            }
            wheelView.setCyclic(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext())
                .inflate(R.layout.ding_dialog_pick_drug_frequency, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        emptyStomachLayout = (LinearLayout) view.findViewById(R.id.med_empty_stomach_layout);
        bedtimeLayout = (LinearLayout) view.findViewById(R.id.med_bedtime_layout);
        emptyStomachCheck = (ImageView) view.findViewById(R.id.med_empty_stomach);
        bedtimeCheck = (ImageView) view.findViewById(R.id.med_bedtime);
        wheelView.setAdapter(new ArrayWheelAdapter<>(frequencyLabels));

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        emptyStomachLayout.setOnClickListener(this);
        bedtimeLayout.setOnClickListener(this);
        loadPlan();
    }

    /**
     * As in the days picker, the plan waits in the arguments until onViewCreated runs loadPlan.
     */
    public void setPlan(MedPlan plan) {
        getArguments().putSerializable("medPlanKey", plan);
        loadPlan();
    }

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
            // usage type: 1 empty stomach, 2 bedtime, 3 both, 0 neither
            if (emptyStomachCheck.isSelected() && !bedtimeCheck.isSelected()) {
                plan.setUsageType(1);
            } else if (bedtimeCheck.isSelected() && !emptyStomachCheck.isSelected()) {
                plan.setUsageType(2);
            } else if (bedtimeCheck.isSelected() && emptyStomachCheck.isSelected()) {
                plan.setUsageType(3);
            } else {
                plan.setUsageType(0);
            }
            // Both values come from the same wheel position, so their difference is always one of
            // the offsets and the wheel finds it again when the dialog reopens.
            plan.setLoopTime(dailyTimes.get(wheelView.getCurrentItem()));
            plan.setFrequency(intervals.get(wheelView.getCurrentItem()));
            ((DrugAddFragment) getParentFragment()).setPlan(plan);
            dismiss();
        } else if (v.getId() == R.id.med_empty_stomach_layout) {
            // The toggles only flip their check images; the plan stays untouched until submit
            // reads them.
            emptyStomachCheck.setSelected(!emptyStomachCheck.isSelected());
        } else if (v.getId() == R.id.med_bedtime_layout) {
            bedtimeCheck.setSelected(!bedtimeCheck.isSelected());
        }
    }
}
