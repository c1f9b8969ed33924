package cn.lorvezo.dingbox.ui.home;

import android.view.View;

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

class HomeNoPlanFragment$1 implements View.OnClickListener {
    final HomeNoPlanFragment fragment;

    HomeNoPlanFragment$1(HomeNoPlanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // With no service yet, this tap launches it and does not open the plan.
        DingBoxService boxService = BoxManager.getInstance(this.fragment.getActivity()).getService();
        if (boxService != null) {
            // Plan editing opens only when connected. While connecting or disconnected, a toast
            // explains why.
            if (!boxService.isConnected() && !boxService.isConnecting()) {
                DingToast.makeToast(1, this.fragment.a(R.string.ding_addmed_noconnect), 300).show();
            } else if (boxService.isConnecting()) {
                DingToast.makeToast(1, this.fragment.a(R.string.ding_connectting), 300).show();
            } else {
                this.fragment.openDrugPlan();
            }
            return;
        }
        BoxManager.getInstance(this.fragment.getActivity()).launch(new HomeNoPlanFragment$1$1(this));
    }
}
