package cn.lorvezo.dingbox.ui.plan;

import cn.lorvezo.dingbox.R$string;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog$DialogListener;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

class PlanDetailActivity$3 implements DingAlertDialog$DialogListener {
    final PlanDetailActivity activity;

    PlanDetailActivity$3(PlanDetailActivity planDetailActivity) {
        this.activity = planDetailActivity;
    }

    @Override
    public void onCancel(BaseDialogFragment baseDialogFragment) {
        // The stop request runs from onCancel. onConfirm does nothing.
        baseDialogFragment.removeSelf();
        // The stop goes through Bluetooth. Without it, the user gets a toast and the plan keeps
        // running.
        if (this.activity.isBleSupported()) {
            this.activity.stopPlan();
            return;
        }
        DingToast.showCenterToast(this.activity.getString(R$string.ding_plan_detail_dialog_stop_plan_not_open_bluetooth));
    }

    @Override
    public void onConfirm(BaseDialogFragment baseDialogFragment) {
    }
}
