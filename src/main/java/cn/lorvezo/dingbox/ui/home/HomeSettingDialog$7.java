package cn.lorvezo.dingbox.ui.home;

import android.view.View;

class HomeSettingDialog$7 implements View.OnClickListener {
    final HomeSettingDialog dialog;

    HomeSettingDialog$7(HomeSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the sheet and changes no state.
        this.dialog.removeSelf();
    }
}
