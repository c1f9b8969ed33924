/*
 * Lets the user add a family member by mobile number. The done button is enabled only while the
 * field holds exactly 11 characters, and tapping it checks the number's form before calling
 * addFamily. addFamily shows the loading dialog, sends the request on the IO scheduler and handles
 * the reply on the main thread, where the response code picks a toast and a success hides the
 * keyboard and goes back. initViews must run before addFamily because it creates the loading
 * dialog both share, and onDestroy drops any pending request.
 */
package com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyAdd;
import com.evrodor.dingbox.util.TextChangeListener;
import com.evrodor.dingbox.view.DingStatusLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 添加家人
 */

public class FamilyRecordAddFamilyFragment extends BaseFragment implements View.OnClickListener {

    private ImageView back;
    private TextView title;
    private TextView done;
    private EditText mobileEt;
    private DingStatusLayout statusLayout;

    /**
     * Response codes from the add request; they are matched in onNext's switch, and any other code
     * only dismisses the dialog.
     */
    private static final int FREQUENCY = 2;
    public static final int MOBILE_LENGTH = 11;//手机号位数
    public static final int SUCCESS = 0;
    public static final int EXISTS = 1;
    public static final int REQUESTING = 3;

    private Subscription personInfoSub;
    private DingLoaddingDialog dingLoaddingDialog;
    private DingFamilyApi dingFamilyApi;

    @Override
    public void initData() {

    }

    /**
     * Builds the API client from the application context on first use and reuses it afterwards.
     */
    private DingFamilyApi getDingPersonInfoApi() {
        if (null == dingFamilyApi) {
            dingFamilyApi = new AuthRetrofitFactory(getActivity().getApplicationContext()).create
                    ().create(DingFamilyApi.class);
        }
        return dingFamilyApi;
    }

    /**
     * Only the length and the first character are checked: an 11-character string starting with
     * '1' passes, while null, a 10-character string or one starting with another character fails.
     */
    public static boolean isChinaMobileNumber(String number) {
        return null != number && number.length() == MOBILE_LENGTH && number.charAt(0) == '1';
    }

    public void addFamily(String mobile) {
        dingLoaddingDialog.show(getChildFragmentManager(),
                dingLoaddingDialog.getClass().getSimpleName());
        // The subscription is kept so onDestroy can cancel it if the fragment goes away before the
        // reply arrives.
        personInfoSub = getDingPersonInfoApi().addFamilyMember
                (new ReqFamilyAdd(mobile)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<String>>() {
                    @Override
                    public void onFinally() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The base subscriber's error handling runs first; the dialog is then
                        // dismissed so the screen is usable again.
                        dingLoaddingDialog.dismiss();
                    }

                    @Override
                    public void onNext(BaseResponse<String> baseResponse) {
                        dingLoaddingDialog.dismiss();
                        switch (baseResponse.getCode()) {
                            case EXISTS:
                                DingToast.show(R.string.ding_person_info_add_family_have);
                                break;
                            case SUCCESS:
                                DingToast.show(R.string
                                        .ding_person_info_add_family_wait_verify);
                                // This Handler is created on the main thread, where observeOn
                                // delivers onNext, so hiding the keyboard and going back run on a
                                // later pass of that thread's queue rather than inside this
                                // callback.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((InputMethodManager) getActivity().getSystemService(Context
                                                .INPUT_METHOD_SERVICE))
                                                .hideSoftInputFromWindow(getActivity()
                                                        .getCurrentFocus().getWindowToken(), 0);
                                        getActivity().onBackPressed();
                                    }
                                });


                                break;
                            case REQUESTING:
                                DingToast.show(R.string
                                        .ding_person_info_add_family_repeat);
                                break;
                            case FREQUENCY:
                                DingToast.show(R.string
                                        .ding_person_info_add_family_frequently);
                                break;
                        }
                    }
                });
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_record_add;
    }

    @Override
    public void initViews(View view) {
        dingLoaddingDialog = new DingLoaddingDialog();
        back = (ImageView) view.findViewById(R.id.iv_back);
        title = (TextView) view.findViewById(R.id.tv_title);
        done = (TextView) view.findViewById(R.id.tv_next);
        statusLayout = (DingStatusLayout) view.findViewById(R.id.status_container);
        mobileEt = (EditText) view.findViewById(R.id.family_mobile);
        title.setText(R.string.ding_person_info_add_family);
        done.setText(R.string.ding_record_list_add);
        back.setOnClickListener(this);
        done.setOnClickListener(this);
        // The button starts disabled and grey and stays that way until the text watcher sees
        // exactly MOBILE_LENGTH characters; deleting a character disables it again.
        done.setEnabled(false);
        done.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));
        mobileEt.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == MOBILE_LENGTH) {
                    done.setEnabled(true);
                    done.setTextColor(getResources().getColor(R.color.ding_textcolor_blue_style1));
                } else {
                    done.setEnabled(false);
                    done.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));
                }
            }
        });

        // Posting to the field defers focus and the forced keyboard until the view is in the
        // window, where those requests can take effect.
        mobileEt.post(new Runnable() {
            @Override
            public void run() {
                mobileEt.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mobileEt,
                        InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        statusLayout.checkStatusNoConn(false, 2);
    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showBTOpen() {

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
    public void onClick(View v) {
        // The keyboard is hidden before leaving so it doesn't stay open over the previous screen.
        if (v.getId() == R.id.iv_back) {
            ((InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(), 0);
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.tv_next) {
            // The enabled button only guarantees the length, so the first-character check here
            // decides between sending the request and showing the invalid-number toast.
            if (isChinaMobileNumber(mobileEt.getText().toString())) {
                addFamily(mobileEt.getText()
                        .toString());
            } else {
                DingToast.show(R.string.ding_person_info_invalid_phone);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops onNext or onError from touching the dialog or activity after the
        // fragment is destroyed.
        if (null != personInfoSub && !personInfoSub.isUnsubscribed()) {
            personInfoSub.unsubscribe();
        }
    }
}
