package cn.lorvezo.dingbox.ui.plan;

import cn.lorvezo.dingbox.R$string;
import cn.lorvezo.dingbox.processer.StopPlanProcesser$StopPlanListener;
import cn.lorvezo.dingbox.ui.dialog.DingProgressTipsDialog;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

class PlanDetailActivity$4 implements StopPlanProcesser$StopPlanListener {
    final PlanDetailActivity activity;
    final DingProgressTipsDialog dialog;

    PlanDetailActivity$4(PlanDetailActivity planDetailActivity, DingProgressTipsDialog dingProgressTipsDialog) {
        this.activity = planDetailActivity;
        this.dialog = dingProgressTipsDialog;
    }

    @Override
    public void onFailure(int errorCode, int subCode) {
        // Error code 701 gets the no-network message. Every other code gets the generic failure
        // message.
        if (errorCode == 701) {
            DingToast.showCenterToast(this.activity.getString(R$string.ding_plan_detail_dialog_stop_plan_no_net));
        } else {
            DingToast.showCenterToast(this.activity.getString(R$string.ding_plan_detail_dialog_stop_plan_fail));
        }
        this.dialog.removeSelf();
    }

    @Override
    public void onStart() {
        // The progress dialog appears only once the processor reports it has started.
        this.dialog.show(this.activity.f());
    }

    @Override
    public void onSuccess() {
        this.dialog.removeSelf();
        DingToast.showCenterToast(this.activity.getString(R$string.ding_plan_detail_dialog_stop_plan_success));
        // Once the plan has stopped, this page closes.
        this.activity.finish();
    }
}
