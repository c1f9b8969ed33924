/*
 * Unbinds a box from the current user, clears its local data and reports the outcome to an
 * UnBindBoxListener. startUnBind makes sure a box service exists, launching the SDK through
 * BoxManager if needed, and then unBind picks a path by connection state. With a connected
 * service, unBindWithDb chains these steps: server user unbind, box-row delete, box-token fetch,
 * server box unbind, device command and a final local wipe. Without one, unBindSimple does only
 * the server user unbind and the local wipe. Each chain ends in notifyUnBound or
 * reportError/reportErrorDetail, which reach the listener on the UI thread when the context is a
 * BaseActivity.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;

import cn.lorvezo.boxble.order.command.UnBindDeviceCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.data.api.DingBindApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.db.RecordDBController;
import cn.lorvezo.dingbox.data.request.ReqHwid;
import cn.lorvezo.dingbox.data.request.ReqUnBindBox;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResBoxToken;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UnBindBoxProcesser extends Processer {

    private static final String TAG = UnBindBoxProcesser.class.getSimpleName();
    /**
     * May be null, in which case success and error results are dropped, because both notification
     * paths check it first.
     */
    UnBindBoxListener listener;
    /**
     * Built lazily by getBindApi and then reused for every request this processor makes.
     */
    DingBindApi bindApi;
    /**
     * Supplies the compact address used as the hwid in every server request and database delete,
     * and the box token sent to the device.
     */
    BoxInfo boxInfo;
    /**
     * Null until BoxManager has launched the SDK; startUnBind relies on that to decide whether to
     * launch first.
     */
    DingBoxService boxService;


    public UnBindBoxProcesser(Context context) {
        super(context);
        // Box info is read once here and is not refreshed. The service is read again after a
        // launch.
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
    }

    /**
     * Sets the listener after the base constructor has loaded box info and the service.
     */
    public UnBindBoxProcesser(BaseBLEActivity context, UnBindBoxListener listener) {
        this(context);
        setListener(listener);
    }

    private void setListener(UnBindBoxListener listener) {
        this.listener = listener;
    }

    /**
     * Requires boxService to be non-null, which startUnBind ensures before calling it. The
     * connection state at this moment decides whether the device itself is told to unbind.
     */
    final void unBind() {
        if (boxService.isConnected()) {
            unBindWithDb();
        } else {
            unBindSimple();
        }

    }

    /**
     * Creates the Retrofit API from the application context on first use and caches it in bindApi.
     */
    final DingBindApi getBindApi() {
        if (bindApi == null) {
            bindApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingBindApi.class);
        }
        return bindApi;
    }

    /**
     * When no service exists yet, unbinding is deferred until onLaunched refreshes boxService.
     * onLaunchFailed is empty, so a failed launch reaches the listener with neither callback.
     */
    public void startUnBind() {
        if (boxService == null) {
            //打开sdk并连接，回调后解绑
            BoxManager.getInstance(context).launch(new BoxManager.LauchSDKListener() {
                @Override
                public void onLaunchFailed() {

                }

                @Override
                public void onLaunched() {
                    boxService = BoxManager.getInstance(context).getService();
                    unBind();
                }
            });
        } else {
            //直接解绑
            unBind();
        }
    }

    /**
     * Reports with subcode 0, so callers that only have a main code still fit the two-argument
     * listener.
     */
    void reportError(int errorCode) {
        reportErrorDetail(errorCode, 0);
    }

    /**
     * The listener is called on the UI thread when context is a BaseActivity. Otherwise it runs
     * on the calling thread.
     */
    public void reportErrorDetail(final int errorCode, final int errorSubCode) {
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUnBindError(errorCode, errorSubCode);
                }
            }
        };
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(report);
        } else {
            report.run();
        }
    }

    /**
     * Used when the device is not connected, so only the server user binding and local records are
     * removed. The device is not sent any command.
     */
    public void unBindSimple() {
        //从服务器删除
        ReqHwid resUnbindUser = new ReqHwid();
        resUnbindUser.setHwid(boxInfo.getCompactAddress());
        getBindApi().unbindUser(resUnbindUser).subscribeOn(Schedulers.io())

                .flatMap(new Func1<BaseResponse, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(BaseResponse data) {
                        // 从数据库删除
                        return Observable.create(new Observable.OnSubscribe<Integer>() {
                            @Override
                            public void call(Subscriber<? super Integer> subscriber) {
                                try {
                                    // The deleted box count is emitted, but onNext ignores it and
                                    // reports success for any value.
                                    int count = BoxDBController.getInstance().deleteAll();
                                    PlanDBController.getInstance().deleteByHwid(boxInfo.getCompactAddress());
                                    RecordDBController.getInstance().deleteByHwid(boxInfo.getCompactAddress());
                                    DeviceInfoDBController.getInstance().deleteAll();
                                    subscriber.onNext(count);
                                } catch (Throwable throwable) {
                                    // Wrapping with code 803 lets onError tell a database failure
                                    // apart from anything else, such as a failing unbindUser call.
                                    // Those other failures arrive unwrapped and are reported as
                                    // 801.
                                    subscriber.onError(new DingException(throwable, 803));
                                }
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof DingException) {
                            reportError(((DingException) e).getCode());
                        } else {
                            reportError(801);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        notifyUnBound();
                    }
                });
    }

    /**
     * Runs five dependent steps in order, each started by the previous one's result, so a failure
     * at any step skips all later steps. A failure after the server unbind leaves the server-side
     * removal in place.
     */
    public void unBindWithDb() {
        //从服务器删除
        ReqHwid resUnbindUser = new ReqHwid();
        resUnbindUser.setHwid(boxInfo.getCompactAddress());
        getBindApi().unbindUser(resUnbindUser).subscribeOn(Schedulers.io())
                .flatMap(new Func1<BaseResponse, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(BaseResponse baseResponse) {
                        // 从数据库删除
                        return Observable.create(new Observable.OnSubscribe<Integer>() {
                            @Override
                            public void call(Subscriber<? super Integer> subscriber) {
                                try {
                                    // Only this box's row is removed here; the broader wipe of all
                                    // boxes, plans, records and device info waits until the device
                                    // confirms.
                                    int count = BoxDBController.getInstance().deleteByHwid(boxInfo.getCompactAddress());
                                    subscriber.onNext(count);
                                } catch (Throwable throwable) {
                                    subscriber.onError(new DingException(throwable, 803));
                                }
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<Integer, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(Integer integer) {
                        // Requested after the local row delete, so the token comes from the server
                        // rather than from the local table.
                        return getBindApi().fetchBoxToken(boxInfo.getCompactAddress()).subscribeOn(Schedulers.io());
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(BaseResponse<ResBoxToken> data) {
                        //拿到token
                        ResBoxToken token = data.getData();
                        ReqUnBindBox reqUnBindBox = new ReqUnBindBox();
                        reqUnBindBox.setHwid(boxInfo.getCompactAddress());
                        // The server-issued mbox token authorises the server-side box unbind.
                        reqUnBindBox.setMboxToken(token.getMboxToken());
                        return getBindApi().unbindBox((reqUnBindBox)).subscribeOn(Schedulers.io());
                    }
                })
                .flatMap(new Func1<BaseResponse, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(BaseResponse baseResponse) {
                        //从产品删除
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                // The device command carries the locally stored box token, not the
                                // one just fetched. The Observable stays open until the command
                                // calls onSuccess or onError.
                                boxService.execute(new UnBindDeviceCommand(boxInfo.getBoxToken(), new BaseCommand.CommandListener<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean data) {
                                        subscriber.onNext(data);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onError(int code) {
                                        // The device's code is mapped into the subcode, so a
                                        // device error code c reaches the listener as (802,
                                        // ProcesserErrorCode.mapErrorCode(c)).
                                        subscriber.onError(new DingException(802, ProcesserErrorCode.mapErrorCode(code)));
                                    }
                                }));
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final Boolean data) {
                        // Has no subscribeOn, so the wipe runs on whichever thread delivered the
                        // device result.
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                // 从数据库删除
                                try {
                                    BoxDBController.getInstance().deleteAll();
                                    PlanDBController.getInstance().deleteByHwid(boxInfo.getCompactAddress());
                                    RecordDBController.getInstance().deleteByHwid(boxInfo.getCompactAddress());
                                    DeviceInfoDBController.getInstance().deleteAll();
                                    // Passes the device's Boolean through unchanged, so the final
                                    // subscriber still sees whether the device accepted the
                                    // unbind.
                                    subscriber.onNext(data);
                                } catch (Throwable throwable) {
                                    // Unlike the earlier 803 wrap, the cause is not attached, only
                                    // code 805.
                                    subscriber.onError(new DingException(805));
                                }
                            }
                        });
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        // DingException carries both codes through, so device errors keep their
                        // mapped subcode. Any other exception becomes 806 with subcode 0.
                        if (e instanceof DingException) {
                            reportErrorDetail(((DingException) e).getCode(), ((DingException) e).getSubCode());
                        } else {
                            reportError(806);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A false result from the device is reported as 806 even though the local
                        // wipe has already run.
                        if (aBoolean) {
                            notifyUnBound();
                        } else {
                            reportError(806);
                        }
                    }
                });
    }

    /**
     * The null check happens before posting to the UI thread, so a listener cleared afterwards can
     * still be called.
     */
    public void notifyUnBound() {
        if (listener != null) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUnBindSuccess();
                    }
                });
            } else {
                listener.onUnBindSuccess();
            }
        }
    }

    /**
     * Receives exactly one of the two callbacks per completed unbind attempt. subCode is 0 unless
     * a DingException supplied one, such as a mapped device error.
     */
    public interface UnBindBoxListener {
        void onUnBindSuccess();

        void onUnBindError(int errorCode, int subCode);
    }
}
