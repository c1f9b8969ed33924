package cn.lorvezo.dingbox.adapter;

import android.support.v7.widget.RecyclerView$ViewHolder;
import android.view.View;

import cn.lorvezo.dingbox.ui.plan.AdjustTimeDialog;

/**
 * Opens AdjustTimeDialog for the tapped row's plans. The row index is read when the click happens.
 */
class MedPlanTimeListAdapter$AdjustClickListener implements View.OnClickListener {
    final MedPlanTimeListAdapter adapter;
    final RecyclerView$ViewHolder holder;

    MedPlanTimeListAdapter$AdjustClickListener(MedPlanTimeListAdapter medPlanTimeListAdapter,
                                               RecyclerView$ViewHolder viewHolder) {
        adapter = medPlanTimeListAdapter;
        holder = viewHolder;
    }

    @Override
    public void onClick(View view) {
        final AdjustTimeDialog adjustTimeDialog = AdjustTimeDialog.newInstance();
        adjustTimeDialog.updatePlans(adapter.items.get(holder.e()).getPlans());
        adjustTimeDialog.a(adapter.fragment.n(), AdjustTimeDialog.class.getSimpleName());
        adjustTimeDialog.setTimeChangeListener(new MedPlanTimeListAdapter$AdjustClickListener$TimeChangeListener(this));
    }
}
