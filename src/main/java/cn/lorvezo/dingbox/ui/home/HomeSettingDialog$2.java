package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.plan.PlanDetailActivity;

class HomeSettingDialog$2 implements View.OnClickListener {
    final HomeSettingDialog dialog;

    HomeSettingDialog$2(HomeSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The cast requires a PlanDetailActivity host, which matches the "planDetail" tag.
        if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnected()) {
            ((PlanDetailActivity) this.dialog.getActivity()).hasBackStack();
            this.dialog.removeSelf();
            return;
        }
        DingToast.makeToast(1, this.dialog.a(R.string.ding_box_not_connect), 300).show();
    }
}
