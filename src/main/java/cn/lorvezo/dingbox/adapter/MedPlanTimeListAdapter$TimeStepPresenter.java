package cn.lorvezo.dingbox.adapter;

import android.support.v7.widget.RecyclerView$ViewHolder;
import android.widget.TextView;

import cn.lorvezo.dingbox.R$string;
import cn.lorvezo.dingbox.common.baseWidget.TimeAdjustPresenter;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedPlanTimeItem;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import java.util.Date;

/**
 * Moves one row's time in 15-minute steps within the bounds from its neighbours.
 */
class MedPlanTimeListAdapter$TimeStepPresenter extends TimeAdjustPresenter {
    final MedPlanTimeListAdapter adapter;
    final RecyclerView$ViewHolder holder;

    MedPlanTimeListAdapter$TimeStepPresenter(MedPlanTimeListAdapter medPlanTimeListAdapter,
                                             TextView textView, RecyclerView$ViewHolder viewHolder) {
        super(textView);
        adapter = medPlanTimeListAdapter;
        holder = viewHolder;
    }

    @Override
    public int getStepMinutes() {
        return 15;
    }

    @Override
    public boolean canChangeTo(long timeMillis) {
        // Bounds are recomputed on every call, so they follow the neighbours' current times.
        if (timeMillis < this.adapter.getMinTime(this.holder) || timeMillis > this.adapter.getMaxTime(this.holder)) {
            DingToast.showToastRes(R$string.ding_time_cross_tips);
            return false;
        }

        // An accepted change is written into every plan of the row and into the item before
        // returning true. Returning false leaves both untouched.
        MedPlanTimeItem item = this.adapter.items.get(this.holder.e());
        String label = this.adapter.timeFormat.format(
                new Date(timeMillis));
        for (MedPlan plan : item.getPlans()) {
            plan.setCurrentTimeMill(timeMillis);
            plan.setCurrentTimeStr(label);
        }

        item.setTimeMillis(timeMillis);
        item.setLabel(label);

        return true;
    }
}
