package cn.lorvezo.dingbox.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView$Adapter;
import android.support.v7.widget.RecyclerView$ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorvezo.dingbox.R$layout;
import cn.lorvezo.dingbox.R$string;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.ui.plan.AddOrEditDrugListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for at most 10 drug plans. While fewer than 10 exist, a trailing "add" row
 * follows them.
 */
public class AddOrEditDrugListAdapter extends RecyclerView$Adapter<RecyclerView$ViewHolder> {
    ArrayList<MedPlan> plans;
    Context context;
    Fragment fragment;
    AddOrEditDrugListAdapter$OnItemClickListener itemClickListener;
    /**
     * Shows or hides the per-row remove button. Change it through setEditMode so rows are rebound.
     */
    public boolean editMode = false;

    public AddOrEditDrugListAdapter(Fragment f) {
        plans = new ArrayList<>();
        fragment = f;
    }

    @Override
    public int getItemCount() {
        // The add row counts only below the limit. For example, 3 plans give 4 rows, while 10
        // plans give exactly 10 rows.
        return plans.size() >= 10 ? plans.size() : plans.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the add row, which only exists at index plans.size() below the limit. 1 is a plan
        // row.
        return position == plans.size() && plans.size() < 10 ? 0 : 1;
    }

    @Override
    public RecyclerView$ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for string lookups in binding and in the delete dialog, so it is only set after the
        // first holder is created.
        context = parent.getContext();
        // Both view types use DrugItemHolder. Only the inflated layout differs.
        return viewType == 0 ? new AddOrEditDrugListAdapter$DrugItemHolder(this, LayoutInflater.from(parent.getContext()).inflate(R$layout.ding_item_add_drug, parent, false)) : new AddOrEditDrugListAdapter$DrugItemHolder(this, LayoutInflater.from(parent.getContext()).inflate(R$layout.ding_item_add_edit_drug, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView$ViewHolder holder, int position) {
        AddOrEditDrugListAdapter$DrugItemHolder itemHolder = (AddOrEditDrugListAdapter$DrugItemHolder) holder;
        // Plan fields are filled only for type 1, because the add layout may not contain those
        // views.
        if (getItemViewType(position) == 1) {
            MedPlan mp = plans.get(holder.e());
            itemHolder.nameText.setText(mp.getMedicineName());
            itemHolder.unitText.setText(context.getResources().getString(R$string.ding_pres_unit, mp.getDosePerTime()));
            itemHolder.rateText.setText(mp.getLoopText());
            itemHolder.doubleFirstText.setVisibility(mp.isFirstDouble() ? View.VISIBLE : View.GONE);
            itemHolder.emptyStomachText.setText(mp.getUsageTypeLabelRes());
            // INVISIBLE rather than GONE, so the row keeps its layout space when leaving edit
            // mode.
            itemHolder.removeButton.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
            // No divider under the last plan row.
            itemHolder.bottomLine.setVisibility(holder.d() == plans.size() - 1 ? View.GONE : View.VISIBLE);
            itemHolder.removeButton.setOnClickListener(new AddOrEditDrugListAdapter$DeleteClickListener(this, holder));
        }
        // A listener registered after binding has no effect until rows are rebound.
        if (null != itemClickListener)
            itemHolder.a.setOnClickListener(new AddOrEditDrugListAdapter$AddOrEditClickListener(this, holder));
    }

    public void setOnItemClickListener(AddOrEditDrugListAdapter$OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Null is ignored. The argument must be an ArrayList and is stored by reference, so deletions
     * here also change the caller's list. The fragment must be an AddOrEditDrugListFragment.
     */
    public void setPlans(List<MedPlan> plans) {
        if (null != plans) {
            this.plans = (ArrayList<MedPlan>) plans;
            if (!this.plans.isEmpty()) {
                ((AddOrEditDrugListFragment) fragment).onDrugListNotEmpty();
            } else {
                ((AddOrEditDrugListFragment) fragment).exitEditMode();
            }
            c();
        }
    }

    public void setEditMode(boolean editMode) {
        // Unchanged values skip the call to c().
        if (this.editMode != editMode) {
            this.editMode = editMode;
            c();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }
}
