package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.plan.DrugPlanActivity;

class HomeSettingDialog$3 implements View.OnClickListener {
    final HomeSettingDialog dialog;

    HomeSettingDialog$3(HomeSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Plan editing needs a connected box.
        if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnected()) {
            DrugPlanActivity.startView(this.dialog.getActivity());
            this.dialog.removeSelf();
            // Marks the plan editable again after the other actions cleared it.
            this.dialog.planEditable = true;
            return;
        }
        DingToast.makeToast(1, this.dialog.a(R.string.ding_box_not_connect), 300).show();
    }
}
