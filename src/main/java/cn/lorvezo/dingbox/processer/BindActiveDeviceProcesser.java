/*
 * Binds a Bluetooth box to the current user by running a chain of box commands and server calls,
 * then stores the resulting settings and reports the outcome to a listener. start() makes sure the
 * box service exists, launching it first if needed, and then calls startBind(), which checks
 * Bluetooth and picks one of two RxJava pipelines by the box status. When the status is 1, the
 * token already held in boxInfo is used: connect, enable notifications, then send the bind command
 * stamped with the current time in seconds. Otherwise a box token is first requested from the
 * server, then the chain connects, enables notifications, reads box info, binds, reports the bind
 * status to the server and writes the token to the local database. A failing step raises a
 * DingException with its own code, and the final subscriber passes that to notifyErrorDetail; data
 * moves between steps through the boxInfo, boxSetting and dingBoxInfo fields.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;
import android.util.Log;

import cn.lorvezo.boxble.modle.BoxConfigInfo;
import cn.lorvezo.boxble.modle.DingBoxInfo;
import cn.lorvezo.boxble.order.bean.BoxSettingInfo;
import cn.lorvezo.boxble.order.command.BindBoxOrderCommand;
import cn.lorvezo.boxble.order.command.ConnectCommand;
import cn.lorvezo.boxble.order.command.GetBoxInfoOrderCommand;
import cn.lorvezo.boxble.order.command.NotifyCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.utils.BLESupportChecker;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.data.api.DingBindApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.data.request.ReqHwid;
import cn.lorvezo.dingbox.data.request.ReqUpdateRemoteBindStatus;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBoxToken;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 绑定处理器：状态为1时直接连接盒子并绑定，
 * 否则先调用服务器API获取盒子Token再绑定。
 * 绑定逻辑包含：
 * 连接设备
 * 发送通知
 * 获取盒子信息(DingBoxInfo)
 * 绑定设备(BoxSetting)
 * 更新服务器绑定状态
 * 更新响应数据库
 */
public class BindActiveDeviceProcesser extends Processer {
    final static String TAG = BindActiveDeviceProcesser.class.getSimpleName();

    /**
     * Created on first use by getBindApi and then shared by both server calls in requestToken.
     */
    private DingBindApi bindApi;

    /**
     * Last value produced by getTimestamp, in whole seconds.
     */
    private int timestamp;
    /**
     * The box being bound. The pipelines write its token and extra info, and notifySuccess hands
     * it to BoxManager.
     */
    BoxInfo boxInfo;
    /**
     * Set by the bind command's onSuccess in either pipeline; requestToken's final subscriber
     * reads it to apply settings to the stored config.
     */
    BoxSettingInfo boxSetting;
    /**
     * Holds the info the box reported in the token path, set by the GetBoxInfoOrderCommand step.
     */
    DingBoxInfo dingBoxInfo;
    /**
     * May be null when BoxManager has no running service yet; start() fills it in before binding.
     */
    DingBoxService boxService;

    BindActiveListener listener;

    /**
     * Without a listener, the notify methods drop every result until setListener is called.
     */
    public BindActiveDeviceProcesser(Context context, BoxInfo boxInfo) {
        super(context);
        this.boxInfo = boxInfo;
        boxService = BoxManager.getInstance(context).getService();
    }

    public BindActiveDeviceProcesser(Context context, BoxInfo result, BindActiveListener listener) {
        super(context);
        this.boxInfo = result;
        boxService = BoxManager.getInstance(context).getService();
        setListener(listener);
    }

    /**
     * Upserts the config keyed by its hwid: it updates when a row for that hwid already exists,
     * otherwise it inserts.
     */
    private void saveConfig(BoxConfigInfo configInfo) {
        if (DeviceInfoDBController.getInstance().queryByHwid(configInfo.getHwid()) != null) {
            DeviceInfoDBController.getInstance().updateInfo(configInfo);
        } else {
            DeviceInfoDBController.getInstance().insertInfo(configInfo);
        }
    }

    /**
     * Needs boxService to be set, which start() ensures. Status 1 means boxInfo already carries a
     * box token, so the server round trip is skipped. When Bluetooth is off, error 108 is reported
     * and nothing else runs.
     */
    final void startBind() {
        if (BLESupportChecker.isBluetoothEnabled()) {
            if (boxInfo.getStatus() == 1) {
                //直接绑定，需要Box token
                connectAndBind();
            } else {
                //发起API验证得到Token
                requestToken();
            }
        } else {
            notifyError(108);
        }
    }

