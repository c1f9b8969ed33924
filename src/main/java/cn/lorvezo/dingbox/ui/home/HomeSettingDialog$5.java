package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.ui.setting.SettingActivity;

class HomeSettingDialog$5 implements View.OnClickListener {
    final HomeSettingDialog dialog;

    HomeSettingDialog$5(HomeSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Opens SettingActivity on page 3. Leaving from plan detail marks the plan not editable.
        SettingActivity.startWithPage(this.dialog.getActivity(), 3);
        this.dialog.removeSelf();
        if (this.dialog.callTag.equals("planDetail")) {
            this.dialog.planEditable = false;
        }
    }
}
