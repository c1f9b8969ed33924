package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.setting.SettingActivity;

class HomeSettingDialog$6 implements View.OnClickListener {
    final HomeSettingDialog dialog;

    HomeSettingDialog$6(HomeSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Settings need a stored box record and device info matching its hwid. Without them, a
        // toast says whether the box is connecting or not connected. The service must already
        // exist.
        if (BoxDBController.getInstance().getBoxInfo() == null || DeviceInfoDBController.getInstance().queryByHwid(BoxDBController.getInstance().getBoxInfo().getHwid()) == null) {
            if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnecting()) {
                DingToast.showBottomToast(this.dialog.a(R.string.ding_connectting));
            } else {
                DingToast.showBottomToast(this.dialog.a(R.string.ding_addmed_noconnect));
            }
        } else {
            SettingActivity.start(this.dialog.getActivity());
            this.dialog.removeSelf();
            if (this.dialog.callTag.equals("planDetail")) {
                this.dialog.planEditable = false;
            }
        }
    }
}
