/*
 * Lets a signed-in user change the account password by entering the old and new one. initViews
 * first finds the fields and builds the loader callbacks, then attaches click and text listeners
 * that enable submit only while both fields hold text. On submit, updatePwd validates both
 * passwords, shows the progress dialog and restarts loader 101 with both values passed through
 * SecurityUtil.getMD5. The callbacks turn that bundle into an UpdatePasswordRequest sent over an
 * AuthRetrofitFactory Retrofit. Message 1 on handler closes the dialog, and a successful reply
 * clears stored user info and opens LoginRegisterActivity.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.activity.BaseToolbarActivity;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.base.util.ToastUtils;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import cn.lorvezo.mydoctor.common.widgets.DoctorEditText;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.UpdatePwdLoader;
import com.evrodor.dingcare.user.model.request.UpdatePasswordRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;
import com.evrodor.dingbox.util.dingbox.SecurityUtil;
import com.evrodor.dingcare.utils.Utils;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 修改账户密码
 */
public class ResetPwdActivity extends BaseToolbarActivity implements View.OnClickListener {

    private DoctorEditText mEtOldPwd;
    private DoctorEditText mEtNewPwd;
    private DoctorTextView mTvForgetPwd;
    private DoctorTextView mBtnSubmit;
    private Handler mHandler = new Handler();
    /**
     * Loader id for updatePwd; restarting the same id replaces any earlier change-password request
     * instead of running a second one.
     */
    private static final int LOADER_ID = 101;
    /**
     * Bundle keys shared by updatePwd, which writes the hashed passwords, and onCreateLoader,
     * which reads them back into the request.
     */
    private static final String KEY_OLD_PWD = "old_pwd";
    private static final String KEY_NEW_PWD = "new_pwd";
    private DingCareProgressTipsDialog progressDialog;
    LoaderManager.LoaderCallbacks<Response<LoginResponse>> mLoaderCallbacks;

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {

    }

    /**
     * 设置按钮状态
     */
    private void setBtnEnableStatus() {
        // Checks length only, so the button can be enabled for text that Utils.checkPassword later
        // rejects in updatePwd.
        if (mEtOldPwd.getText().length() > 0 && mEtNewPwd.getText().length() > 0) {
            mBtnSubmit.setEnabled(true);
        } else {
            mBtnSubmit.setEnabled(false);
        }
    }

