package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

class HomeSettingDialog$1 implements View.OnClickListener {
    final HomeSettingDialog dialog;

    HomeSettingDialog$1(HomeSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Needs a connected box and assumes the service already exists.
        if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnected()) {
            ((BoxHomeActivity) this.dialog.getActivity()).showStopPlanDialog();
            this.dialog.removeSelf();
            return;
        }
        DingToast.makeToast(1, this.dialog.a(R.string.ding_box_not_connect), 300).show();
    }
}
