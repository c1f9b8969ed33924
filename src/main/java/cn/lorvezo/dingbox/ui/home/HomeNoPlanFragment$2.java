package cn.lorvezo.dingbox.ui.home;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

class HomeNoPlanFragment$2 implements View.OnClickListener {
    final HomeNoPlanFragment fragment;

    HomeNoPlanFragment$2(HomeNoPlanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Opens the user-info screen of the separate com.evrodor.dingcare app by explicit
        // component. startActivity throws ActivityNotFoundException if that app is absent.
        Intent intent_main = new Intent("android.intent.action.MAIN");
        intent_main.putExtra("boxStatus", 101);
        intent_main.addCategory("android.intent.category.LAUNCHER");
        intent_main.setComponent(new ComponentName("com.evrodor.dingcare", "com.evrodor.dingcare.user.ui.activity.UserInfoActivity"));
        this.fragment.getActivity().startActivity(intent_main);
    }
}
