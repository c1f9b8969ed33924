/*
 * Makes sure a user token is cached, fetching one from the server when none is stored. start()
 * calls signIn(), which reports onStart and then succeeds at once if UserInfoUtil already holds a
 * token. Otherwise it checks connectivity and requests a token with the app secret and user id
 * from DingManager. An 8-character token from the reply is cached through UserInfoUtil. Results
 * reach the CheckKeyListener, posted to the UI thread when ctx is a BaseActivity.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.netbase.retrofit.RetrofitFactory;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqUserInfo;
import com.evrodor.dingbox.dingbox.net.bean.ResUserToken;
import com.evrodor.dingbox.util.dingbox.NetUtil;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 检查对接方主动分配的Token
 */
public class CheckTokenProcessor extends BaseBoxProcessor {

    private static final String TAG = CheckTokenProcessor.class.getSimpleName();
    private CheckKeyListener listener;
    private DingBindApi dingBindApi;


    public CheckTokenProcessor(Context context) {
        super(context);
    }

    public CheckTokenProcessor(Context context, CheckKeyListener listener) {
        super(context);
        setListener(listener);
    }

    /**
     * Only a non-empty token of exactly 8 characters is stored. A 10-character token is ignored,
     * yet onNext still reports success, so the next signIn() requests a token again.
     */
    private void cacheToken(String token) {
        if (!TextUtils.isEmpty(token) && token.length() == 8) {
            UserInfoUtil.cacheToken(token);
        }
    }

    /**
     * Built once from the application instance rather than ctx, using RetrofitFactory, and reused
     * afterwards.
     */
    private DingBindApi getDingBindApi() {
        if (dingBindApi == null) {
            RetrofitFactory retrofitFactory = new RetrofitFactory(DingApplication.getInstance());
            dingBindApi = retrofitFactory.create().create(DingBindApi.class);
        }

        return dingBindApi;
    }

    /**
     * 对接方应该向服务端请求一个应用下的某个用户token相关的请求
     *
     * @return 装箱请求
     */
    private ReqUserInfo getUserRequst() {
        // The secret and user id come from the DingManager singleton; this method does not check
        // whether either is empty.
        ReqUserInfo reqBinInfo = new ReqUserInfo();
        reqBinInfo.setAppSecret(DingManager.getInstance(ctx.getApplicationContext()).getSecret());
        reqBinInfo.setAppUserId(DingManager.getInstance(ctx.getApplicationContext()).getUserId());
        return reqBinInfo;
    }

    /**
     * 获取Token 未登录则先登录
     */
    private void signIn() {

        if (listener != null) {
            listener.onStart();
        }
        // A cached token means no network call at all: onStart is followed directly by onSuccess.
        if (TextUtils.isEmpty(UserInfoUtil.getToken())) {
            // Without connectivity no request is sent, and ERRORCODE_CHECKTOKEN_NONET is reported
            // with subCode 0.
            if (!NetUtil.netAvailable(ctx)) {
                listenerFail(ProcessorErrorCode.ERRORCODE_CHECKTOKEN_NONET);
                return;
            } else {
                subscription = getDingBindApi().getUserToken(getUserRequst())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<BaseResponse<ResUserToken>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // A DingException passes its own code and sub-code through
                                // unchanged; every other error becomes
                                // ERRORCODE_CHECKTOKEN_UNKNOW.
                                if (e instanceof DingException) {
                                    listenerFail(((DingException) e).getErrorCode(), ((DingException) e).getSubErrorCode());
                                } else {
                                    listenerFail(ProcessorErrorCode.ERRORCODE_CHECKTOKEN_UNKNOW);
                                }
                            }

                            @Override
                            public void onNext(BaseResponse<ResUserToken> baseResponse) {
                                // Success needs both code 0 and a data object; either condition
                                // missing is reported as NORESPONSE.
                                if (baseResponse.getCode() == 0 && baseResponse.getData() != null) {
                                    String token = baseResponse.getData().getToken();
                                    cacheToken(token);
                                    listenerSuccess();
                                } else {
                                    listenerFail(ProcessorErrorCode.ERRORCODE_CHECKTOKEN_NORESPONSE);
                                }
                            }
                        });
            }
        } else {
            listenerSuccess();
        }


    }


    void listenerFail(int errorcode) {
        this.listenerFail(errorcode, 0);
    }

    @Override
    public void listenerFail(final int code, final int subCode) {
        if (listener == null) {
            return;
        }
        // Inside an activity the callback is posted to its UI thread; otherwise it runs on the
        // calling thread.
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(code, subCode);
                }
            });
        } else {
            listener.onFail(code, subCode);
        }

    }

    @Override
    public void listenerSuccess() {
        if (listener == null) {
            return;
        }

        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        } else {
            listener.onSuccess();
        }
    }

    public void setListener(CheckKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // Each call repeats the cache check and may start a new request, replacing subscription.
        signIn();
    }

    public interface CheckKeyListener {

        void onSuccess();

        void onFail(int code, int subCode);

        void onStart();
    }
}
