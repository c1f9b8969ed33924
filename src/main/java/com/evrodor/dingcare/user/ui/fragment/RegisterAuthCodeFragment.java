/*
 * Runs the first registration step: it collects a mobile number and a six-character verification
 * code and confirms them with the server through a loader. The text listeners and the agreement
 * checkbox update shared flags, and each change funnels into checkNextStep, which enables the
 * next-step button. Tapping the button restarts the loader, which shows a progress dialog and
 * builds the request from the current field text. handlerDismiss hides the dialog in both
 * onLoadData and onFinally. Result code 0 stores the token and account key, then moves to
 * RegisterDoneFragment on the back stack, while codes 5 and 6 show toasts.
 */
package com.evrodor.dingcare.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.fragment.BaseFragment;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.base.util.ToastUtils;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;

import com.evrodor.dingcare.BoxApplication;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.RegisterConfirmAuthLoader;
import com.evrodor.dingcare.user.model.request.RegisterConfirmRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;
import com.evrodor.dingcare.user.ui.activity.LoadWebViewActivity;
import com.evrodor.dingcare.user.ui.activity.RegisterActivity;
import com.evrodor.dingcare.utils.CachedDataUtil;
import com.evrodor.dingcare.utils.TextChangeListener;
import com.evrodor.dingcare.utils.Url;
import com.evrodor.dingcare.utils.Utils;
import com.evrodor.dingcare.widgets.AuthCodeView;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;

import retrofit2.Response;

