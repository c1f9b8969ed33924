/*
 * Lets the user enter a mobile number, request an SMS verification code for it, and submit that
 * code to the server. initData builds a 60-second countdown, and the code-request path starts it
 * when the server reports the SMS was sent. initViews wires text watchers that gate the code
 * button on an 11-character number and the save button on a 4-character code. onClick checks the
 * number with isChinaMobileNumber before either request; both requests use a lazily built API, run
 * on the io scheduler and deliver on the main thread behind a loading dialog. After a successful
 * submit, the isFromFamily argument decides whether the number goes to the cached PersonInfo and
 * family activity or to the cached PersonInfoFragment.
 */
package com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.DingPersonInfoApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqAuthCode;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.activity.FamilyRecordListActivity;
import com.evrodor.dingbox.util.TextChangeListener;
import com.evrodor.dingbox.view.DingStatusLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 输入手机号码的segment。调取服务端接口获取验证码，并调用接口提交验证码。
 */

public class PersonInfoMobileFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backBtn;
    private TextView title, saveBtn;
    private EditText mobileEt, authCodeEt;
    private TextView authCodeBtn;
    private DingStatusLayout statusLayout;
    /**
     * Read from the arguments in initViews; after a successful submit it picks which screen
     * receives the verified number.
     */
    private boolean isFromFamily;
    /**
     * Same key that setFromFamily and initViews use, though they write the string literally rather
     * than through this constant.
     */
    public static final String IS_FROM_FAMILY = "isFromFamily";
    /**
     * 验证码倒计时的模型
     */
    private CountDownTimer countDownTimer;
    private DingPersonInfoApi dingPersonInfoApi;
    private DingLoaddingDialog dingLoaddingDialog;



    /**
     * Built on first use and then reused for both requests; it calls getActivity(), so it is only
     * reached while the fragment is attached.
     */
    private DingPersonInfoApi getDingPersonInfoApi() {
        if (null == dingPersonInfoApi) {
            dingPersonInfoApi = new AuthRetrofitFactory(getActivity().getApplicationContext()).create().create(DingPersonInfoApi.class);
        }
        return dingPersonInfoApi;
    }

    @Override
    public void showDeviceNoConnect() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showBTOpen() {

    }

    /**
     * An empty arguments bundle is set here so setFromFamily can put into getArguments() before
     * the fragment is shown, and initViews can read it without a null check.
     */
    public PersonInfoMobileFragment(){
        setArguments(new Bundle());
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_person_info_mobile;
    }

    @Override
    public void initData() {
        // 60000 ms in 1000 ms ticks; created here but started only in getAuthCode on server code
        // 2. A tick at 59500 ms shows "59s", because integer division drops the fraction.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling on every tick overrides the mobile text watcher, which would otherwise
                // re-enable the button mid-countdown when the number is edited back to 11
                // characters.
                authCodeBtn.setEnabled(false);
                authCodeBtn.setText(String.format("%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button can be used again and offers a resend.
                authCodeBtn.setEnabled(true);
                authCodeBtn.setText(R.string.ding_person_info_resend);
            }
        };
    }

    @Override
    public void onDestroyView() {
        // Cancelled here so no further onTick or onFinish touches authCodeBtn after its view is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void initViews(View parent) {
        backBtn= (ImageView)parent.findViewById(R.id.iv_back);
        title= (TextView)parent.findViewById(R.id.tv_title);
        saveBtn= (TextView)parent.findViewById(R.id.tv_next);
        statusLayout = (DingStatusLayout)parent.findViewById(R.id.status_container);
        authCodeBtn = (TextView)parent.findViewById(R.id.auth_code);
        mobileEt = (EditText)parent.findViewById(R.id.person_mobile);
        authCodeEt = (EditText)parent.findViewById(R.id.person_auth_code);
        // Defaults to false when setFromFamily was never called.
        isFromFamily =getArguments().getBoolean("isFromFamily",false);
        authCodeBtn.setText(R.string.ding_person_info_get_code);
        title.setText(R.string.ding_person_mobile_title);
        saveBtn.setText(R.string.ding_save);
        dingLoaddingDialog = new DingLoaddingDialog();
        backBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        authCodeBtn.setOnClickListener(this);
        // The button is enabled only at exactly 11 characters; the leading-'1' rule is checked
        // later in onClick via isChinaMobileNumber.
        mobileEt.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // 手机号不是11位时，不让获取验证码
                authCodeBtn.setEnabled(!(s.length() != 11));
            }
        });
        // Save starts disabled and greyed; the auth code watcher below enables it only when
        // exactly 4 characters are entered.
        saveBtn.setEnabled(false);
        saveBtn.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));
        authCodeEt.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length()==4){
                    saveBtn.setEnabled(true);
                    saveBtn.setTextColor(getResources().getColor(R.color.ding_textcolor_blue_style1));
                }else {
                    saveBtn.setEnabled(false);
                    saveBtn.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));
                }
            }
        });

        // Posted to the view's queue so focus and the forced soft keyboard are requested after the
        // view is attached, not during initViews.
        mobileEt.post(new Runnable() {
            @Override
            public void run() {
                mobileEt.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mobileEt, InputMethodManager.SHOW_FORCED);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
        statusLayout.checkStatusNoConn(false,2);
    }

    /**
     * 验证是否为以1开头的11位手机号码。
     *
     * @param phone 需要验证的手机号码
     * @return 是否是以1开头的11位手机号码
     */
    public static boolean isChinaMobileNumber(String phone) {
        // True only for a non-null string of length 11 whose first character is '1'; "13800000000"
        // passes, "23800000000" and a 10-character "1380000000" fail.
        return !(phone == null || phone.length() != 11) && (phone.charAt(0) == '1');
    }

    @Override
    public void onClick(View view) {
        // Hides the soft keyboard before handing back navigation to the activity.
        if (view.getId() == R.id.iv_back) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(), 0);
            getActivity().onBackPressed();
        } else if (view.getId() == R.id.tv_next) {//提交
            String mobile = mobileEt.getText().toString();
            // The code is sent as typed; its 4-character length is ensured only by save being
            // enabled.
            if (isChinaMobileNumber(mobile))
                sendAuthCode(mobile, authCodeEt.getText().toString());// 提交验证码
            else
                DingToast.show(R.string.ding_person_info_invalid_phone);//不是有效的手机号
        } else if (view.getId() == R.id.auth_code) {//获取验证码
            String mobile = mobileEt.getText().toString();
            if (isChinaMobileNumber(mobile))
                getAuthCode(mobile);// 获取验证码
            else
                DingToast.show(R.string.ding_person_info_invalid_phone);
        }
    }

    private void getAuthCode(String mobile) {
        // Shown on the child fragment manager; onFinally of the subscriber dismisses it.
        dingLoaddingDialog.show(getChildFragmentManager(), dingLoaddingDialog.getClass().getSimpleName());
        getDingPersonInfoApi().sendAuthCode(new ReqAuthCode().requestCode(mobile))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A failed request leaves the button usable with the resend label so the
                        // user can retry at once.
                        authCodeBtn.setEnabled(true);
                        authCodeBtn.setText(R.string.ding_person_info_resend);
                    }

                    @Override
                    public void onFinally() {
                        dingLoaddingDialog.dismiss();
                    }

                    @Override
                    public void onNext(BaseResponse<String> baseResponse) {
                        // Code 2 starts the countdown and returns early so the ticks keep the
                        // button disabled; codes 1, 4, 5 and any other value fall through and
                        // re-enable it with the resend label.
                        if (baseResponse.getCode() == 1) {
                            DingToast.show(R.string.ding_person_info_have_confirmed);
                        } else if (baseResponse.getCode() == 2) {//短信发送成功
                            countDownTimer.start();
                            DingToast.show(R.string.ding_person_info_have_sended_code);
                            return;
                        } else if (baseResponse.getCode() == 4) {
                            DingToast.show(R.string.ding_person_info_have_used);
                        } else if (baseResponse.getCode() == 5) {
                            DingToast.show(R.string.ding_person_info_send_code_error);
                        }
                        authCodeBtn.setEnabled(true);
                        authCodeBtn.setText(R.string.ding_person_info_resend);
                    }
                });
    }

    private void sendAuthCode(final String mobile, String authCode) {
        dingLoaddingDialog.show(getChildFragmentManager(), dingLoaddingDialog.getClass().getSimpleName());
        // The mobile and code are posted together; the server result code chooses the outcome in
        // onNext.
        getDingPersonInfoApi().submitAuthCode(new ReqAuthCode().submitCode(mobile, authCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onFinally() {
                        dingLoaddingDialog.dismiss();
                    }

                    @Override
                    public void onNext(BaseResponse<String> stringBaseResponse) {
                        // Code 0 means verified; codes 1, 3 and 4 show a message, and any other
                        // code shows nothing and leaves the screen as it is.
                        if (stringBaseResponse.getCode() == 0) {
                            DingToast.show("验证成功");
                                //隐藏软键盘
                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                                .getWindowToken(), 0);

                            // The delayed run is posted on the main thread's looper; after 500 ms
                            // the fragment may already be detached, hence the check below.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Returning here avoids storing the number or navigating once
                                    // the fragment has left its activity.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // In the family flow the cached PersonInfo is updated and
                                    // re-cached, and the hosting activity, which must be a
                                    // FamilyRecordListActivity for the cast to hold, switches back
                                    // to its normal fragment.
                                    if (isFromFamily){
                                        PersonInfo personInfo= PersonInfo.getCached();
                                        personInfo.setMobileNum(mobile);
                                        PersonInfo.cachePersonInfo(personInfo);
                                        ((FamilyRecordListActivity) getActivity())
                                                .showNormalFragment();
                                    }else {
                                        // Otherwise the number is written into the cached
                                        // PersonInfoFragment before popping back to it.
                                        PersonInfoFragment.getCachedInstance(getActivity())
                                                .setPersonMobile(mobile);
                                        getActivity().onBackPressed();
                                    }
                                }
                            }, 500);

                        }
                        else if (stringBaseResponse.getCode()== 1)
                            DingToast.show("此号码已经验证过了");
                        else if (stringBaseResponse.getCode() == 3)
                            DingToast.show("验证码错误");
                        else if (stringBaseResponse.getCode() == 4) {
                            DingToast.show("此号码已被其他人使用");
                        }
                    }
                });
    }

    /**
     * Writes into the bundle the constructor created; it must be called before initViews, which is
     * the only place the flag is read.
     */
    public void setFromFamily(boolean isFromfamily){
       getArguments().putBoolean("isFromFamily",isFromfamily);
    }
}
