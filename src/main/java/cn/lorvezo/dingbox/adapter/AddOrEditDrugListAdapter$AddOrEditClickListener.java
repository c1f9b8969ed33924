package cn.lorvezo.dingbox.adapter;

import android.support.v7.widget.RecyclerView$ViewHolder;
import android.view.View;

import cn.lorvezo.dingbox.data.bean.MedPlan;

/**
 * Routes a row tap to the adapter's listener. Only attached when that listener is non-null, so it
 * is never null here.
 */
class AddOrEditDrugListAdapter$AddOrEditClickListener implements View.OnClickListener {
    final AddOrEditDrugListAdapter adapter;
    final RecyclerView$ViewHolder holder;

    AddOrEditDrugListAdapter$AddOrEditClickListener(AddOrEditDrugListAdapter dragDrugAdapter,
                                                    RecyclerView$ViewHolder h) {
        adapter = dragDrugAdapter;
        holder = h;
    }

    @Override
    public void onClick(View view) {
        // The add row starts a new default plan. A plan row passes copyPlan()'s result together
        // with its index.
        if (adapter.getItemViewType(holder.e()) == 0) {
            MedPlan medPlan = MedPlan.createDefault();
            //set other medPlans to medPlan
            medPlan.setOtherMedPlansExcludingSelf(adapter.plans);
            adapter.itemClickListener.onItemAdded(medPlan);
        } else {
            MedPlan medPlan = adapter.plans.get(holder.e()).copyPlan();
            //set other medPlans to medPlan
            medPlan.setOtherMedPlansExcludingSelf(adapter.plans);
            adapter.itemClickListener.onItemEdited(holder.e(), medPlan);
        }
    }
}
