/*
 * Shows the medication plans of the first bound box as a list, where the user can enter or leave
 * delete mode, open an add or edit screen for one plan, or continue to time recommendation.
 * initData reads the plans from the database only while `plans` is null, so in-memory changes
 * survive when the view is rebuilt. If no box is bound, it shows a toast and finishes the
 * activity. If the box has no plans, it opens the add screen at once. The `plans` list is shared
 * with the adapter and with updatePlan, and initData needs the views that initViews looks up.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.adapter.AddOrEditDrugListAdapter;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.response.ResBindBox;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加或编辑药品列表的页面
 */
public class AddOrEditDrugListFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backButton;
    private TextView nextButton;
    private TextView titleView;
    private TextView confirmButton;
    RecyclerView drugList;

    private AddOrEditDrugListAdapter adapter;
    List<MedPlan> plans;
    private ResBindBox bindBox;

    public AddOrEditDrugListFragment() {
        Bundle bundle = new Bundle();
        setArguments(bundle);
    }

    /**
     * Looks up the fragment registered under this class's simple name, so it returns null unless
     * it was added with that tag.
     */
    public static AddOrEditDrugListFragment findInstance(FragmentActivity activity) {
        AddOrEditDrugListFragment fragment = (AddOrEditDrugListFragment) activity.getSupportFragmentManager().findFragmentByTag
                (AddOrEditDrugListFragment.class.getSimpleName());
        return fragment;
    }

    public void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
    }


    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_add_edit_drug_list;
    }

    @Override
    public void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        nextButton = (TextView) view.findViewById(R.id.tv_next);
        confirmButton = (TextView) view.findViewById(R.id.pres_ok);
        drugList = (RecyclerView) view.findViewById(R.id.drug_list);

        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }

    /**
     * A position of -1 appends the plan; any other position replaces the entry there, e.g. [A,B,C]
     * with (D,1) becomes [A,D,C]. Nothing happens before initData has loaded `plans`.
     */
    void updatePlan(MedPlan plan, int position) {
        if (plans != null) {
            if (position == -1) {
                plans.add(plan);
            } else {
                plans.remove(position);
                plans.add(position, plan);
            }
        }

    }

    @Override
    public void initData() {
        // The load is skipped once `plans` exists, so plans edited in memory are not reloaded from
        // the database.
        if (plans == null) {
            bindBox = BoxDBController.getInstance().queryFirst();
            if (bindBox == null) {
                DingToast.showToast("药盒未连接");
                getActivity().finish();
                return;
            }

            // Only plans stored with status 1 for this box's hwid are loaded; the ArrayList casts
            // further down require the query to return an ArrayList.
            plans = PlanDBController.getInstance().queryPlansByHwidAndStatus(bindBox.getHwid(),
                    1);


            // With no stored plans, the add screen opens straight away with a default plan whose
            // list of other plans is the empty list.
            if (plans.isEmpty()) {
                MedPlan defaultPlan = MedPlan.createDefault();
                defaultPlan.setOtherMedPlansExcludingSelf((ArrayList<MedPlan>) plans);
                ((DrugPlanActivity) getActivity()).showFragment(new DrugAddFragment(defaultPlan));
            }

        }
        // A new adapter is built on every initData call. Edits pass the row position to the add
        // screen; adds pass only the plan.
        adapter = new AddOrEditDrugListAdapter(this);
        adapter.setOnItemClickListener(new AddOrEditDrugListAdapter.OnItemClickListener() {
            @Override
            public void onItemEdited(int position, MedPlan plan) {
                ((DrugPlanActivity) getActivity()).showFragment(new DrugAddFragment(plan,
                        position));
            }

            @Override
            public void onItemAdded(MedPlan plan) {
                ((DrugPlanActivity) getActivity()).showFragment(new DrugAddFragment(plan));
            }
        });

        adapter.setPlans(plans);

        drugList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false));

        drugList.setItemAnimator(new DefaultItemAnimator());
        drugList.setAdapter(adapter);
        nextButton.setText(R.string.ding_delete);
        // Confirm is enabled only when there is at least one plan, and onClick checks this again.
        confirmButton.setEnabled(!plans.isEmpty());
        titleView.setText(R.string.ding_box_med_list);

        // The posted Runnable runs after initData returns, on the current thread's looper, and
        // reads the list size at that moment.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                drugList.a(plans.size());
            }
        });
    }

    /**
     * 退出编辑模式
     */
    public void exitEditMode() {
        // Leaving edit mode also hides the delete button and disables confirm whatever the plan
        // count is.
        nextButton.setText(R.string.ding_delete);
        nextButton.setVisibility(View.GONE);
        adapter.setEditMode(false);
        confirmButton.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (view.getId() == R.id.pres_ok) {
            if (plans != null && !plans.isEmpty()) {
                DrugPlanActivity activity = (DrugPlanActivity) getActivity();
                activity.showFragment(new RecommendDrugTimeFragment((ArrayList<MedPlan>) plans));
            }
        } else if (view.getId() == R.id.tv_next) {
            // The same button toggles delete mode: in delete mode it reads "cancel", otherwise
            // "delete".
            if (!adapter.isEditMode()) {
                adapter.setEditMode(true);
                nextButton.setText(R.string.ding_cancel);
            } else {
                adapter.setEditMode(false);
                nextButton.setText(R.string.ding_delete);
            }
        }

    }

}
