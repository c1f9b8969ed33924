/*
 * Hosts the user center screen. launch opens it from any Context, getContentLayoutID supplies its
 * layout, initData places a new UserCenterFragment in the layout's container, and initViews tints
 * the status bar grey.
 */
package com.evrodor.dingbox.dingbox.usercenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.dingbox.usercenter.ui.fragment.UserCenterFragment;
import com.evrodor.dingbox.util.dingbox.StatusBarUtil;

/**
 * 用户中心界面
 */
public class UserCenterActivity extends BaseBLEActivity {

    private static final String TAG = "UserCenterActivity";

    public static void launch(Context context) {
        Intent intent = new Intent(context, UserCenterActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_usercenter;
    }

    @Override
    public void initData() {
        // The fragment adds its web pages into this same container id, so the id must stay the
        // same in both classes.
        placeFirstFragment(R.id.ding_activity_usercenter, UserCenterFragment.newInstance());
    }

    @Override
    public void initViews() {
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.ding_grey));
    }
}
