/*
 * Second step of the forgotten-password flow: it shows a masked copy of the phone number, drives
 * the auth-code countdown widget and submits the entered code for that number. Its arguments
 * bundle carries the phone, the result code from the previous step and a flag marking this step as
 * already passed. onViewCreated runs initViews, initData and initListeners in that order, and
 * initViews creates the progress dialog and loader callbacks that onClick and the Handler later
 * use. A response code of 4 replaces this fragment with the done step on the back stack, and codes
 * 5 and 6 show error toasts.
 */
package com.evrodor.dingcare.user.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.fragment.BaseFragment;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.base.util.ToastUtils;

import com.evrodor.dingcare.BoxApplication;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.ConfirmForgotAuthCodeLoader;
import com.evrodor.dingcare.user.model.request.ResetPwdSubmitCodeRequest;
import com.evrodor.dingcare.user.ui.activity.ForgotPasswordActivity;
import com.evrodor.dingcare.utils.TextChangeListener;
import com.evrodor.dingcare.utils.Utils;
import com.evrodor.dingcare.widgets.AuthCodeView;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ForgotPasswordAuthCodeFragment extends BaseFragment implements View.OnClickListener {
    public static final String PHONE_NUM_KEY = "phoneNumKey";
    public static final String IS_EXIST_KEY = "isExistKey";
    public static final String NET_CODE = "net_code";
    public static final String NET_MSG = "netMsg";
    public static final int LOADER_ID = 3;
    /**
     * getNetCode returns this when no net code was stored. It is not 3, so initData then takes the
     * widget's failed-or-finished branch.
     */
    public static final int DEFAULT_VALUE = -99;
    /**
     * Same value as the first code checked in onLoadData.
     */
    public static final int SUCCESS_CODE = 4;
    private TextView forgot_auth_tips;
    private AuthCodeView authCodeView;
    private EditText auth_code_et;
    private TextView next_step_btn;
    private LoaderManager.LoaderCallbacks<Response<BaseResponse<String>>> loaderCallbacks;
    private DingCareProgressTipsDialog progressDialog;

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
     * IS_EXIST_KEY starts false, so the first initData reports the earlier send result to the
     * widget. netCode is the code the phone step received, which is 3 when
     * ForgotPasswordPhoneFragment calls this.
     */
    public static Fragment getInstance(String phone, int netCode){
        Fragment fragment = new ForgotPasswordAuthCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PHONE_NUM_KEY, phone);
        bundle.putBoolean(IS_EXIST_KEY, false);
        bundle.putInt(NET_CODE, netCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    public String getMobileNum(){
        // Returns an empty string when no phone was stored; initData then skips the masked tip
        // because the length is not 11.
        return getArguments().getString(PHONE_NUM_KEY, "");
    }

    public boolean isExist(){
        // jumpForgotDone sets this to true just before leaving. When the user returns through the
        // back stack the view is rebuilt and initData sees true, so the send result is not
        // replayed.
        return getArguments().getBoolean(IS_EXIST_KEY, false);
    }

    public int getNetCode(){
        return getArguments().getInt(NET_CODE, DEFAULT_VALUE);
    }

    public void initViews(View v) {
        forgot_auth_tips = (TextView) v.findViewById(R.id.forgot_auth_tips);
        auth_code_et = (EditText) v.findViewById(R.id.auth_code_et);
        authCodeView = (AuthCodeView) v.findViewById(R.id.auth_code);
        next_step_btn = (TextView) v.findViewById(R.id.next_step_btn);
        setDismissSoftKeyBoardOutTouch(v);

        progressDialog = DingCareProgressTipsDialog.newInstance(1, getString(R.string.auth_code_confirm));
        loaderCallbacks = new BaseLoaderCallBack<BaseResponse<String>>(getActivity()) {

            @Override
            public Loader<Response<BaseResponse<String>>> onCreateLoader(int id, Bundle args) {
                // The request fields are read when the loader is created, so each restart sends
                // the stored phone and whatever code is in the field at that moment.
                progressDialog.finalShow(getFragmentManager());
                ResetPwdSubmitCodeRequest resetPwdSubmitCodeRequest = new ResetPwdSubmitCodeRequest();
                resetPwdSubmitCodeRequest.setMobilePhone(getMobileNum());
                resetPwdSubmitCodeRequest.setAuthCode(getAuthCode());

                AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory();
                Retrofit retrofit = retrofitFactory.createRetrofit();
                return new ConfirmForgotAuthCodeLoader(BoxApplication.getAppContext(), retrofit, resetPwdSubmitCodeRequest);
            }

            @Override
            public void onFinally() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onLoadData(BaseResponse<String> baseResponse) {
                handler.sendEmptyMessage(1);
                // Only codes 4, 5 and 6 get a reaction; any other code just closes the progress
                // dialog.
                if(baseResponse.getCode() == 4){
                    jumpForgotDone();
                }else if(baseResponse.getCode() == 5){
                    ToastUtils.getInstance().showResource(R.string.toast_verify_code_error_input_again);
                }else if(baseResponse.getCode() == 6){
                    ToastUtils.getInstance().showResource(R.string.toast_verify_code_invalid);
                }
            }
        };
    }

    private void jumpForgotDone(){
        // Posting to a new Handler on the current thread's looper runs the fragment transaction in
        // a later message, outside the loader result callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Marks this step as done in its own arguments before the replace, so a later
                // return through the back stack skips the send-result handling in initData.
                getArguments().putBoolean(IS_EXIST_KEY, true);
                getActivity().getSupportFragmentManager()
                        .beginTransaction().setTransition(4097)
                        .replace(R.id.fragment_container, ForgotPasswordDoneFragment.getInstance(getMobileNum(), getAuthCode()))
                        .addToBackStack((String) null)
                        .commit();
            }
        });
    }

    public String getAuthCode(){
        return auth_code_et.getText().toString();
    }

    public void initData() {
        // Masking needs exactly 11 characters because hideMobileStr reads up to index 11. Any
        // other length leaves the tip text as the layout set it.
        if(getMobileNum().length() == 11) {
            String mobile_tips = String.format(getString(R.string.password_auth_tips), hideMobileStr(getMobileNum()));
            forgot_auth_tips.setText(mobile_tips);
        }
        authCodeView.setAuthCodeType(1);
        authCodeView.setPhoneNum(getMobileNum());
        if(!isExist()){
            // Posted to the widget's queue, so the call runs in a later message after initData
            // returns.
            authCodeView.post(new Runnable() {
                @Override
                public void run() {
                    // 3 is the code that made ForgotPasswordPhoneFragment open this step. Any
                    // other value, including DEFAULT_VALUE, puts the widget in its
                    // failed-or-finished state with false.
                    if(getNetCode() == 3){
                        authCodeView.sendSuccess();
                    }else{
                        authCodeView.sendFailedOrFinish(false);
                    }
                }
            });
        }
        ((ForgotPasswordActivity)getActivity()).setTitle(getString(R.string.forgot_auth_code_title));
    }

    @NonNull
    private String hideMobileStr(String mobile) {
        // Keeps the first three and last four digits, so "12345678901" becomes "123****8901".
        return mobile.substring(0, 3) + "****" + mobile.substring(7, 11);
    }

    public void initListeners() {
        next_step_btn.setOnClickListener(this);
        auth_code_et.addTextChangedListener(new TextChangeListener() {
            @Override
            public void changeText(String s) {
                // The next button is enabled only when exactly 6 characters are entered; any other
                // length disables it.
                next_step_btn.setEnabled(s.length() == 6);
            }
        });
        auth_code_et.requestFocus();
    }

    @Override
    public void initPageTurnListeners() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.next_step_btn:
                // Uses the activity's loader manager with LOADER_ID. restartLoader makes each
                // click create a new loader and send a new request.
                getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks);
                break;
            default:
                break;
        }
    }

    /**
     * 设置软键盘弹起时，触摸布局隐藏键盘
     */
    private void setDismissSoftKeyBoardOutTouch(View v) {
        v.findViewById(R.id.container).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utils.hideSoftKeyboard(getActivity());
                        // Returning false leaves the touch unconsumed, so the container's other
                        // touch handling still runs after the keyboard is hidden.
                        return false;
                    }
                });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initData();
        initListeners();
    }

    @Override
    public int setInflaterId() {
        return R.layout.activity_forgot_pass_auth_code;
    }
}
