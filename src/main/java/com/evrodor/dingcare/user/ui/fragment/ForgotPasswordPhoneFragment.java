/*
 * First step of the forgotten-password flow: the user enters a phone number, which is checked
 * locally and then sent to request an auth code. initData prefills the cached mobile number and
 * builds the loader callbacks. The click listener, set in initPageTurnListeners, validates the
 * number before restarting loader LODER_ID. A response code of 3 replaces this fragment with
 * ForgotPasswordAuthCodeFragment on the back stack, code 2 shows a not-registered toast and any
 * other code shows a send-failed toast.
 */
package com.evrodor.dingcare.user.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.fragment.BaseFragment;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.base.util.ToastUtils;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.loader.ForgotForAuthLoader;
import com.evrodor.dingcare.user.ui.activity.ForgotPasswordActivity;
import com.evrodor.dingcare.utils.CachedDataUtil;
import com.evrodor.dingcare.utils.TextChangeListener;
import com.evrodor.dingcare.utils.Utils;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ForgotPasswordPhoneFragment extends BaseFragment implements View.OnClickListener {

    public static final int LODER_ID = 110;
    private TextView next_step_btn;
    private EditText phonenumber_et;
    public static final int ERROR_PHONE = 1;
    public static final int NO_REGISTER = 2;
    private DingCareProgressTipsDialog progressDialog;

    BaseLoaderCallBack loaderCallbacks;

    /**
     * Message 1 dismisses progressDialog, which initViews creates before the loader callbacks can
     * run.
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

    public void initViews(View v) {
        next_step_btn = (TextView) v.findViewById(R.id.next_step_btn);
        phonenumber_et = (EditText) v.findViewById(R.id.phonenumber_et);
        ((ForgotPasswordActivity) getActivity()).setTitle(getString(R.string.forgot_input_mobile_title));

        progressDialog = DingCareProgressTipsDialog.newInstance(1,
                getString(R.string.sending_text));
    }

    public void initData() {
        // Disabled first. The text listener is added before the cached number is filled in, so
        // setText then enables the button whenever that number is non-empty.
        next_step_btn.setEnabled(false);
        phonenumber_et.addTextChangedListener(new TextChangeListener() {
            @Override
            public void changeText(String s) {
                // Any non-empty text enables the button; onClick checks the format.
                next_step_btn.setEnabled(s.length() > 0);
            }
        });
        phonenumber_et.setText(CachedDataUtil.getCachedMobile());
        // Puts the cursor after the prefilled number.
        phonenumber_et.setSelection(CachedDataUtil.getCachedMobile().length());

        loaderCallbacks = new BaseLoaderCallBack<BaseResponse<String>>(getActivity()) {

            @Override
            public Loader<Response<BaseResponse<String>>> onCreateLoader(int id, Bundle args) {
                progressDialog.finalShow(getFragmentManager());
                AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory();
                Retrofit authFactory = authRetrofitFactory.createRetrofit();
                ForgotForAuthLoader forgotForAuthLoader = new ForgotForAuthLoader(getContext(), authFactory);
                // The number is read from the field when the loader is created, which is the same
                // text onClick has just validated.
                forgotForAuthLoader.setMobile(phonenumber_et.getText().toString());
                return forgotForAuthLoader.getAuthLoader();
            }

            @Override
            public void onFinally() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onLoadData(final BaseResponse<String> baseResponse) {
                handler.sendEmptyMessage(1);
                if (baseResponse.getCode() == 3) {
                    // A new Handler defers the transaction to a later message rather than
                    // committing inside the result callback. The phone is read from the field
                    // again at that point, and code 3 is passed on as the auth step's net code.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction().setTransition(4097)
                                    .replace(R.id.fragment_container, ForgotPasswordAuthCodeFragment.getInstance(phonenumber_et.getText().toString(), baseResponse.getCode())).addToBackStack((String) null)
                                    .commit();
                        }
                    });
                } else if (baseResponse.getCode() == 2) {
                    ToastUtils.getInstance().showResource(R.string.toast_phone_num_not_register);
                } else {
                    ToastUtils.getInstance().showResource(R.string.authcode_send_failed);
                }
            }
        };
    }

    public void initListeners() {

    }

    @Override
    public void initPageTurnListeners() {
        // The click listener is attached here because initListeners is empty. onViewCreated does
        // not call this method itself.
        next_step_btn.setOnClickListener(this);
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
        return R.layout.activity_forgot_password;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step_btn:
                // Only numbers that pass isChinaMobileNumber start a request; any other text shows
                // a format toast and no loader runs.
                if (!Utils.isChinaMobileNumber(phonenumber_et.getText().toString())) {
                    ToastUtils.getInstance().showResource(R.string.toast_phone_number_error);
                } else {
                    getActivity().getSupportLoaderManager().restartLoader(LODER_ID, null, loaderCallbacks);
                }
                break;
            default:
                break;
        }
    }
}
