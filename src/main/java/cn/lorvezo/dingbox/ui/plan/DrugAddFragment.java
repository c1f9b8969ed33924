/*
 * Edits one medicine entry of a plan. The constructors store an add-or-edit flag, a list position
 * and a MedPlan in the arguments, and initViews reads them back. initData then fills the name,
 * dose, frequency, days and voice recording from that plan. Tapping a label opens a picker dialog
 * as a child fragment; the picker changes the same MedPlan and hands it back through setPlan,
 * which redraws the labels. Confirming pushes the plan to AddOrEditDrugListFragment at the stored
 * index, and back presses reach handleBack through the listener registered with DrugPlanActivity.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.baseWidget.AudioRecordButton;
import cn.lorvezo.dingbox.data.bean.BoxAudio;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.utils.TextChangeListener;

public class DrugAddFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private EditText nameEdit;
    private TextView unitText;
    private TextView rateText;
    private TextView dateText;
    private AudioRecordButton audioButton;
    Button okButton;

    private BoxAudio audio;
    MedPlan plan;
    private boolean isAdd;
    private PickDrugNumDialog pickNumDialog;
    private PickDrugFrequencyDialog pickFrequencyDialog;
    private PickDrugDaysDialog pickDaysDialog;
    /**
     * Position of the edited entry in the list, or -1 when adding; it is passed unchanged to
     * updatePlan on confirm.
     */
    private int index;

    public DrugAddFragment() {
    }

    /**
     * Add mode: stores isAdd true and index -1 with the plan. initViews reads these keys, so the
     * fragment must be built through one of the two plan constructors.
     */
    public DrugAddFragment(MedPlan plan) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAdd", true);
        bundle.putInt("index", -1);
        bundle.putSerializable("medplan", plan);
        setArguments(bundle);
    }

    public DrugAddFragment(MedPlan plan, int index) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAdd", false);
        bundle.putInt("index", index);
        bundle.putSerializable("medplan", plan);
        setArguments(bundle);
    }

    /**
     * Does nothing while getView() is null, but setPlan has already stored the new plan by then.
     */
    private void updateViews() {
        if (getView() == null) {
            return;
        }
        if (!TextUtils.isEmpty(plan.getDosePerTime())) {
            unitText.setText(plan.getDoseText());
        }
        rateText.setText(plan.getLoopText());
        // 365 days is shown as long-term
        if (plan.getMdctDays() == 365) {
            dateText.setText("长期");
        } else {
            dateText.setText(plan.getMdctDays() + "天");
        }
    }

    /**
     * The plan goes to the list only when isUniqueMedicine passes; otherwise the duplicate toast
     * shows and the screen stays. The back listener is cleared before onBackPressed so the
     * activity takes its default path and pops this fragment instead of calling handleBack again.
     */
    private void confirmAndClose() {
        if (plan.isUniqueMedicine()) {
            final AddOrEditDrugListFragment listFragment = AddOrEditDrugListFragment.findInstance(getActivity());
            if (listFragment != null) {
                listFragment.updatePlan(plan, index);
            }
            ((DrugPlanActivity) getActivity()).setBackListener(null);
            getActivity().onBackPressed();
        } else {
            DingToast.showToastRes(R.string.ding_med_repeat);
        }
    }

    /**
     * When adding with no other plans listed, there is nothing to return to, so the whole activity
     * finishes. Otherwise hasBackStack runs the default back handling directly, skipping the
     * listener that led here.
     */
    final void handleBack() {
        if (isAdd && (plan.getOtherMedPlan() == null || plan.getOtherMedPlan().isEmpty())) {
            getActivity().finish();
        } else {
            ((DrugPlanActivity) getActivity()).hasBackStack();
        }
    }

    public void openDoseCustomData() {
        ((DrugPlanActivity) getActivity()).showFragment(CustomDataFragment.newInstance(1));
    }

    public void openDaysCustomData() {
        ((DrugPlanActivity) getActivity()).showFragment(CustomDataFragment.newInstance(2));
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_drug_add;
    }


    /**
     * Looks the fragment up by its simple class name, which is the tag showFragment gives it;
     * returns null when none is attached.
     */
    public static DrugAddFragment findInstance(FragmentActivity activity) {
        return (DrugAddFragment) activity.getSupportFragmentManager().findFragmentByTag(DrugAddFragment.class.getSimpleName());
    }

    public void setPlan(MedPlan plan) {
        this.plan = plan;
        updateViews();
    }

    /**
     * Drops a trailing ".0" from the float text. For 2.0f the text is "2.0", dotIndex 1 equals
     * length 3 minus 2, and "2" is stored. 1.5f stays "1.5", and 1.05f stays "1.05" because its
     * dot is not second from the end. Only the plan changes; the labels follow on the next
     * updateViews.
     */
    public void setDosage(float dosage) {
        String value = dosage + "";
        int dotIndex = value.indexOf(".");
        if (dotIndex >= 0) {
            if (dotIndex == value.length() -2 && value.contains(".0")) {
                value = value.replace(".0", "");
            }
        }
        plan.setDosePerTime(value);
    }

    public void setDays(int days) {
        plan.setMdctDays(days);
    }

    @Override
    public void initViews(View view) {
        titleText = (TextView) view.findViewById(R.id.tv_title);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        nameEdit = (EditText) view.findViewById(R.id.med_name);

        unitText = (TextView) view.findViewById(R.id.med_Unit);
        rateText = (TextView) view.findViewById(R.id.med_rate);
        dateText = (TextView) view.findViewById(R.id.med_dates);
        audioButton = (AudioRecordButton) view.findViewById(R.id.med_audio_record);
        okButton = (Button) view.findViewById(R.id.add_ok);

        titleText.setText(R.string.ding_add_med_tips);

        isAdd = getArguments().getBoolean("isAdd");
        index = getArguments().getInt("index");
        plan = (MedPlan) getArguments().getSerializable("medplan");

        ((DrugPlanActivity) getActivity()).setBackListener(new DrugPlanActivity.BackListener() {
            @Override
            public void onBack() {
                handleBack();
            }
        });

        // Mirrors every edit into the plan and enables OK only for a name that is not blank after
        // trimming, so "  " leaves it disabled.
        nameEdit.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // apostrophes are not allowed in the medicine name
                int index = s.toString().indexOf("'");
                // Removes one apostrophe per call. Deleting from the Editable runs this callback
                // again, so text with two apostrophes is cleaned over two passes before the final
                // name is stored.
                if (index >= 0) {
                    s.delete(index, index + 1);
                }
                plan.setMedicineName(s.toString().trim());
                okButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        backButton.setOnClickListener(this);
        unitText.setOnClickListener(this);
        rateText.setOnClickListener(this);
        dateText.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Reuses the plan's recorded voice when BoxAudio finds its id; a non-numeric id makes
        // Integer.valueOf throw.
        if (!TextUtils.isEmpty(plan.getVoiceId())) {
            audio = BoxAudio.findAudioById(getActivity(), Integer.valueOf(plan.getVoiceId()));
        }
        // With no stored voice, or none found, a fresh BoxAudio takes the plan's next free slot as
        // its id and a storage path, so a new recording has somewhere to go.
        if (audio == null) {
            audio = new BoxAudio();
            audio.setAudioId(plan.nextFreeSlot());
            audio.resetStoragePath(getContext());
        }
        if (!TextUtils.isEmpty(plan.getMedicineName())) {
            nameEdit.setText(plan.getMedicineName());
            okButton.setEnabled(true);
        }
        updateViews();
        // Recording writes the audio id into the plan as text, and clearing sets it to null.
        audioButton.setAudio(audio, new AudioRecordButton.AudioRecordCallback() {
            @Override
            public void onAudioRecorded(BoxAudio audio) {
                plan.setVoiceId(audio.getAudioId() + "");
            }

            @Override
            public void onAudioCleared() {
                plan.setVoiceId(null);
            }
        });
    }

    /**
     * Unregisters from the activity so later back presses do not call handleBack on a fragment
     * whose views are gone.
     */
    @Override
    public void onDestroyView() {
        ((DrugPlanActivity) getActivity()).setBackListener(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            handleBack();
        }
        if (v.getId() == R.id.med_Unit) {
            // Each picker gets this same plan object and is shown as a child, so it can reach this
            // fragment through getParentFragment and call setPlan.
            pickNumDialog = new PickDrugNumDialog();
            pickNumDialog.setMedPlan(plan);
            pickNumDialog.show(getChildFragmentManager(), getClass().getSimpleName());
        } else if (v.getId() == R.id.med_rate) {
            pickFrequencyDialog = new PickDrugFrequencyDialog();
            pickFrequencyDialog.setPlan(plan);
            pickFrequencyDialog.show(getChildFragmentManager(), getClass().getSimpleName());
        } else if (v.getId() == R.id.med_dates) {
            pickDaysDialog = new PickDrugDaysDialog();
            pickDaysDialog.setPlan(plan);
            pickDaysDialog.show(getChildFragmentManager(), getClass().getSimpleName());
        } else if (v.getId() == R.id.add_ok) {
            confirmAndClose();
        }
    }
}
