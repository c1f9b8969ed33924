/*
 * Bottom-sheet wheel for the number of days a medicine is taken, built from fixed labels with a
 * parallel list of values. setPlan stores the plan in the arguments, and loadPlan, once the view
 * exists, reads it back and points the wheel at the plan's current day count. Submit writes the
 * chosen count into the plan and returns it to the parent DrugAddFragment. The custom row closes
 * the dialog and asks the parent for the custom-days screen.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.baseWidget.WheelView.ArrayWheelAdapter;
import cn.lorvezo.dingbox.common.baseWidget.WheelView.WheelView;
import cn.lorvezo.dingbox.data.bean.MedPlan;

import java.util.ArrayList;
import java.util.Arrays;

public class PickDrugDaysDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton;
    private TextView submitButton;
    private WheelView wheelView;
    private LinearLayout customLayout;

    /**
     * Parallel lists: label i shows value i, so an entry added to one must be added to the other
     * at the same place.
     */
    public ArrayList<String> dayLabels = new ArrayList<>(Arrays.asList(new String[]{"1天", "2天", "3天", "4天", "5天", "6天", "7天", "30天"}));
    public ArrayList<Integer> dayValues = new ArrayList<>(Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 6, 7, 30}));

    private MedPlan plan;

    public PickDrugDaysDialog() {
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    /**
     * Returns early before the view exists; onViewCreated calls this again, so a plan set earlier
     * still reaches the wheel.
     */
    private void loadPlan() {
        if (getView() == null) {
            return;
        }
        plan = (MedPlan) getArguments().getSerializable("medPlanKey");
        if (plan != null) {
            // indexOf boxes the day count to find its position; a count not in the list, such as
            // 365 or a custom value, gives -1.
            wheelView.setCurrentItem(dayValues.indexOf(plan.getMdctDays()));
            wheelView.setCyclic(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext())
                .inflate(R.layout.ding_dialog_pick_drug_days, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        customLayout = (LinearLayout) view.findViewById(R.id.med_days_custom_layout);
        wheelView.setAdapter(new ArrayWheelAdapter<>(dayLabels));

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        customLayout.setOnClickListener(this);
        loadPlan();
    }

    /**
     * DrugAddFragment calls this before show(...), so the stored plan is applied again when the
     * view is built.
     */
    public void setPlan(MedPlan plan) {
        getArguments().putSerializable("medPlanKey", plan);
        loadPlan();
    }

    /**
     * Same window setup as the other pickers: bottom, full width, transparent background, and
     * cancel on an outside touch.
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
            // Only submit changes the plan; cancel leaves it as it was. Fails with a
            // ClassCastException unless getParentFragment() is a DrugAddFragment.
            plan.setMdctDays(dayValues.get(wheelView.getCurrentItem()));
            ((DrugAddFragment) getParentFragment()).setPlan(plan);
            dismiss();
        }
        // Checked apart from the cancel/submit chain. The dialog closes first, and then the parent
        // swaps in CustomDataFragment for days.
        if (v.getId() == R.id.med_days_custom_layout) {
            dismiss();
            ((DrugAddFragment) getParentFragment()).openDaysCustomData();
        }
    }
}
