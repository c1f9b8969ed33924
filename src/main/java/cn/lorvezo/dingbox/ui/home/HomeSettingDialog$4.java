package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.ui.setting.SettingActivity;

class HomeSettingDialog$4 implements View.OnClickListener {
    final HomeSettingDialog dialog;

    HomeSettingDialog$4(HomeSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Opens SettingActivity on page 1. Leaving from plan detail marks the plan not editable.
        SettingActivity.startWithPage(this.dialog.getActivity(), 1);
        this.dialog.removeSelf();
        if (this.dialog.callTag.equals("planDetail")) {
            this.dialog.planEditable = false;
        }
    }
}
