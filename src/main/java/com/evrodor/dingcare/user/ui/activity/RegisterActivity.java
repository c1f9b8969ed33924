/*
 * Hosts the registration steps as fragments under a toolbar, starting with
 * RegisterAuthCodeFragment. After registration succeeds, registerSuccess requests the user info,
 * stores the user's mobile and id, and starts the DingManager box. A failed request shows a toast
 * and re-enables the Skip view. Back is ignored while a RegisterDoneFragment is present.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.activity.BaseToolbarActivity;
import cn.lorvezo.mydoctor.base.util.ToastUtils;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

import com.evrodor.dingbox.DingManager;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.response.UserInfoResponse;
import com.evrodor.dingcare.user.ui.fragment.RegisterAuthCodeFragment;
import com.evrodor.dingcare.user.ui.fragment.RegisterDoneFragment;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Retrofit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends BaseToolbarActivity {

    private Toolbar mToolBar;

    /**
     * CLEAR_TOP removes the activities above an existing RegisterActivity in the task. Without
     * SINGLE_TOP, that instance is itself recreated.
     */
    public static void launch(Context repository) {
        Intent intent = new Intent(repository, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        repository.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first step is added only on a fresh start. After recreation the fragment manager
        // restores the step that was showing, which would otherwise be replaced.
        // commitAllowingStateLoss does not throw if state was already saved.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new RegisterAuthCodeFragment())
                        .commitAllowingStateLoss();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override public int setContentViewId() {
        return R.layout.activity_fragment_container;

    }

    @Override public void initData() {
    }

    @Override public void initViews() {
    }

    @Override public void initWindows() {
        super.initWindows();

    }

    @Override public void initListeners() {
    }

    @Override public void initPageTurnListeners() {

    }

    @Override public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        toolbar.collapseActionView();
        getLayoutInflater().inflate(R.layout.base_button_toolbar, toolbar);
        // setTitle looks up this same title view, so it only works after this inflate.
        DoctorTextView textView = (DoctorTextView) toolbar.findViewById(R.id.tool_bar_title);
        textView.setText(getString(R.string.register));
        // Navigation goes through onBackPressed, so the RegisterDoneFragment rule applies to it
        // too.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
    }

    /**
     * Replaces the navigation icon with the activity background colour resource. The click
     * listener stays set, so a tap there still calls onBackPressed.
     */
    public void setBackInVisiable(){
        mToolBar = getToolBar();
        mToolBar.setNavigationIcon(R.color.activity_bg_color);
    }

    @Override
    public void onBackPressed() {
        boolean registerAuthCodeFragment = true;
        // getFragments may contain null entries, hence the null check. A single
        // RegisterDoneFragment is enough to swallow the back press.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                if (fragment instanceof RegisterDoneFragment) {
                    registerAuthCodeFragment = false;
                    break;
                }
            }
        }
        if (registerAuthCodeFragment) {
            super.onBackPressed();
        }
    }

    /**
     * This String overload writes to the toolbar title view, not the window title. The view is
     * null until onCreateCustomToolBar has inflated it.
     */
    public void setTitle(String title) {
        DoctorTextView textView = (DoctorTextView) findViewById(R.id.tool_bar_title);
        textView.setText(title);
    }

    public void registerSuccess() {
        // The only step is fetching the user id.
        fetchUserId();
    }
    private void fetchUserId() {
        AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory();
        Retrofit retrofit = authRetrofitFactory.getRetrofit();
        UserNetApi userNetApi = retrofit.create(UserNetApi.class);
        // A plain Subscriber is used, so every outcome is handled here. Code 0 stores the mobile
        // from the response and the id, then calls gotoBox. Other codes and request errors go to
        // fetchUserIdFailed.
        userNetApi.getUserInfoAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BaseResponse<UserInfoResponse>>() {
                        // Once answered, an error comes from gotoBox, not from the request.
                        private boolean answered;

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            if (!answered) {
                                fetchUserIdFailed();
                            }
                        }

                        @Override
                        public void onNext(BaseResponse<UserInfoResponse> baseResponse) {
                            answered = true;
                            if(baseResponse.getCode() == 0){
                                // The numeric id becomes a decimal string; an id of 7 becomes "7".
                                String userId = baseResponse.getData().getId()+"";
                                UserInfoUtils.setUserMobile(baseResponse.getData()
                                            .getMobilePhone());
                                UserInfoUtils.setUserId(userId);
                                gotoBox(userId);
                            } else {
                                fetchUserIdFailed();
                            }
                        }
                    });
    }

    // The user is told, and Skip, disabled when tapped, can be tapped again to retry.
    private void fetchUserIdFailed() {
        ToastUtils.getInstance().showResource(R.string.api_invalid_error_tips);
        // findViewById returns null when no Skip view is in the current layout, and then only the
        // toast is shown.
        View skip = findViewById(R.id.invite_code_skip);
        if (skip != null) {
            skip.setEnabled(true);
        }
    }

    private void gotoBox(String userId){
        // Same order as in LoginActivity: init with the channel token, clearTask(true), then
        // startDingBox. RegisterActivity is not finished here.
        DingManager.getInstance
                    (RegisterActivity.this).init("YOUR_DING_CHANNEL_TOKEN");
        DingManager.getInstance
                    (RegisterActivity.this).clearTask(true);
        DingManager.getInstance
                    (RegisterActivity.this).startDingBox(userId);
    }

}
