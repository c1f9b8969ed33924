/*
 * Shows the signed-in user's account screen: the stored mobile number, plus rows that open
 * password reset, an about page and a logout confirmation. The base activity's hooks supply the
 * layout, views, data, toolbar and listeners, and onClick routes each row. Logout runs as a
 * loader: confirming the dialog restarts loader LOADER_ID, whose callbacks show a progress dialog
 * while the LogoutLoader request runs, then clear the local session and open the login screen if
 * the server reports success. Each callback closes the progress dialog by posting message 1 to the
 * shared Handler, the only code here that dismisses it.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.activity.BaseToolbarActivity;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.dingbox.box.SearchBindActivity;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingcare.BoxApplication;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.LogoutLoader;
import com.evrodor.dingcare.utils.Url;
import com.evrodor.dingcare.widgets.BaseDialogFragment;
import com.evrodor.dingcare.widgets.DingCareAlertDialog;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;

import retrofit2.Response;
import retrofit2.Retrofit;

public class UserInfoActivity extends BaseToolbarActivity implements View.OnClickListener {
    /**
     * Logout loader ID. Restarting with this ID replaces any earlier logout loader, so each
     * confirmation sends a new request.
     */
    private static final int LOADER_ID = 101;
    private RelativeLayout mLayout_box;
    private RelativeLayout mLayout_about, mLayout_setting, mLayout_password;
    private TextView mText_phone, mText_logout;
    private DingCareAlertDialog mUnBindDialog;
    private DingCareProgressTipsDialog progressDialog;
    private Intent intent;
    /**
     * Handler shared by all logout callbacks. Message 1 dismisses progressDialog, so initViews
     * must have created that dialog before any logout starts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Logout callbacks, built when the activity instance is constructed and given the application
     * context rather than this activity.
     */
    LoaderManager.LoaderCallbacks<Response<BaseResponse<String>>> mLoaderCallbacks = new BaseLoaderCallBack<BaseResponse<String>>(BoxApplication.getAppContext()) {
        @Override
        public Loader<Response<BaseResponse<String>>> onCreateLoader(int id, Bundle args) {
            // The progress dialog is shown when the loader is created, so it appears once per
            // restartLoader call, before the request runs.
            progressDialog.finalShow(getSupportFragmentManager());
            Retrofit retrofit = new AuthRetrofitFactory().createRetrofit();
            return new LogoutLoader(getApplicationContext(), retrofit);
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onFinally() {
            // Dismissal can be requested by more than one callback for the same request, since
            // onLoadData and onFinally both post message 1.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onLoadData(BaseResponse<String> baseResponse) {
            handler.sendEmptyMessage(1);
            // Only a successful response ends the session locally: the device manager logs out,
            // saved user info is cleared and the login/register screen opens. Any other response
            // just closes the progress dialog.
            if (baseResponse.isSuccess()) {
                DingManager.getInstance(UserInfoActivity.this).logOut();
                UserInfoUtils.clearUserInfo();
                LoginRegisterActivity.launch(UserInfoActivity.this);
            }
        }

        @Override
        public void onLoadFailed(int errorCode) {
            super.onLoadFailed(errorCode);
            handler.sendEmptyMessage(1);
        }
    };

    @Override
    public int setContentViewId() {
        return R.layout.activity_user_info;
    }

    @Override
    public void initViews() {
        mLayout_box = (RelativeLayout) findViewById(R.id.ding_care_user_info_box);
        mLayout_setting = (RelativeLayout) findViewById(R.id.ding_care_user_info_setting);
        mLayout_password = (RelativeLayout) findViewById(R.id.ding_care_user_info_password);
        mLayout_about = (RelativeLayout) findViewById(R.id.ding_care_user_info_about);
        mText_phone = (TextView) findViewById(R.id.ding_care_user_info_phone);
        mText_logout = (TextView) findViewById(R.id.ding_care_user_info_logout);
        // The box and setting rows are hidden here, so their onClick branches are reached only if
        // something makes these rows visible again.
        mLayout_setting.setVisibility(View.GONE);
        mLayout_box.setVisibility(View.GONE);

        // Created once per view setup and reused for every logout attempt.
        progressDialog = DingCareProgressTipsDialog.newInstance(1, getString(R.string.toast_loading_logout));
    }

    @Override
    public void initPageTurnListeners() {

    }

    @Override
    public void initData() {
        mText_phone.setText(UserInfoUtils.getUserMobile());
    }

    @Override
    public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        toolbar.collapseActionView();
        // The shared toolbar layout is inflated into the toolbar, and the title goes on its
        // tool_bar_title view rather than the toolbar's own title.
        getLayoutInflater().inflate(R.layout.base_button_toolbar, toolbar);
        DoctorTextView titleText = (DoctorTextView) toolbar.findViewById(R.id.tool_bar_title);
        titleText.setText(getString(R.string.user_info_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
    }

    @Override
    public void initListeners() {
        mLayout_box.setOnClickListener(this);
        mLayout_setting.setOnClickListener(this);
        mLayout_password.setOnClickListener(this);
        mLayout_about.setOnClickListener(this);
        // The phone text gets this listener but has no case in onClick, so taps on it fall through
        // to default.
        mText_phone.setOnClickListener(this);
        mText_logout.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The box and setting entries close this screen after launching the next one, while
            // the password and about entries leave it on the back stack.
            case R.id.ding_care_user_info_box:
                SearchBindActivity.launchTips(this);
                finish();
                break;
            case R.id.ding_care_user_info_setting:
                SettingActivity.launch(this);
                finish();
                break;
            case R.id.ding_care_user_info_password:
                intent = new Intent(this, ResetPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.ding_care_user_info_about:
                LoadWebViewActivity.launch(this, getString(R.string.user_info_about), Url.ABOUT_US);
                break;
            case R.id.ding_care_user_info_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    //注销
    private void doLogout() {
        // restartLoader rather than initLoader drops any earlier loader for LOADER_ID, so
        // onCreateLoader runs and a fresh logout request is sent on every call.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, mLoaderCallbacks);
    }

    /**
     * 注销提示框
     */
    private void showLogoutDialog() {
        mUnBindDialog = DingCareAlertDialog.newInstance(false, getString(R.string.setting_logout_content), new DingCareAlertDialog.DialogListener() {
            @Override
            public void onCancleClick(BaseDialogFragment dialog) {
            }

            @Override
            public void onOKClick(BaseDialogFragment dialog) {
                // Logout starts only from OK, after the prompt is dismissed. onCancleClick does
                // nothing here.
                dialog.dismiss();
                doLogout();
            }
        });
        if (!mUnBindDialog.isAdded())
            mUnBindDialog.finalShow(getSupportFragmentManager());
    }
}
