package cn.lorvezo.dingbox.ui.home;

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

/**
 * Result handler for the service launch started by the add button. It reports why the plan cannot
 * open yet.
 */
class HomeNoPlanFragment$1$1 implements BoxManager.LauchSDKListener {
    final HomeNoPlanFragment$1 clickListener;

    HomeNoPlanFragment$1$1(HomeNoPlanFragment$1 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onLaunchStart() {
    }

    @Override
    public void onLaunchFinished() {
        // If BLE is supported, show the not-connected toast and screen. Otherwise show the
        // Bluetooth-closed state.
        if (((BoxHomeActivity) this.clickListener.fragment.getActivity()).isBleSupported()) {
            DingToast.makeToast(1, this.clickListener.fragment.a(R.string.ding_addmed_noconnect), 300).show();
            ((BoxHomeActivity) this.clickListener.fragment.getActivity()).showNoConnect();
            return;
        }
        ((BoxHomeActivity) this.clickListener.fragment.getActivity()).showBtClosed();
    }
}