public class RegisterAuthCodeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "RegisterAuthCodeFragment";
    /**
     * The value 100 is shared with RegisterDoneFragment and with the literal in
     * RegisterInviteCodeFragment; all three restart loaders on the activity's loader manager, so
     * each restart replaces whatever loader held this id.
     */
    public static final int LOADER_ID = 100;

    private EditText phone_number_et;
    private CheckBox user_agree_cb;
    private TextView next_step_btn;
    private EditText auth_code_et;
    private AuthCodeView authCodeView;
    private Context mContext;

    private DingCareProgressTipsDialog progressDialog;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Messages other than what == 1 are ignored.
     */
    Handler handlerDismiss = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Both flags start false, so the button stays disabled until each text listener has seen a
     * valid value.
     */
    boolean isMobileAvailable = false;
    boolean isAuthCodeAvailable = false;
    private Handler handler;
    /**
     * Built in initView and handed to restartLoader by startConfirmAuthCode.
     */
    private LoaderManager.LoaderCallbacks<Response<LoginResponse>> loaderCallbacks;
    private TextView user_agree_tv;

    public RegisterAuthCodeFragment () {
    }

    @Override
    public int setInflaterId() {
        return R.layout.fragment_register;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        initView(view);
        initListeners();
    }

    @Override
    public void initPageTurnListeners() {
        // Re-enables the agreement link, which onClick disables when it opens the rules page.
        user_agree_tv.setEnabled(true);
        user_agree_tv.setOnClickListener(this);
    }

    public void initView(View container) {

        handler = new Handler();

        phone_number_et = (EditText) container.findViewById(R.id.phonenumber_et);
        user_agree_cb = (CheckBox) container.findViewById(R.id.id_agree_cb);
        next_step_btn = (TextView) container.findViewById(R.id.next_step_btn);
        auth_code_et = (EditText) container.findViewById(R.id.auth_code_et);
        authCodeView = (AuthCodeView) container.findViewById(R.id.auth_code);
        user_agree_tv = (TextView) container.findViewById(R.id.user_agree_tv);

        setDismissSoftKeyBoardOutTouch(container);
        setTextBlue();

        // A single dialog is created per view and reused for every confirm request.
        progressDialog= DingCareProgressTipsDialog.newInstance(1, getString(R.string.confirming));

        loaderCallbacks = new BaseLoaderCallBack<LoginResponse>(getActivity()) {
            @Override
            public Loader<Response<LoginResponse>> onCreateLoader(int id, Bundle args) {

                // Shown whenever the loader is created, which happens on each next-step tap
                // through restartLoader.
                progressDialog.finalShow(getFragmentManager());

                // The request captures the field text at loader creation, so it sends whatever is
                // typed when the button is pressed.
                RegisterConfirmRequest request = new RegisterConfirmRequest();
                request.setMobileNum(phone_number_et.getText().toString());
                request.setAuthCode(auth_code_et.getText().toString());
                RegisterConfirmAuthLoader registerConfirmAuthLoader =
                        new RegisterConfirmAuthLoader(BoxApplication.getAppContext(),
                                new AuthRetrofitFactory().createRetrofit(), request);
                return registerConfirmAuthLoader;
            }

            @Override
            public void onLoadData(LoginResponse response) {
                handlerDismiss.sendEmptyMessage(1);
                // Code 0 is success, 5 means a wrong code and 6 an invalid one; any other code
                // only dismisses the dialog, with no toast.
                if (response.getCode() == 0) {
                    saveDataJump(response);
                } else if (response.getCode() == 5) {
                    ToastUtils.getInstance().showResource(R.string.toast_verify_code_error_input_again);
                } else if (response.getCode() == 6) {
                    ToastUtils.getInstance().showResource(R.string.toast_verify_code_invalid);
                }
            }

            @Override
            public void onFinally() {
                handlerDismiss.sendEmptyMessage(1);
            }
        };

        authCodeView.setAuthCodeType(0);
        setActivityTitle(getString(R.string.register_auth_code));
    }

    public void setActivityTitle(String title){
        //更改标题
        RegisterActivity registerActivity
                = (RegisterActivity) getActivity();
        registerActivity.setTitle(title);
    }

    private void saveDataJump(LoginResponse response) {
        // The token and account key are stored before the screen changes. The key is read from the
        // phone field when the response arrives, not copied from the request.
        UserInfoUtils.setToken(response.getData().getToken());
        UserInfoUtils.setUserAccountKey(phone_number_et.getText().toString());
        // Posting defers the fragment transaction to a later pass of the message loop, outside the
        // loader callback that delivered the response.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // addToBackStack lets Back return to this step from the password page.
                getActivity().getSupportFragmentManager().beginTransaction().
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                        replace(R.id.fragment_container,new RegisterDoneFragment()).addToBackStack(null).commit();
            }
        });
    }


    public void initListeners() {

        // This post and the one below go into the same view queue and run in order: the fields are
        // cleared first, then the cached mobile is filled in. The listeners are registered
        // synchronously before either post runs, so the fill updates isMobileAvailable and the
        // auth code view.
        phone_number_et.post(new Runnable() {
            @Override
            public void run() {
                phone_number_et.setText("");
                auth_code_et.setText("");
            }
        });

        next_step_btn.setOnClickListener(this);

        user_agree_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkNextStep();
            }
        });

        phone_number_et.addTextChangedListener(new TextChangeListener() {
            @Override
            public void changeText(String changedText) {
                // The auth code view receives every change, including invalid numbers, while only
                // the flag reflects validity.
                isMobileAvailable = Utils.isChinaMobileNumber(changedText);
                checkNextStep();
                authCodeView.setPhoneNum(changedText);
            }
        });

        auth_code_et.addTextChangedListener(new TextChangeListener() {
            @Override
            public void changeText(String changedText) {
                // Only the length is checked, so "12345" gives false and "123456" gives true; the
                // characters are not validated here.
                isAuthCodeAvailable = changedText.length() == 6;
                checkNextStep();
            }
        });
        phone_number_et.post(new Runnable() {
            @Override
            public void run() {
                phone_number_et.setText(CachedDataUtil.getCachedMobile());
                // Places the cursor after the cached number.
                phone_number_et.setSelection(CachedDataUtil.getCachedMobile().length());
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_agree_tv:
                // Disabling the link stops repeated taps from launching several web pages.
                user_agree_tv.setEnabled(false);
                LoadWebViewActivity.launch(mContext, getString(R.string.registrule), Url.REGISTER_ATTENTION);
                break;
            case R.id.next_step_btn:
                startConfirmAuthCode();
                break;
        }
    }

    private void setDismissSoftKeyBoardOutTouch(View container) {
        container.findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so normal touch handling continues
                // after the keyboard is hidden.
                Utils.hideSoftKeyboard(getActivity());
                return false;
            }
        });
    }

    private void  startConfirmAuthCode() {
        // restartLoader discards any earlier loader with this id, so each tap sends a fresh
        // request built from the current fields.
        getActivity().getSupportLoaderManager().
                        restartLoader(LOADER_ID, null, loaderCallbacks);
    }

    public void checkNextStep() {
        // All three conditions must hold: a valid mobile number, a checked agreement box and a
        // six-character code.
        if (isMobileAvailable && user_agree_cb.isChecked() && isAuthCodeAvailable) {
            next_step_btn.setEnabled(true);
        } else {
            next_step_btn.setEnabled(false);
        }
    }

    private void setTextBlue() {
        SpannableString sp = new SpannableString(user_agree_tv.getText());
        // The span colours characters 3 through 10 (the end index 11 is exclusive), so the
        // agreement text must be at least 11 characters long or setSpan throws
        // IndexOutOfBoundsException.
        sp.setSpan(new ForegroundColorSpan(getResources().
                        getColor(R.color.btn_blue_corner_normal)),
                3,11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        user_agree_tv.setText(sp);
    }

}
