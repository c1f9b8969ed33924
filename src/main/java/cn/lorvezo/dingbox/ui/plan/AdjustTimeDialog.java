/*
 * Bottom-sheet dialog that shows one time adjuster per medication plan and lets each time move in
 * 15-minute steps. The plans come from the arguments under "medPlanKey". populateTimeItems works
 * on copies, so nothing outside the dialog changes until submit. updatePlans replaces the
 * arguments and rebuilds the rows once the view exists. On submit, the listener's current time
 * items are flattened, merged with the edited copies, sorted and regrouped. The regrouped items
 * are then handed back through the listener, which must be set before submit or submit only
 * dismisses.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.baseWidget.TimeAdjustView;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedPlanTimeItem;
import cn.lorvezo.dingbox.data.bean.MedPlanUpdateDataHelper;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 调整用药时间的dialog
 */
public class AdjustTimeDialog extends DialogFragment
        implements View.OnClickListener{

    /**
     * getTimeItems supplies the caller's current grouped times, and applyTimeItems receives the
     * regrouped result after a submit without conflicts.
     */
    public interface OnItemTimeChange {
        void applyTimeItems(ArrayList<MedPlanTimeItem> items);
        ArrayList<MedPlanTimeItem> getTimeItems();
    }

    private TextView cancelButton;
    private TextView submitButton;
    LinearLayout timeContainer;
    ScrollView scrollView;
    public OnItemTimeChange timeChangeListener;
    ArrayList<MedPlan> medPlans;
    /**
     * 24-hour "HH:mm" format, so a time of 8:15 pm becomes "20:15".
     */
    SimpleDateFormat timeFormat;

    public AdjustTimeDialog() {
        Bundle bundle = new Bundle();
        setArguments(bundle);
        timeFormat = new SimpleDateFormat("HH:mm");
    }

    public static AdjustTimeDialog newInstance() {
        AdjustTimeDialog dialog = new AdjustTimeDialog();
        return dialog;
    }

    /**
     * Does nothing until the view exists, so an updatePlans call made earlier only stores the
     * arguments and onViewCreated builds the rows later. It requires an ArrayList of plans under
     * "medPlanKey".
     */
    private void populateTimeItems() {
        if (getView() != null) {
            Bundle args = getArguments();

            medPlans = new ArrayList<>();
            ArrayList<MedPlan> originPlan = (ArrayList<MedPlan>) args
                    .getSerializable("medPlanKey");

            // Each plan is copied, so adjustments change only `medPlans` and never the list passed
            // in.
            for (MedPlan plan : originPlan) {
                medPlans.add(plan.copyPlan());
            }

            if (medPlans != null) {
                timeContainer.removeAllViews();
                for (int i = 0; i < medPlans.size(); i++) {
                    View item = LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_adjust_time_item, timeContainer, false);
                    TextView nameView = (TextView) item.findViewById(R.id.med_name);
                    TimeAdjustView timeAdjust = (TimeAdjustView) item.findViewById(R.id.adjust_time);

                    nameView.setText(medPlans.get(i).getMedicineName());
                    // The row index is passed as the position that comes back in canChangeTo,
                    // which ties each adjuster to its entry in `medPlans`.
                    timeAdjust.setTime(medPlans.get(i).getCurrentTimeMill(), i);
                    timeAdjust.setTimeChangeListener(new TimeAdjustView.TimeChangeListener() {
                        @Override
                        public int getStepMinutes() {
                            return 15;
                        }

                        @Override
                        public boolean canChangeTo(int position, long times) {
                            // Every requested time is accepted, and both the millisecond value and
                            // its "HH:mm" text are updated, so they stay in step.
                            medPlans.get(position).setCurrentTimeMill(times);

                            medPlans.get(position).setCurrentTimeStr(timeFormat.format(new Date(times)));
                            return true;
                        }
                    });

                    timeContainer.addView(item);
                }

                // Posted so the rows have been measured. If they are taller than one third of the
                // screen, the scroll view is capped there, e.g. 640 px on a 1920 px display.
                timeContainer.post(new Runnable() {

                    @Override
                    public void run() {
                        if (timeContainer.getMeasuredHeight() >
                                getScreenHeight() / 3f) {
                            scrollView.getLayoutParams().height = (int)
                                    (getScreenHeight() / 3f);
                            scrollView.requestLayout();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the default display's height in pixels.
     */
    public int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, which is why
        // this comes before inflation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_adjust_time, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        timeContainer = (LinearLayout) view.findViewById(R.id.time_adjust_container);
        scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        populateTimeItems();
    }

    public void setTimeChangeListener(OnItemTimeChange timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    public void updatePlans(ArrayList<MedPlan> medPlans) {
        Bundle bundle = getArguments();
        bundle.putSerializable("medPlanKey", medPlans);
        populateTimeItems();
    }

    /**
     * Each start anchors the window to the bottom at full width with a transparent background and
     * lets an outside tap cancel it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();

        } else if (v.getId() == R.id.btnSubmit) {
            if (timeChangeListener != null) {
                // Example: if the listener holds items for plans X and Y and the dialog has edited
                // copies of A and B, the list X, Y, A, B is sorted by time and then regrouped.
                ArrayList<MedPlan> plans = MedPlanUpdateDataHelper.flattenPlans(timeChangeListener
                        .getTimeItems());
                plans.addAll(medPlans);
                MedPlanUpdateDataHelper.sortByTime(plans);
                ArrayList<MedPlanTimeItem> items = MedPlanUpdateDataHelper.groupIntoTimeItems(plans);
                // A null grouping means times conflict: the listener is not updated and a tip is
                // shown. dismiss() runs either way.
                if (items != null) {
                    timeChangeListener.applyTimeItems(items);
                } else {
                    DingToast.showToastRes(R.string.ding_time_cross_tips);
                }
            }
            dismiss();
        }

    }
}
