/*
 * Shows a cycling banner and two buttons that open LoginActivity or RegisterActivity. The banner
 * pager, its adapter and the circle indicator are joined in initData and released in onDestroy.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.activity.BaseSimpleUIActivity;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.adapter.FirstPageBannerAdapter;
import com.evrodor.dingcare.view.CycleViewpager;
import com.viewpagerindicator.CirclePageIndicator;

public class LoginRegisterActivity extends BaseSimpleUIActivity
            implements View.OnClickListener {

    private TextView mLoginBtn;
    private TextView mRegisterBtn;
    private CycleViewpager banner;
    private CirclePageIndicator bannerIndicator;
    private FirstPageBannerAdapter bannerAdapter;

    /**
     * CLEAR_TASK with NEW_TASK clears the existing task, so this screen becomes its only activity.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context,LoginRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void setContentView() {
        setContentView(R.layout.activity_login_regist);
    }

    @Override public void initViews() {
        mLoginBtn = (TextView)findViewById(R.id.login_btn);
        mRegisterBtn = (TextView)findViewById(R.id.register_btn);
        banner = (CycleViewpager)findViewById(R.id.banner);
        bannerIndicator = (CirclePageIndicator)findViewById(R.id.banner_indicator);
    }

    @Override public void initData() {
        // The adapter is set on the pager before the indicator is bound to it, and setDate fills
        // the adapter last.
        bannerAdapter = new FirstPageBannerAdapter(this,banner);
        banner.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(banner);
        bannerAdapter.setDate();
    }

    @Override public void initListeners() {
        mLoginBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // When the screen is destroyed, the pager's child views are removed and the adapter
        // reference is dropped.
        banner.removeAllViews();
        bannerAdapter = null;
    }

    @Override public void initPageTurnListeners() {

    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_btn:
                // These plain intents carry no "unauth" extra, so LoginActivity treats the visit
                // as a normal login.
                startActivity(new Intent(this,LoginActivity.class));
                break;
            case R.id.register_btn:
                startActivity(new Intent(this,RegisterActivity.class));
                break;
        }
    }
}