   /**
    * Only message what 1 is handled, and it closes progressDialog; both onFinally and the success
    * branch of onLoadData send it.
    */
   Handler handler = new Handler(){
       @Override
       public void handleMessage(Message msg) {
           super.handleMessage(msg);
           if(msg.what ==1){
               progressDialog.dismiss();
           }
       }
   };
    public void initListener() {

        mTvForgetPwd.setOnClickListener(this);

        mBtnSubmit.setOnClickListener(this);

        mEtOldPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field must always recompute so the button turns off. With text
                // present, a recompute is needed only while the button is off, because an enabled
                // button means both fields already hold text.
                if (s.length() == 0) {
                    setBtnEnableStatus();
                } else {
                    if (!mBtnSubmit.isEnabled()) {
                        setBtnEnableStatus();
                    }
                }
            }
        });

        mEtNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    setBtnEnableStatus();
                } else {
                    if (!mBtnSubmit.isEnabled()) {
                        setBtnEnableStatus();
                    }
                }
            }
        });

    }

    @Override
    public void initPageTurnListeners() {

    }

    public void initView() {
        // Created before any submit so that updatePwd can show it and handler can dismiss it.
        progressDialog = DingCareProgressTipsDialog.newInstance(1, getString(R.string.toast_resetting_psw));
        mLoaderCallbacks = new BaseLoaderCallBack<LoginResponse>(this) {
            @Override
            public Loader<Response<LoginResponse>> onCreateLoader(int i, Bundle bundle) {
                UpdatePasswordRequest request = new UpdatePasswordRequest();
                // updatePwd always puts both keys; a missing key would just leave that field unset
                // in the request.
                if (bundle.containsKey(KEY_OLD_PWD)) {
                    request.setOldPasswordEnc(bundle.getString(KEY_OLD_PWD));
                }
                if (bundle.containsKey(KEY_NEW_PWD)) {
                    request.setNewPasswordEnc(bundle.getString(KEY_NEW_PWD));
                }
                Retrofit retrofit = new AuthRetrofitFactory().createRetrofit();
                return new UpdatePwdLoader(getApplicationContext(), retrofit, request);
            }

            @Override
            public void onLoadData(LoginResponse data) {
                // A null data payload means failure: code 2 shows the same-password toast, code 1
                // shows the wrong-old-password toast, and any other code shows nothing, so the
                // user stays on this page.
                if (data.getData() == null) {
                    if(data.getCode()==2){
                        ToastUtils.getInstance().showResource(R.string.toast_reset_psw_same);
                    }else if (data.getCode()==1){
                        ToastUtils.getInstance().showResource(R.string.toast_old_pwd_error);
                    }
                } else {
                    // Stored user info is cleared before LoginRegisterActivity is launched.
                    UserInfoUtils.clearUserInfo();
                    ToastUtils.getInstance().showResource(R.string.toast_change_psw_success);
                    handler.sendEmptyMessage(1);
                    // The launch is posted to the main looper rather than run inline, so it
                    // happens after this callback returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LoginRegisterActivity.launch(ResetPwdActivity.this);
                        }
                    });
                }
            }

            @Override
            public void onFinally() {
                handler.sendEmptyMessage(1);
            }
        };
        mEtOldPwd = (DoctorEditText) findViewById(R.id.old_pwd_et);
        mEtNewPwd = (DoctorEditText) findViewById(R.id.new_pwd_et);
        mTvForgetPwd = (DoctorTextView) findViewById(R.id.forget_pwd_tv);
        mBtnSubmit = (DoctorTextView) findViewById(R.id.btn_submit);
        // Starts disabled because both fields start empty; the text watchers turn it on.
        mBtnSubmit.setEnabled(false);
    }

    @Override
    public void initViews() {
        // Order matters: initListener uses the views that initView looks up, so swapping these
        // calls would hit null fields.
        initView();
        initListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //忘记密码
            case R.id.forget_pwd_tv:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
            //提交
            case R.id.btn_submit:
                updatePwd();
                break;
        }
    }

    @Override
    public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        toolbar.collapseActionView();
        getLayoutInflater().inflate(R.layout.base_button_toolbar, toolbar);
        DoctorTextView titleTextView = (DoctorTextView) toolbar.findViewById(R.id.tool_bar_title);
        titleTextView.setText(getString(R.string.user_info_password));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPwdActivity.this.onBackPressed();
            }
        });
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }

    @Override
    public int setContentViewId() {
        return R.layout.reset_pwd_activity;
    }

    /**
     * 修改密码
     */
    public void updatePwd() {
        String oldPwd = mEtOldPwd.getText().toString();
        String newPwd = mEtNewPwd.getText().toString();

        // The old password is checked first; the first failing check shows a toast and returns
        // before any dialog or request.
        if (!Utils.checkPassword(oldPwd)) {
            ToastUtils.getInstance().showResource(R.string.toast_old_pwd_type_error);
            return;
        }

        if (!Utils.checkPassword(newPwd)) {
            ToastUtils.getInstance().showResource(R.string.toast_new_pwd_type_error);
            return;
        }
        progressDialog.finalShow(getSupportFragmentManager());
        Bundle bundle =new Bundle();
        // Only the getMD5 outputs go into the bundle, so the typed text itself is not placed in
        // the request.
        bundle.putString(KEY_OLD_PWD, SecurityUtil.getMD5(oldPwd));
        bundle.putString(KEY_NEW_PWD, SecurityUtil.getMD5(newPwd));
        // restartLoader rather than initLoader, so each valid tap sends a fresh request with the
        // current bundle even if loader 101 already ran.
        getSupportLoaderManager().restartLoader(LOADER_ID, bundle, mLoaderCallbacks);
    }

}
