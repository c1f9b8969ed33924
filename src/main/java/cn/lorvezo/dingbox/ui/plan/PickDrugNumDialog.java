/*
 * Bottom-sheet dialog for choosing how many units of a drug a plan takes each time. A wheel shows
 * doseLabels, and on submit the value at the chosen index is read from doseValues and written into
 * the MedPlan kept in the arguments bundle. That plan is then handed to the parent
 * DrugAddFragment. The plan can arrive before or after the view exists, because setMedPlan and
 * onViewCreated both call loadMedPlan. The parent fragment must be a DrugAddFragment for submit
 * and custom entry to work, since both cast to it.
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

/**
 * 功能：选择药品数量弹窗
 */
public class PickDrugNumDialog extends DialogFragment implements View.OnClickListener {//数据

    /**
     * The wheel shows these labels but submit reads doseValues at the same index, so both lists
     * must keep the same length and order: index 1 is "0.5" and 0.5f.
     */
    public ArrayList<String> doseLabels = new ArrayList<String>(
            Arrays.asList("0.25", "0.5", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
    public ArrayList<Float> doseValues = new ArrayList<Float>(
            Arrays.asList(0.25f, 0.5f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f));
    //UI
    private TextView cancelButton;
    private TextView submitButton;
    private WheelView wheelView;
    private LinearLayout medDoubleLayout;
    private ImageView medDoubleIcon;
    private MedPlan medPlan;
    private LinearLayout customNumLayout;

    /**
     * An empty arguments bundle created here lets setMedPlan store a plan before the dialog is
     * ever shown.
     */
    public PickDrugNumDialog() {
        this.setArguments(new Bundle());
    }

    /**
     * Does nothing until the view exists, so whichever of setMedPlan and onViewCreated runs last
     * applies the plan. A dose not found in doseValues makes indexOf return -1, and the wheel then
     * starts at index 0, the 0.25 entry.
     */
    private void loadMedPlan() {
        if (this.getView() != null) {
            medPlan = (MedPlan) this.getArguments().getSerializable("medPlanKey");
            if (medPlan != null) {
                medDoubleIcon.setSelected(medPlan.isFirstDouble());
                int index = doseValues.indexOf(medPlan.getDoseNum());
                wheelView.setCurrentItem(index >= 0 ? index : 0);
                wheelView.setCyclic(false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_pick_drug_num, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        medDoubleIcon = (ImageView) view.findViewById(R.id.med_double);
        medDoubleLayout = (LinearLayout) view.findViewById(R.id.med_double_layout);
        customNumLayout = (LinearLayout) view.findViewById(R.id.med_num_custom_layout);
        wheelView.setAdapter(new ArrayWheelAdapter(doseLabels));
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        customNumLayout.setOnClickListener(this);
        medDoubleLayout.setOnClickListener(this);
        // Called last because loadMedPlan writes to medDoubleIcon and wheelView, which are only
        // looked up above.
        loadMedPlan();
    }

    public void setMedPlan(MedPlan medPlan) {
        this.getArguments().putSerializable("medPlanKey", medPlan);
        loadMedPlan();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();

        if (dialog != null) {
            // Applied on every start: a tap outside closes the dialog, and the window sits
            // full-width at the bottom on a transparent background.
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnCancel) {
            this.dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // Turning the float into text gives "2.0" for 2f, and removing ".0" leaves "2". A
            // value of 0.25f gives "0.25" and is left as is.
            medPlan.setDosePerTime((doseValues.get(wheelView.getCurrentItem()) + "").replace(".0", ""));
            medPlan.setDoseUnit("次");
            ((DrugAddFragment) this.getParentFragment()).setPlan(medPlan);
            this.dismiss();

        }
        // Not part of the else-if chain above. It toggles the icon and stores the new state in the
        // plan as 1 or 0, and the dialog stays open.
        if (v.getId() == R.id.med_double_layout) {
            medDoubleIcon.setSelected((!medDoubleIcon.isSelected()));
            medPlan.setFirstDouble(medDoubleIcon.isSelected() ? 1 : 0);

        }
        // Closes this picker before asking the parent fragment to open its custom-dose entry.
        if (v.getId() == R.id.med_num_custom_layout) {
            this.dismiss();
            ((DrugAddFragment) this.getParentFragment()).openDoseCustomData();
        }
    }
}
