/*
 * Signs a user in with a phone number and password, then starts the DingManager box for that user.
 * Two text watchers keep the login button enabled only while both fields have text. A valid tap
 * packs the fields into a Bundle and restarts a LoginLoader, whose callbacks show a progress
 * dialog, store the returned token and then request the user info. Once the user id arrives it is
 * stored and passed to DingManager. The boolean "unauth" extra set by the launch helpers decides
 * whether DingManager logs out on start and whether going back may finish the screen.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.activity.BaseToolbarActivity;
import cn.lorvezo.mydoctor.base.task.BaseLoaderCallBack;
import cn.lorvezo.mydoctor.base.task.BaseSubscriber;
import cn.lorvezo.mydoctor.base.util.ToastUtils;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;

import com.evrodor.dingbox.DingManager;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.loader.LoginLoader;
import com.evrodor.dingcare.user.model.request.LoginForRequest;
import com.evrodor.dingcare.user.model.response.LoginResponse;
import com.evrodor.dingcare.user.model.response.UserInfoResponse;
import com.evrodor.dingcare.utils.CachedDataUtil;
import com.evrodor.dingbox.util.dingbox.SecurityUtil;
import com.evrodor.dingcare.utils.TextChangeListener;
import com.evrodor.dingcare.utils.Utils;
import com.evrodor.dingcare.widgets.DingCareProgressTipsDialog;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Response;
import retrofit2.Retrofit;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseToolbarActivity implements View.OnClickListener {

    /**
     * PHONE_NUM and PASS_WORD are the Bundle keys under which onClick hands the typed phone and
     * password to onCreateLoader. PHONE_INIT is an Intent extra that pre-fills the phone field in
     * onNewIntent.
     */
    public static final String PHONE_NUM = "phoneNum";
    public static final String PASS_WORD = "passWord";
    public static final String PHONE_INIT = "phoneInit";

    /**
     * Used as the loader id and as the Handler message code that dismisses the progress dialog.
     * The dialog is also created with it.
     */
    public static final int LOADER_ID = 1;
    private static final String TAG = "LoginActivity";
    private TextView forget_pwd_tv;
    private EditText phoneNumberEt;
    private EditText passwordEt;
    private TextView loginBtn;
    private LoaderManager.LoaderCallbacks<Response<LoginResponse>> loaderCallbacks;
    private DingCareProgressTipsDialog progressDialog;
    private Context mContext;
    private ImageView mImage_delete;
    /**
     * phoneNum and passNum hold the current character counts of the phone and password fields, not
     * their values. The text watchers keep them up to date and setBtnEnableStatus reads them.
     */
    private int phoneNum;
    private int passNum;

    /**
     * Dismisses the progress dialog when a LOADER_ID message arrives. Both onFinally and
     * successLogin post that message, so the dismiss runs on a later turn of the message loop
     * instead of inside the callback that asked for it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == LOADER_ID) {
                progressDialog.dismiss();
            }
        }
    };

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override protected void onStart() {
        super.onStart();
        // The password field is cleared on every start, while the phone field keeps its text.
        passwordEt.setText("");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears, through CachedDataUtil, the mobile cache that onPause writes to.
        CachedDataUtil.clearMobileCache();
    }

    @Override protected void onPause() {
        super.onPause();
        // Only a number that passes Utils.isChinaMobileNumber is cached, so a partly typed number
        // leaves the cache as it was.
        if (Utils.isChinaMobileNumber(phoneNumberEt.getText().toString())) {
            CachedDataUtil.setCachedMobile(phoneNumberEt.getText().toString());
        }
        MobclickAgent.onPause(this);
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override public int setContentViewId() {
        return R.layout.activity_login;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored Intent, so later getIntent calls read the new extras,
        // including the one isTokenInvalid checks. With FLAG_ACTIVITY_SINGLE_TOP, an instance
        // already on top receives the Intent here instead of a new instance being created.
        setIntent(intent);
        // An empty or missing PHONE_INIT leaves the fields alone. Otherwise the posted Runnable
        // runs on a later UI-thread pass: it sets the phone number, moves focus to the password
        // and forces the soft keyboard open.
        if (!TextUtils.isEmpty(getIntent().getStringExtra(PHONE_INIT))) {
            phoneNumberEt.post(new Runnable() {
                @Override public void run() {
                    phoneNumberEt.setText(getIntent().getStringExtra(PHONE_INIT));
                    passwordEt.requestFocus();
                    InputMethodManager inputMethodManager =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(phoneNumberEt,
                                InputMethodManager.SHOW_FORCED);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // back() finishes only when the "unauth" extra is false. The toolbar's navigation button
        // applies the same check.
        back();
    }

    private void back() {
        // When the screen was opened through launchForTokenChange, back() does not call finish.
        if (!isTokenInvalid()) {
            finish();
        }
    }

    @Override public void initWindows() {
    }

    /**
     * 先进行控件赋值
     */
    @Override public void initViews() {
        forget_pwd_tv = (TextView) findViewById(R.id.forget_pwd_tv);
        phoneNumberEt = (EditText) findViewById(R.id.phonenumber_et);
        passwordEt = (EditText) findViewById(R.id.password_et);
        loginBtn = (TextView) findViewById(R.id.login_btn);
        mImage_delete = (ImageView) findViewById(R.id.ding_care_login_phone_delete);
        // The delete icon starts hidden. The phone watcher shows it once the field has text, and
        // tapping it empties the phone field.
        mImage_delete.setVisibility(View.GONE);
        mImage_delete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                phoneNumberEt.setText("");
            }
        });
        initLoaderCallback();
        // The dialog is created once and reused for every login attempt. onCreateLoader shows it
        // and the LOADER_ID message dismisses it.
        progressDialog =
                    DingCareProgressTipsDialog.newInstance(LOADER_ID, getString
                    (R.string.login_progress));
        // Both counts are still 0 here, so the login button starts disabled.
        setBtnEnableStatus();
    }

    @Override public void initData() {
        // isTokenInvalid is true only for launchForTokenChange. In that case DingManager logs out
        // before the user signs in again.
        if (isTokenInvalid()) {
            DingManager.getInstance(this).logOut();
        }
    }

    @Override public void initListeners() {
        loginBtn.setOnClickListener(this);
        phoneNumberEt.addTextChangedListener(new TextChangeListener() {
            @Override public void changeText(String charSequence) {
                // Any non-empty phone text shows the delete icon, empty text hides it, and the
                // button state is rechecked.
                phoneNum = charSequence.length();
                if (phoneNum == 0) {
                    mImage_delete.setVisibility(View.GONE);
                } else {
                    mImage_delete.setVisibility(View.VISIBLE);
                }
                setBtnEnableStatus();
            }
        });
        passwordEt.addTextChangedListener(new TextChangeListener() {
            @Override public void changeText(String charSequence) {
                passNum = charSequence.length();
                setBtnEnableStatus();
            }
        });
    }

    /**
     * Reads the "unauth" extra. launch(Context, String) and the intents from LoginRegisterActivity
     * never set it, so for them it falls back to false.
     */
    private boolean isTokenInvalid() {
        return getIntent().getBooleanExtra("unauth", false);
    }

    /**
     * Opens the normal login. NEW_TASK allows starting from a non-activity Context, and SINGLE_TOP
     * routes the Intent to onNewIntent when this screen is already on top.
     */
    public static void launch(Context repository) {
        Intent intent = new Intent(repository, LoginActivity.class);
        intent.putExtra("unauth", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_SINGLE_TOP);
        repository.startActivity(intent);
    }

    /**
     * Same as launch(Context) but with "unauth" set to true. This makes initData log out of
     * DingManager and stops back() from finishing the screen.
     */
    public static void launchForTokenChange(Context repository) {
        Intent intent = new Intent(repository, LoginActivity.class);
        intent.putExtra("unauth", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_SINGLE_TOP);
        repository.startActivity(intent);
    }

    /**
     * Pre-fills the phone through PHONE_INIT. CLEAR_TOP with SINGLE_TOP removes activities above
     * an existing LoginActivity, and that instance then receives the Intent in onNewIntent.
     */
    public static void launch(Context context, String mobile) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(PHONE_INIT, mobile);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
                    .FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        toolbar.collapseActionView();
        // The toolbar content comes from base_button_toolbar. The title shows the login string,
        // the right-hand button opens RegisterActivity, and navigation calls back(), so it follows
        // the same "unauth" rule as the back key.
        getLayoutInflater().inflate(R.layout.base_button_toolbar, toolbar);
        TextView textView = (TextView) toolbar.findViewById(R.id.tool_bar_title);
        textView.setText(R.string.login);
        TextView rightTextview =
                    (TextView) toolbar.findViewById(R.id.tool_bar_right_btn);
        rightTextview.setText(R.string.register);
        rightTextview.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                RegisterActivity.launch(mContext);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                back();
            }
        });
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
    }

    private void initLoaderCallback() {
        loaderCallbacks = new BaseLoaderCallBack<LoginResponse>(this) {

            @Override
            public Loader<Response<LoginResponse>> onCreateLoader(int id,
                        Bundle args) {
                // Shows the progress dialog each time a loader is created. With null args the
                // request stays empty.
                progressDialog.finalShow(getSupportFragmentManager());
                LoginForRequest loginInfo = new LoginForRequest();
                if (args != null) {
                    loginInfo.setMobilePhone(args.getString
                                (PHONE_NUM));
                    // The request carries SecurityUtil.getMD5 of the typed password rather than
                    // the typed text itself.
                    loginInfo.setUserPasswordEnc
                                (SecurityUtil.getMD5(args.getString(PASS_WORD)));
                }
                return new LoginLoader(getApplicationContext(),
                            getRetrofit(), loginInfo);
            }

            @Override
            public void onLoadData(LoginResponse loginResponse) {
                // Code 0 is treated as success. Any other code goes to dealWithWrongCode with the
                // activity context.
                if (loginResponse.getCode() == 0) {
                    saveDataFinishSelf(loginResponse);
                } else {
                    loginResponse.dealWithWrongCode(mContext);
                }
            }

            @Override
            public void onFinally() {
                // Posts LOADER_ID so that the Handler dismisses the progress dialog.
                handler.sendEmptyMessage(LOADER_ID);
            }
        };
    }

    /**
     * Stores the token from the response. The account key and mobile come from the phone field,
     * not from the response. It then asks for the user id; nothing here finishes the activity.
     */
    private void saveDataFinishSelf(LoginResponse loginResponse) {
        UserInfoUtils.setToken(loginResponse.getData().getToken());
        UserInfoUtils.setUserAccountKey(phoneNumberEt.getText().toString());
        UserInfoUtils.setUserMobile(phoneNumberEt.getText().toString());
        fetchUserId();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                // A failing phone check shows a toast and reaches break, while a failing password
                // check returns. Only when both pass is the keyboard hidden and the loader
                // restarted.
                if (!Utils.isChinaMobileNumber(phoneNumberEt.getText()
                            .toString())) {
                    ToastUtils.getInstance()
                                .showResource(R.string.toast_phone_number_error);
                } else if (!Utils.checkPassword(passwordEt.getText()
                            .toString())) {
                    ToastUtils.getInstance()
                                .showResource(R.string.toast_password_input_error);
                    return;
                } else {
                    hideSoftInput();
                    Bundle bundle = new Bundle();
                    bundle.putString(PHONE_NUM,
                                phoneNumberEt.getText().toString());
                    bundle.putString(PASS_WORD,
                                passwordEt.getText().toString());
                    // restartLoader discards any earlier loader with LOADER_ID, so each tap sends
                    // a fresh request built from the current bundle.
                    getSupportLoaderManager().restartLoader(LOADER_ID,
                                bundle, loaderCallbacks);
                }
                break;
            case R.id.forget_pwd_tv:
                // The link is disabled at once so repeated taps cannot open several screens.
                // initPageTurnListeners is the only place it is enabled again.
                forget_pwd_tv.setEnabled(false);
                ForgotPasswordActivity.launch(mContext);
                break;
        }
    }

    /**
     * 忘记密码的点击回调
     */
    @Override public void initPageTurnListeners() {
        // Re-enables the link that onClick disabled and makes this activity its click listener.
        forget_pwd_tv.setEnabled(true);
        forget_pwd_tv.setOnClickListener(this);
    }

    /**
     * 用于按空白处隐藏软键盘
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent is reached only for touches that no view consumed. The event
        // counts as consumed once both fields are bound.
        return hideSoftInput();
    }

    /**
     * Returns false before initViews has bound the fields. Otherwise it hides the keyboard for
     * both fields' windows and returns true.
     */
    private boolean hideSoftInput() {
        if (phoneNumberEt != null && passwordEt != null) {
            InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneNumberEt.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
            return true;
        } else {
            return false;
        }
    }

    private Retrofit getRetrofit() {
        // Each call makes a new AuthRetrofitFactory; the login loader gets its Retrofit from here.
        return new AuthRetrofitFactory().getRetrofit();
    }

    /**
     * Requests the user info on the io scheduler and handles the answer on the main thread. With
     * code 0 the id is turned into a decimal string (id 42 becomes "42"), stored and passed to
     * successLogin. This callback does nothing for other codes, and errors are only printed.
     */
    private void fetchUserId() {
        AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory();
        Retrofit retrofit = authRetrofitFactory.getRetrofit();
        UserNetApi userNetApi = retrofit.create(UserNetApi.class);
        userNetApi.getUserInfoAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber<UserInfoResponse>(mContext) {
                        @Override
                        public void handleData(BaseResponse<UserInfoResponse> data) {
                            if (data.getCode() == 0) {
                                String userId = data.getData().getId() + "";
                                UserInfoUtils.setUserId(userId);
                                successLogin(userId);
                            }
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void finallyHandle() {

                        }
                    });
    }

    private void successLogin(String userId) {
        // Message 1 equals LOADER_ID, so this is the same dismiss the loader posts.
        handler.sendEmptyMessage(1);
        // In this order, DingManager is initialised with the channel token, its tasks are cleared
        // with true, and the box is started for this user id.
        DingManager.getInstance(mContext)
                    .init("YOUR_DING_CHANNEL_TOKEN");
        DingManager.getInstance(mContext).clearTask
                    (true);
        DingManager.getInstance(mContext).startDingBox(userId);
    }

    private void setBtnEnableStatus() {
        // Only emptiness is checked here; validity is checked in onClick. For example, phone "138"
        // (length 3) with an empty password (0) keeps the button disabled.
        if (phoneNum > 0 && passNum > 0) {
            loginBtn.setEnabled(true);
        } else {
            loginBtn.setEnabled(false);
        }
    }
}
