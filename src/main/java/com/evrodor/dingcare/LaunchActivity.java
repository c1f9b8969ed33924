/*
 * Splash screen that decides where the app goes after launch. It goes full screen, sets up
 * analytics and starts an update check. It also posts a three-second timer, and HAVE_JUMP links
 * the two so that showing an update dialog stops the timer's jump. Routing goes to login when
 * there is no token; otherwise it fetches the user info off the main thread. A successful fetch
 * stores the id and opens the box screen; a failed fetch goes to login, or on a network error
 * falls back to an id saved earlier.
 */
package com.evrodor.dingcare;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.Net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.mydoctor.base.task.BaseSubscriber;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import cn.lorvezo.mydoctor.updater.Updater;

import com.evrodor.dingbox.DingManager;
import com.evrodor.dingcare.user.model.UserNetApi;
import com.evrodor.dingcare.user.model.response.UserInfoResponse;
import com.evrodor.dingcare.user.ui.activity.LoginRegisterActivity;
import com.evrodor.dingcare.utils.Constants;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Becomes true when an update dialog is shown or when the timer fires, so the timer starts
     * routing at most once; cancelUpdate calls verifyJump without reading this flag.
     */
    private boolean HAVE_JUMP = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        getSupportActionBar().hide();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AnalyticsConfig.setAppkey(getApplicationContext(), "YOUR_UMENG_APP_KEY");
        AnalyticsConfig.setChannel(Constants.YOUMENG_CHANNEL);
        MobclickAgent.openActivityDurationTrack(false);
        //检查更新
        Updater updater = new Updater(this);
        updater.checkUpdate(new Updater.UpdaterCallback() {
            @Override
            public void showUpdateDialog() {
                HAVE_JUMP = true;
            }

            @Override
            public void cancelUpdate() {
                verifyJump();
            }
        });
        // Example: if the update dialog appears at one second, HAVE_JUMP is already true when the
        // runnable fires at three seconds, so it does nothing and routing waits for cancelUpdate.
        handler.postDelayed(jumpRunnable, 3000);
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so jumpRunnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            if (!HAVE_JUMP) {
                HAVE_JUMP = true;
                verifyJump();
            }
        }
    };

    private void verifyJump() {
        //如果没有登录，跳转到登录界面
        String token = UserInfoUtils.getToken();
        // isEmpty is true for both a null and a zero-length token, so either sends the user to
        // login without a network call.
        if (TextUtils.isEmpty(token)) {
            startActivity(new Intent(this, LoginRegisterActivity.class));
            finish();
        } else {
            fetchUserInfo();
        }
    }

    private void fetchUserInfo() {
        AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory();
        UserNetApi userNetApi = retrofitFactory.createRetrofit().create(UserNetApi.class);
        // The request runs on the IO scheduler and its callbacks come back on the main thread, so
        // they can start activities directly.
        userNetApi.getUserInfoAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<UserInfoResponse>(this) {
                    @Override
                    public void finallyHandle() {
                    }

                    @Override
                    public void handleData(BaseResponse<UserInfoResponse> response) {
                        // Only code 0 counts as success. Other codes go to the login screen,
                        // unless the auth check has already cleared the token and opened it.
                        if (response.getCode() == 0) {
                            // The concatenation with "" stores the id as a String, which getUserId
                            // later returns to startIntoActivity and to the onError fallback.
                            UserInfoUtils.setUserId(response.getData().getId() + "");
                            startIntoActivity();
                        } else if (!UserInfoUtils.isTokenEmpty()) {
                            startActivity(new Intent(LaunchActivity.this, LoginRegisterActivity.class));
                            LaunchActivity.this.finish();
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // On a network error, the user id saved by an earlier successful fetch is
                        // used instead. With no saved id, the login screen is opened.
                        String userId = UserInfoUtils.getUserId();
                        if (!TextUtils.isEmpty(userId)) {
                            startIntoActivity();
                        } else {
                            startActivity(new Intent(LaunchActivity.this, LoginRegisterActivity.class));
                            LaunchActivity.this.finish();
                        }
                    }
                });
    }

    private void startIntoActivity() {
        DingManager.getInstance(LaunchActivity.this).init("YOUR_DING_APP_KEY");
        // clearTask(true) is applied to the same manager instance before startDingBox, so the task
        // setting is in place when the box screen opens.
        DingManager.getInstance(LaunchActivity.this).clearTask(true);
        DingManager.getInstance(LaunchActivity.this).startDingBox(UserInfoUtils.getUserId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops the three-second jump from firing after the activity
        // is gone, for example when routing finished early or the user left the splash.
        handler.removeCallbacks(jumpRunnable);
        handler = null;
    }
}
