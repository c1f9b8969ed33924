/*
 * Host screen for the forgot-password flow. It uses a plain fragment-container layout and, on
 * first creation only, places ForgotPasswordPhoneFragment in it. The toolbar gets a title and a
 * back button, and the base class's init hooks are left empty. MobclickAgent is told of each
 * resume and pause. setTitle rewrites the toolbar title after the toolbar has been built.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.activity.BaseToolbarActivity;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.ui.fragment.ForgotPasswordPhoneFragment;
import com.umeng.analytics.MobclickAgent;

public class ForgotPasswordActivity extends BaseToolbarActivity {
    
    private static final String TAG = "RegisterActivity";
    
    /**
     * Starts the screen with no extras, since nothing in it reads the intent.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, ForgotPasswordActivity.class));
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only when there is no saved state, because after recreation the
        // fragment manager restores the existing fragment, and replacing it would discard that
        // fragment and its state.
        if (savedInstanceState == null) {
            // commitAllowingStateLoss lets the commit proceed even if state has already been
            // saved, but the transaction is lost if the activity is then destroyed and restored.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ForgotPasswordPhoneFragment())
                    .commitAllowingStateLoss();
        }
    }
    
    @Override
    public void initPageTurnListeners() {
        
    }
    
    @Override
    public void initData() {
        
    }
    
    @Override
    public void initViews() {
        
    }
    
    @Override
    public void initListeners() {
        
    }
    
    @Override
    public int setContentViewId() {
        return R.layout.activity_fragment_container;
    }
    
    @Override
    public void initWindows() {
        super.initWindows();
        
    }
    
    @Override
    public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        toolbar.collapseActionView();
        getLayoutInflater().inflate(R.layout.base_button_toolbar, toolbar);
        // tool_bar_title exists only after base_button_toolbar has been inflated into the toolbar
        // on the line above.
        final TextView mTitle = (TextView) toolbar.findViewById(R.id.tool_bar_title);
        mTitle.setText(getString(R.string.phonenumber_hit));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume and onPause are called as a pair, one in each lifecycle method,
        // so every resumed session is also closed.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * 设置Title文字
     */
    public void setTitle(String string) {
        ((TextView) findViewById(R.id.tool_bar_title)).setText(string);
    }
}
