/*
 * Initializes the service for an app user as a fixed chain of steps. init stores the user id and
 * secret, start makes sure the box service runs, and then the token request and the bound-box
 * request run in turn. A valid token is cached, and the server's box list replaces the local box
 * rows before a firmware check runs through BoxHelper. Results reach the caller through the safe
 * callback delegate, and a success or failure flag is cached per token in SharedPref for
 * getInitStatus.
 */
package com.evrodor.dingbox.outInterface.outhelper;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingCareCallBack;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.retrofit.RetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.DingPlanApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqUserInfo;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ResUserToken;
import com.evrodor.dingbox.outInterface.DingCareSafeCallBackDelegate;
import com.evrodor.dingbox.util.dingbox.NetUtil;
import com.evrodor.dingbox.util.dingbox.PermissionUtil;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 初始化
 */

public class InitHelper {

    //检查版本成功
    private static final int SUCCESS = 2;
    //检查版本失败
    private static final int FAILED = 1;
    //初始化状态缓存键后缀
    public static final String INIT = "init";
    //所有成功
    private static final int ALL_SUCCESS = 4;

    //初始化回调
    private DingCareSafeCallBackDelegate dingCareSafeCallBackDelegate;
    //检查升级
    private BoxHelper versionHelper;
    /**
     * Step values for cycleGetData. Only STEP_GET_TOKEN and STEP_GET_BOX have a case there; any
     * other value falls to default and does nothing.
     */
    public static final int STEP_GET_TOKEN = 0;
    public static final int STEP_GET_BOX = 1;
    public static final int STEP_GET_MED_PLAN = 2;
    public static final int STEP_GET_MED_RECORD = 3;
    private String userId;
    private String appSecret;
    private ResBindBox localBox;
    private ResBindBox serverBox;
    /**
     * Stays 0 until the firmware check answers, then becomes SUCCESS or FAILED. start resets it to
     * 0, so handleAll waits for a fresh answer.
     */
    private int checkVersion = 0;
    private int updateCode;
    private DingBindApi dingBindApi;

    /**
     * Built once, on first use. The token request uses this plain RetrofitFactory client, while
     * the box request after it uses the AuthRetrofitFactory client below.
     */
    private DingBindApi getDingBindApi() {
        if (dingBindApi == null) {
            dingBindApi = new RetrofitFactory(DingApplication.getInstance()).create().create(DingBindApi.class);
        }
        return dingBindApi;
    }

    private DingBindApi dingAuthBindApi;


    private DingBindApi getDingAuthBindApi() {
        if (dingAuthBindApi == null) {
            dingAuthBindApi = new AuthRetrofitFactory(DingApplication.getInstance()).create().create(DingBindApi.class);
        }
        return dingAuthBindApi;
    }

    private DingPlanApi dingPlanApi;

    private DingPlanApi getDingAuthPlanApi() {
        if (dingPlanApi == null) {
            dingPlanApi = new AuthRetrofitFactory(DingApplication.getInstance()).create().create(DingPlanApi.class);
        }
        return dingPlanApi;
    }

    public static boolean getInitStatus() {
        // The flag is keyed by the current token plus INIT, so after a token change it reads false
        // until an init under the new token succeeds.
        return SharedPref.getBoolean(UserInfoUtil.getToken() + INIT, false);
    }

    /**
     * 按当前token缓存初始化状态
     */
    public void cacheInitStatus(boolean init) {
        // With no cached token nothing is written at all.
        if (!TextUtils.isEmpty(UserInfoUtil.getToken())) {
            SharedPref.setBoolean(UserInfoUtil.getToken() + INIT, init);
        }
    }

    /**
     * init
     *
     * @param userId 用户id
     */
    public void init(String userId, String secret) {
        // init must run before start: getTokenObservable reads userId and appSecret, and getBox
        // calls versionHelper, all set here.
        PermissionUtil.verifySecret(DingApplication.getInstance(), secret);
        this.userId = userId;
        this.appSecret = secret;
        versionHelper = new BoxHelper();
    }

    public void release() {
        cacheInitStatus(false);
    }

