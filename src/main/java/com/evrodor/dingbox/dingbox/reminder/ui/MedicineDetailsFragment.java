/*
 * Shows one medicine's name, maker and per-dose count, and hands the medicine back to the cached
 * reminder-editing fragment. Callers put the medicine into the argument bundle through addData or
 * editData. refreshData reads it back from there whenever the view exists, so between calls the
 * data lives in the bundle rather than in the field. Tapping the dose row opens a
 * PickDrugNumDialog, and setDrugNum writes the chosen count into the bundle and redraws. The
 * right-hand button passes the medicine to AddOrEditReminderFragment, refusing a duplicate in add
 * mode, then pops the back stack.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.evrodor.dingbox.dingbox.reminder.ui.view.PickDrugNumDialog;

public class MedicineDetailsFragment extends BaseFragment implements View.OnClickListener {
    public static final String MEDICINE_INFO = "medicineInfo";
    public static final String IS_ADD_KEY = "isAddKey";

    private ImageView backBtn;
    private TextView title;
    private TextView right;

    private TextView medicineName;
    private TextView medicineProducer;
    private ViewGroup medicineDoseContainer;
    private TextView medicineDose;

    private MedicineBeanForAll medicineBean;

    private PickDrugNumDialog pickDrugNumDialog;

    public MedicineDetailsFragment() {
        // An empty Bundle is set at construction so addData, editData and setDrugNum can write
        // into getArguments() without a null check, even before the fragment is attached.
        setArguments(new Bundle());
    }

    /**
     * Finds the instance by its simple class name used as the tag, and returns null unless a
     * fragment was added under that tag.
     */
    public static MedicineDetailsFragment getCachedInstance(FragmentActivity context) {
        return (MedicineDetailsFragment) context.getSupportFragmentManager()
                .findFragmentByTag(MedicineDetailsFragment.class.getSimpleName());
    }

    public void addData(MedicineBeanForAll medicineBeanForAll) {
        getArguments().putSerializable(MEDICINE_INFO, medicineBeanForAll);
        getArguments().putBoolean(IS_ADD_KEY, true);
    }

    public void editData(MedicineBeanForAll medicineBeanForAll) {
        // Edit mode stores a clone, so dose changes made here touch only the copy until the done
        // button hands it back; addData stores the object as passed.
        getArguments().putSerializable(MEDICINE_INFO, medicineBeanForAll.clone());
        getArguments().putBoolean(IS_ADD_KEY, false);
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_medicine_details;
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
        // The title is set to the add-medicine string in edit mode too.
        title.setText(R.string.ding_add_medicine);
    }

    @Override
    public void initViews(View contentView) {
        backBtn = (ImageView) contentView.findViewById(R.id.back);
        title = (TextView) contentView.findViewById(R.id.title);

        right = (TextView) contentView.findViewById(R.id.right);
        right.setText("完成");
        right.setOnClickListener(this);

        medicineName = (TextView) contentView.findViewById(R.id.medicine_name);
        medicineProducer = (TextView) contentView.findViewById(R.id.medicine_producer);
        medicineDoseContainer = (ViewGroup) contentView.findViewById(R.id.medicine_dose_container);
        medicineDose = (TextView) contentView.findViewById(R.id.medicine_dose);
        medicineDoseContainer.setOnClickListener(this);

        pickDrugNumDialog = new PickDrugNumDialog();

        // refreshData does nothing while getView() is null.
        refreshData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.right) {
            if (getArguments().getBoolean(IS_ADD_KEY)) {
                if (medicineBean != null) {
                    // In add mode a medicine already in the reminder is rejected with a toast, and
                    // the screen stays open.
                    if (AddOrEditReminderFragment.getCachedInstance(getActivity()).containsMedicine(medicineBean)) {
                        DingToast.show("药品在本次服药提醒中已存在");
                        return;
                    }
                    AddOrEditReminderFragment.getCachedInstance(getActivity()).addMedicine(medicineBean);
                }
                // Flag 1 is the inclusive pop, so every entry down to and including the one named
                // after AddMedicineFragment is removed.
                getActivity().getSupportFragmentManager().popBackStack(AddMedicineFragment.class.getSimpleName(), 1);
            } else {
                if (medicineBean != null) {
                    // In edit mode the clone goes to addMedicine with no duplicate check.
                    AddOrEditReminderFragment.getCachedInstance(getActivity()).addMedicine(medicineBean);
                }
                getActivity().getSupportFragmentManager().popBackStack(MedicineDetailsFragment.class.getSimpleName(), 1);
            }
            // Runs the queued pop immediately instead of on a later pass of the main thread.
            getActivity().getSupportFragmentManager().executePendingTransactions();
        } else if (v.getId() == R.id.medicine_dose_container) {
            // A fresh dialog is built on every tap, replacing the one made in initViews.
            pickDrugNumDialog = new PickDrugNumDialog();
            // medicineBean must already have been loaded by refreshData, which runs only once the
            // view exists.
            pickDrugNumDialog.setData(medicineBean.getDosePerTime());
            pickDrugNumDialog.show(getChildFragmentManager(), getClass().getSimpleName());
        }
    }

    public void refreshData() {
        if (getView() != null) {
            medicineBean = (MedicineBeanForAll) getArguments().getSerializable(MEDICINE_INFO);
            medicineName.setText(medicineBean.getMedicineName());
            if (!TextUtils.isEmpty(medicineBean.getVenderName())) {
                medicineProducer.setVisibility(View.VISIBLE);
                medicineProducer.setText(medicineBean.getVenderName());
            } else {
                medicineProducer.setVisibility(View.GONE);
            }
            // For example, a dose of "2" is shown as "X 2".
            medicineDose.setText("X " + medicineBean.getDosePerTime());
        }
    }

    public void setDrugNum(String drugNum) {
        MedicineBeanForAll medicineBean = (MedicineBeanForAll) getArguments().getSerializable(MEDICINE_INFO);
        int dotIndex = drugNum.indexOf(".");
        // Drop a trailing ".0" so whole doses are shown without decimals
        if (dotIndex >= 0 && dotIndex == drugNum.length() - 2 && drugNum.contains(".0")) {
            // For example, "10.0" has its dot at index 2, which equals length 4 minus 2, so it
            // becomes "10". "2.05" has its dot at index 1, which is not 4 minus 2, so it stays
            // unchanged.
            drugNum = drugNum.replace(".0", "");
        }
        medicineBean.setDosePerTime(drugNum);
        // The changed object is put back into the bundle before redrawing, because refreshData
        // reads only from the bundle.
        getArguments().putSerializable(MEDICINE_INFO, medicineBean);
        refreshData();
    }
}
