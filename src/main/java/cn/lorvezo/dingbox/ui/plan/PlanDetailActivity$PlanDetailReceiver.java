package cn.lorvezo.dingbox.ui.plan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 吃药计划页面消息接收器
 */
public class PlanDetailActivity$PlanDetailReceiver extends BroadcastReceiver {
    final PlanDetailActivity activity;

    public PlanDetailActivity$PlanDetailReceiver(PlanDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Expects an extras bundle. Only type 7 reloads the drugs for the date currently selected.
        if (intent.getExtras().getInt("type") == 7) {
            this.activity.drugFragment.refreshDate(this.activity.currentDate);
        }
    }
}