    //开始初始化
    public void start(@NonNull DingCareCallBack dingCareCallBack) {
        //重置
        checkVersion = 0;
        updateCode = 0;
        dingCareSafeCallBackDelegate = new DingCareSafeCallBackDelegate(dingCareCallBack);
        // If no box service is running, it is started first and the token step begins from
        // onStartComplete; otherwise the chain begins at once.
        if (BoxManager.getInstance(DingApplication.getInstance()).getBoxService() == null) {
            BoxManager.getInstance(DingApplication.getInstance()).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStartComplete() {
                    cycleGetData(STEP_GET_TOKEN);
                }
            });
        } else {
            cycleGetData(STEP_GET_TOKEN);
        }
    }

    public void cycleGetData(int step) {
        switch (step) {
            case STEP_GET_TOKEN:
                getToken();
                break;
            case STEP_GET_BOX:
                getBox();
                break;
            default:
                break;
        }
    }

    /**
     * Both outcome methods write the cached flag before the delegate is told the result.
     */
    private void initFailed(int failedCode) {
        cacheInitStatus(false);
        dingCareSafeCallBackDelegate.initResult(failedCode);
    }

    private void initSuccess(int failedCode) {
        cacheInitStatus(true);
        dingCareSafeCallBackDelegate.initResult(failedCode);
    }

    /**
     * 获取userToken
     */
    public void getToken() {
        getTokenObservable().subscribe(new BaseSubscriber<BaseResponse<ResUserToken>>() {
            @Override
            public void onError(Throwable error) {
                super.onError(error);
                initFailed(DingCareCallBack.DING_CARE_INIT_GET_TOKEN_ERROR);
                //获取失败时将初始化状态设置为false
                cacheInitStatus(false);
            }

            @Override
            public void onFinally() {

            }

            @Override
            public void onNext(BaseResponse<ResUserToken> baseResponse) {
                if (baseResponse.isSuccess()) {
                    //保存token值
                    UserInfoUtil.cacheToken(baseResponse.getData().getToken());
                    UserInfoUtil.cacheId(userId);
                    cycleGetData(STEP_GET_BOX);
                } else {
                    initFailed(DingCareCallBack.DING_CARE_INIT_GET_TOKEN_ERROR);
                    cacheInitStatus(false);
                }
            }
        });
    }

    public Observable<BaseResponse<ResUserToken>> getTokenObservable() {
        ReqUserInfo reqUserInfo = new ReqUserInfo();
        reqUserInfo.setAppSecret(appSecret);
        reqUserInfo.setAppUserId(userId);
        // The request runs on an io thread, and its result is delivered on the main thread.
        return getDingBindApi().getUserToken(reqUserInfo).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void getBox() {
        // Without a network, init fails with DING_CARE_NET_ERROR before any request is made.
        if (!NetUtil.netAvailable(DingApplication.getInstance())) {
            initFailed(DingCareCallBack.DING_CARE_NET_ERROR);
            return;
        }
        getDingAuthBindApi().getBindedBoxs().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<List<ResBindBox>>>() {
                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        initFailed(DingCareCallBack.DING_CARE_INIT_GET_BOX_ERROR);
                    }

                    @Override
                    public void onFinally() {

                    }

                    @Override
                    public void onNext(BaseResponse<List<ResBindBox>> baseResponse) {
                        if (baseResponse.isSuccess()) {
                            if (baseResponse.getData() != null && !baseResponse.getData().isEmpty()) {
                                // Only the first box in the list is kept as serverBox, while the
                                // whole list is inserted below.
                                serverBox = baseResponse.getData().get(0);
                                //从数据库中找到盒子
                                localBox = BoxDBController.getInstance(DingApplication.getInstance()).getBindBoxDeviceByHwid(serverBox.getHwid());
                                //解除所有数据库绑定
                                BoxDBController.getInstance(DingApplication.getInstance()).delAllByUid();
                                //重新插入盒子
                                BoxDBController.getInstance(DingApplication.getInstance()).inserDevices(baseResponse.getData());
                                //检查更新
                                versionHelper.checkVersion(new BoxHelper.CheckVersionCallBack() {
                                    @Override
                                    public void checkVersionSuccess(int result) {
                                        updateCode = result;
                                        checkVersion = SUCCESS;
                                        handleAll();
                                    }

                                    @Override
                                    public void checkVersionFailed() {
                                        checkVersion = FAILED;
                                        handleAll();
                                    }
                                });
                                // Runs right after the check starts and reports only if the check
                                // has already answered; otherwise checkVersion is still 0 and
                                // nothing happens yet.
                                handleAll();
                            } else {
                                // An empty or missing box list counts as a successful init with no
                                // box to sync.
                                initSuccess(DingCareCallBack.DING_CARE_SUCCESS);
                            }
                        } else {
                            initFailed(DingCareCallBack.DING_CARE_INIT_GET_BOX_ERROR);
                        }
                    }
                });
    }

    public void handleAll() {
        // Reports once, when the firmware check has answered.
        if (checkVersion != 0) {
            initSuccess(DingCareCallBack.DING_CARE_SUCCESS);
        }
    }
}
