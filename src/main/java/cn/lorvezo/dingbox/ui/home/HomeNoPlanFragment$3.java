package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.common.Utils;

class HomeNoPlanFragment$3 implements View.OnClickListener {
    final HomeNoPlanFragment fragment;

    HomeNoPlanFragment$3(HomeNoPlanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Taps flagged by Utils.isFastClick are ignored. false means no plans exist, and "home"
        // selects the home stop-plans handler.
        if (!Utils.isFastClick()) {
            HomeSettingDialog.newInstance(false, "home").show(this.fragment.m());
        }
    }
}
