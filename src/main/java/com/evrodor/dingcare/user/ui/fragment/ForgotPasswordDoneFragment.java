/*
 * Final step of a password-reset flow: the user types a new password, which is sent with the phone
 * number and auth code passed to getInstance. Those two values live in the fragment arguments and
 * are read back by getMobile and getAuthCode. onViewCreated runs initViews, which builds the
 * loader callbacks and a text watcher that only recolors the done button, and then initListeners.
 * A tap on done validates the text and restarts loader 1 on the host activity. The callbacks then
 * show a dialog, send a ResetPwdNewPwdRequest through ReSetPassLoader, close the dialog with
 * message 1 and finish the activity on success.
 */
package com.evrodor.dingcare.user.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.fragment.BaseFragment;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.base.util.ToastUtils;

import com.evrodor.dingcare.BoxApplication;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.ReSetPassLoader;
import com.evrodor.dingcare.user.model.request.ResetPwdNewPwdRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;
import com.evrodor.dingcare.user.ui.activity.ForgotPasswordActivity;
import com.evrodor.dingbox.util.dingbox.SecurityUtil;
import com.evrodor.dingcare.utils.Utils;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;

import retrofit2.Response;

/**
 * 输入新密码的fragment
 */
public class ForgotPasswordDoneFragment extends BaseFragment implements View.OnClickListener {

    public static final String MOBILE_KEY = "mobileKey";
    public static final String AUTH_CODE_KEY = "authCodeKey";
    private EditText new_pass_et;
    private TextView done_btn;
    public static final int LOADER_ID = 1;
    private DingCareProgressTipsDialog progressDialog;

    /**
     * Use this instead of the constructor so that the phone number and auth code travel in the
     * arguments bundle.
     */
    public static ForgotPasswordDoneFragment getInstance(String phoneNum, String authCode) {
        ForgotPasswordDoneFragment fragment = new ForgotPasswordDoneFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MOBILE_KEY, phoneNum);
        bundle.putString(AUTH_CODE_KEY, authCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is handled; it closes progressDialog and is sent from both onLoadData
            // and onFinally.
            if (msg.what == 1) {
                progressDialog.dismiss();
            }
        }
    };

    public String getMobile() {
        Bundle bundle = getArguments();
        // Returns an empty string when the key is absent.
        return bundle.getString(MOBILE_KEY, "");
    }

    public String getAuthCode() {
        Bundle bundle = getArguments();
        return bundle.getString(AUTH_CODE_KEY, "");
    }

    public void initListeners() {
        done_btn.setOnClickListener(this);
    }

    @Override
    public void initPageTurnListeners() {

    }

    /**
     * Must run before initListeners, which uses done_btn. The host must be a
     * ForgotPasswordActivity, because the title is set through a cast to that class.
     */
    public void initViews(View rootView) {
        new_pass_et = (EditText) rootView.findViewById(R.id.new_pass_et);
        new_pass_et.requestFocus();
        done_btn = (TextView) rootView.findViewById(R.id.done_btn);
        progressDialog = DingCareProgressTipsDialog.newInstance(1, "...");
        loaderCallbacks = new BaseLoaderCallBack<LoginResponse>(getActivity()) {
            @Override
            public Loader<Response<LoginResponse>> onCreateLoader(int id, Bundle args) {
                // The dialog appears when the loader is created, which happens only after
                // checkPassword passed in onClick.
                progressDialog.finalShow(getFragmentManager());
                ResetPwdNewPwdRequest request = new ResetPwdNewPwdRequest();
                request.setMobilePhone(getMobile());
                request.setAuthCode(getAuthCode());
                // The password is read from the field when the loader is created and passed
                // through getMD5; args are null here, so nothing comes from the bundle.
                request.setNewPasswordEnc(SecurityUtil.getMD5(getNewPass()));
                return new ReSetPassLoader(BoxApplication.getAppContext(), new AuthRetrofitFactory().createRetrofit(), request);

            }

            @Override
            public void onLoadData(LoginResponse data) {
                handler.sendEmptyMessage(1);
                // On failure only the dialog is closed, so the user stays on the page with the
                // text kept.
                if (data.isSuccess()) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFinally() {
                handler.sendEmptyMessage(1);
            }
        };
        ((ForgotPasswordActivity) (getActivity())).setTitle(getString(R.string.reset_password));
        // Starts with the empty-text color, matching what the watcher sets when the field is
        // empty.
        done_btn.setBackgroundResource(R.color.user_et_hint_color);
        new_pass_et.addTextChangedListener(watcher);
    }

    LoaderManager.LoaderCallbacks<Response<LoginResponse>> loaderCallbacks;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initListeners();
    }


    @Override
    public int setInflaterId() {
        return R.layout.fragment_forgot_pass_done;
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the background color follows the text; the button stays clickable when the
            // field is empty, and validation is left to checkPassword.
            if (s.length() == 0) {
                done_btn.setBackgroundResource(R.color.user_et_hint_color);

            } else {
                done_btn.setBackgroundResource(R.color.btn_blue_corner_normal);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_btn:
                if (checkPassword()) {
                    // Uses the activity's LoaderManager with id 1, and restartLoader sends a new
                    // request on each valid tap.
                    getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks);
                }
                break;
            default:
                break;
        }
    }

    private boolean checkPassword() {
        // Returns true unless Utils.checkPassword rejects the text; on rejection a toast explains
        // the error.
        boolean isCorret = true;
        String password = getNewPass();
        if (!Utils.checkPassword(password)) {
            ToastUtils.getInstance().showResource(R.string.toast_password_input_error);
            isCorret = false;
        }

        return isCorret;

    }

    public String getNewPass() {
        return new_pass_et.getText().toString();
    }
}