    /**
     * Each flatMap below wraps one callback-based box command in Observable.create and passes the
     * server token response on unchanged, so later steps can still read the box token and bind
     * time from it.
     */
    private void requestToken(){
        ReqHwid reqHwid = new ReqHwid();
        reqHwid.setHwid(boxInfo.getCompactAddress());
        // The HTTP call runs on the io scheduler and its result is handled on the main thread.
        getBindApi().generateBoxToken(reqHwid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<BaseResponse<ResBoxToken>, Boolean>() {
                    @Override
                    public Boolean call(BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                        // A null or non-zero response is filtered out after reporting 101. The
                        // chain then emits nothing further, so the final subscriber sees neither
                        // success nor error and only the 101 is reported.
                        if (resBoxTokenBaseResponse != null
                                && resBoxTokenBaseResponse.getCode() == 0) {
                            return true;
                        } else {
                            notifyError(101);
                            return false;
                        }
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(final BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {
                        return Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
                            @Override
                            public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                                // Connect step. On success the server-issued token is copied onto
                                // boxInfo so the last step can write it to the database.
                                ConnectCommand connectCommand = new ConnectCommand(boxInfo.getBoxAddress(), boxInfo.getBoxName(), new BaseCommand.CommandListener<String>() {
                                    /**
                                     * 连接成功：
                                     * 1.存储 boxInfo.setBoxToken
                                     * 2.传递响应结果
                                     *
                                     * @param tokenResult
                                     */
                                    @Override
                                    public void onSuccess(String tokenResult) {
                                        // The token comes from the server response; the string
                                        // delivered by the connect callback is not used.
                                        boxInfo.setBoxToken(resBoxTokenBaseResponse.getData().getMboxToken());
                                        subscriber.onNext(resBoxTokenBaseResponse);
                                    }

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errCode) {
                                        // Connect failure is step code 102, with the box error
                                        // code translated by ProcesserErrorCode as the sub-code.
                                        subscriber.onError(new DingException(102, ProcesserErrorCode.mapErrorCode(errCode)));
                                    }
                                });
                                boxService.execute(connectCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(final BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {

                        return Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
                            @Override
                            public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                                // Enables notifications on the connected box and fails with step
                                // code 103.
                                NotifyCommand notifyCommand = new NotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                                    /**
                                     * 通知完成，传递响应结果
                                     *
                                     * @param aBoolean
                                     */
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        subscriber.onNext(resBoxTokenBaseResponse);
                                    }

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errCode) {
                                        subscriber.onError(new DingException(103, ProcesserErrorCode.mapErrorCode(errCode)));
                                    }
                                });
                                boxService.execute(notifyCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(final BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {

                        return Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
                            @Override
                            public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                                // Reads the box's own info and keeps it in the dingBoxInfo field;
                                // fails with step code 104.
                                GetBoxInfoOrderCommand getBoxInfoOrderCommand = new GetBoxInfoOrderCommand(new BaseCommand.CommandListener<DingBoxInfo>() {
                                    /**
                                     * 获取盒子设备信息并保存
                                     *
                                     * @param dingBoxInfo
                                     */
                                    @Override
                                    public void onSuccess(DingBoxInfo dingBoxInfo) {
                                        BindActiveDeviceProcesser.this.dingBoxInfo = dingBoxInfo;
                                        subscriber.onNext(resBoxTokenBaseResponse);
                                    }

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errCode) {
                                        subscriber.onError(new DingException(104, ProcesserErrorCode.mapErrorCode(errCode)));
                                    }
                                });
                                boxService.execute(getBoxInfoOrderCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(final BaseResponse<ResBoxToken> resBoxTokenBaseResponse) {

                        return Observable.create(new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
                            @Override
                            public void call(final Subscriber<? super BaseResponse<ResBoxToken>> subscriber) {
                                // Binds with the user token, the server-issued box token and the
                                // server's bind time, so the box and the server record the same
                                // bind time. Fails with step code 105.
                                BindBoxOrderCommand bindBoxOrderCommand = new BindBoxOrderCommand(getUserToken(), resBoxTokenBaseResponse.getData().getMboxToken(), resBoxTokenBaseResponse.getData().getBindTime(), new BaseCommand.CommandListener<BoxSettingInfo>() {
                                    @Override
                                    public void onSuccess(BoxSettingInfo boxSettingInfo) {
                                        Log.d(TAG, "onSuccess: 绑定成功：" + boxSettingInfo.toString());
                                        BindActiveDeviceProcesser.this.boxSetting = boxSettingInfo;
                                        subscriber.onNext(resBoxTokenBaseResponse);
                                    }

                                    @Override
                                    public void onStart() {
                                        Log.d(TAG, "onStart: 开始绑定");
                                    }

                                    @Override
                                    public void onFail(int errCode) {
                                        subscriber.onError(new DingException(105, ProcesserErrorCode.mapErrorCode(errCode)));
                                        Log.d(TAG, "onFail: 绑定失败:" + errCode);
                                    }
                                });
                                boxService.execute(bindBoxOrderCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(final BaseResponse<ResBoxToken> tokenBaseResponse) {
                        // Reports the bind to the server: the compact address is the hwid, product
                        // id and firmware come from the box's extra info, and the bind time
                        // matches the one sent to the box. Runs on the io scheduler.
                        final ReqUpdateRemoteBindStatus reqUpdateRemoteBindStatus = new ReqUpdateRemoteBindStatus();
                        reqUpdateRemoteBindStatus.setHwid(boxInfo.getCompactAddress());
                        reqUpdateRemoteBindStatus.setHwProdId(boxInfo.getExtraInfo().getKey());
                        reqUpdateRemoteBindStatus.setFirmwareVersion(String.valueOf(boxInfo.getExtraInfo().getFirmwareVersion()));
                        reqUpdateRemoteBindStatus.setBindTime(tokenBaseResponse.getData().getBindTime());
                        return getBindApi().bindBox(reqUpdateRemoteBindStatus).subscribeOn(Schedulers.io());
                    }
                })
                .flatMap(new Func1<BaseResponse, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(final BaseResponse baseResponse) {
                        // Stores the box token locally. Any throwable here becomes a DingException
                        // with code 107.
                        return Observable.create(new Observable.OnSubscribe<BaseResponse>() {
                            @Override
                            public void call(Subscriber<? super BaseResponse> subscriber) {
                                try {
                                    // boxInfo's token was set in the connect step above, so this
                                    // writes the server-issued token.
                                    BoxDBController.getInstance().updateToken(boxInfo.getCompactAddress(), boxInfo.getBoxToken());
                                    subscriber.onNext(baseResponse);
                                }catch (Throwable throwable){
                                    subscriber.onError(new DingException(throwable, 107));
                                }
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors that are not DingException, such as network failures from the
                        // HTTP calls, are reported as code 0 with sub-code 0.
                        if (throwable instanceof DingException) {
                            notifyErrorDetail(((DingException) throwable).getCode(), ((DingException) throwable).getSubCode());
                        }else{
                            notifyErrorDetail(0, 0);
                        }
                    }

                    // A server code of 0 applies the bind settings to the extra info, saves it and
                    // reports success. Any other code reports 106, even though the box itself is
                    // already bound.
                    void onResponse(BaseResponse baseResponse) {
                        if(baseResponse.getCode() == 0){
                            boxInfo.getExtraInfo().applySettings(boxSetting);
                            saveConfig(boxInfo.getExtraInfo());
                            notifySuccess();
                        }else{
                            notifyError(106);
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((BaseResponse) o);
                    }
                });
    }

    /**
     * Bind path for a box that already has a token: connect, enable notifications, bind. It makes
     * no server calls and does no token database write.
     */
    private void connectAndBind() {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                ConnectCommand connectCommand = new ConnectCommand(boxInfo.getBoxAddress(), boxInfo.getBoxName(), new BaseCommand.CommandListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        // Emits the token stored in boxInfo, which is then threaded through the
                        // later steps; the connect callback's value is ignored.
                        subscriber.onNext(boxInfo.getBoxToken());
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFail(int errCode) {
                        subscriber.onError(new DingException(102, ProcesserErrorCode.mapErrorCode(errCode)));
                    }
                });
                boxService.execute(connectCommand);
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(final String boxToken) {
                        return Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(final Subscriber<? super String> subscriber) {
                                // Notification step, failing with step code 103 as in the token
                                // path.
                                NotifyCommand notifyCommand = new NotifyCommand(new BaseCommand.CommandListener<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        subscriber.onNext(boxToken);
                                    }

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errCode) {
                                        subscriber.onError(new DingException(103, ProcesserErrorCode.mapErrorCode(errCode)));
                                    }
                                });
                                boxService.execute(notifyCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<String, Observable<BoxSettingInfo>>() {
                    @Override
                    public Observable<BoxSettingInfo> call(final String boxToken) {
                        return Observable.create(new Observable.OnSubscribe<BoxSettingInfo>() {
                            @Override
                            public void call(final Subscriber<? super BoxSettingInfo> subscriber) {
                                // The bind time is the device's current time from getTimestamp,
                                // because no server bind time is available on this path.
                                BindBoxOrderCommand bindBox = new BindBoxOrderCommand(getUserToken(), boxToken, getTimestamp(), new BaseCommand.CommandListener<BoxSettingInfo>() {
                                    @Override
                                    public void onSuccess(BoxSettingInfo boxSettingInfo) {
                                        BindActiveDeviceProcesser.this.boxSetting = boxSettingInfo;
                                        subscriber.onNext(boxSettingInfo);
                                    }

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFail(int errCode) {
                                        // Bind failure uses step code 105, the same as in the
                                        // token path.
                                        subscriber.onError(new DingException(105, ProcesserErrorCode.mapErrorCode(errCode)));
                                    }
                                });

                                boxService.execute(bindBox);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                        // Only DingException errors reach the listener here.
                        if (throwable instanceof DingException) {
                            notifyErrorDetail(((DingException) throwable).getCode(), ((DingException) throwable).getSubCode());
                        }

                    }

                    // When the box has no extra info yet, a new config is created with its hwid
                    // set to the compact address, so saveConfig can look it up and upsert it by
                    // hwid.
                    void onBindSuccess(BoxSettingInfo data) {
                        if (boxInfo.getExtraInfo() != null) {
                            boxInfo.getExtraInfo().applySettings(data);
                            saveConfig(boxInfo.getExtraInfo());
                        } else {
                            BoxConfigInfo boxConfigInfo = new BoxConfigInfo();
                            boxInfo.setExtraInfo(boxConfigInfo);
                            boxConfigInfo.setHwid(boxInfo.getCompactAddress());
                            boxConfigInfo.applySettings(data);
                            saveConfig(boxInfo.getExtraInfo());
                        }
                        notifySuccess();
                    }

                    @Override
                    public void onNext(Object o) {
                        onBindSuccess((BoxSettingInfo) o);
                    }
                });
    }

    /**
     * Reads the logged-in user's token from local config under the key "token_user".
     */
    final String getUserToken() {
        String token = LocalConfig.getStringConfig(context, "token_user");
        return token;
    }

    /**
     * Converts milliseconds to whole seconds and narrows the result to int; for example 5250 ms
     * becomes 5.
     */
    final int getTimestamp() {
        timestamp = (int) (System.currentTimeMillis() / 1000);
        return timestamp;
    }

    /**
     * Built once from an authenticated Retrofit instance and reused after that.
     */
    final DingBindApi getBindApi() {
        if (bindApi == null) {
            bindApi = new AuthRetrofitFactory(context).createRetrofit().create(DingBindApi.class);
        }
        return bindApi;
    }

    /**
     * Calls the listener's onStart first. If no box service exists yet, the SDK is launched and
     * binding starts only after launch succeeds.
     */
    public void start() {
        if (listener != null) {
            listener.onStart();
        }
        if (boxService == null) {
            BoxManager.getInstance(context).launch(new BoxManager.LauchSDKListener() {
                @Override
                public void onFail() {

                }

                @Override
                public void onSuccess() {
                    // Fetches the service again now that launch has finished, because the field
                    // was null when start() was called.
                    boxService = BoxManager.getInstance(context).getService();
                    startBind();
                }
            });
        } else {
            startBind();
        }

    }

    /**
     * Shorthand for an error with no detail code, passing a sub-code of 0.
     */
    public void notifyError(final int errorCode) {
        notifyErrorDetail(errorCode, 0);
    }

    /**
     * When the context is a BaseActivity, the callback is posted to its UI thread. Otherwise the
     * listener is called on whatever thread reached this point.
     */
    public void notifyErrorDetail(final int errorCode, final int errCodeDetail) {
        if (listener != null) {
            //确保在UI线程回调
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(errorCode, errCodeDetail);
                    }
                });
            } else {
                listener.onError(errorCode, errCodeDetail);
            }
        }
    }

    public void setListener(BindActiveListener listener) {
        this.listener = listener;
    }

    /**
     * Records the bound box in BoxManager before telling the listener, so the listener can already
     * read it from BoxManager.
     */
    public void notifySuccess() {
        BoxManager.getInstance(context).setBoxInfo(this.boxInfo);
        if (listener != null) {
            //确保在UI线程回调
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            } else {
                listener.onSuccess();
            }

        }
    }

    /**
     * onStart comes from start(); onError gets a step code (101 to 108, or 0) and a detail
     * sub-code; onSuccess comes only after the config has been saved.
     */
    public interface BindActiveListener {
        void onStart();

        void onError(int errorCode, int errCodeDetail);

        void onSuccess();
    }
}
