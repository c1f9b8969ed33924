/*
 * Unbinds the current box and picks a path by link state. With a connected box, unBind updates the
 * server unbind status, then sends the box an unbind command with the stored box token. It then
 * fetches a token from the server, asks the server to clear it, and finally deletes the local box
 * and device-info rows. Without a connection, unBindRemote updates the server status and deletes
 * the same local rows, skipping the box and token steps. Each path is one RxJava chain: its first
 * error stops the remaining steps and becomes an error code for UnBindBoxListener, delivered on
 * the main thread.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrodor.boxble.order.command.UnBindDeviceCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqHwid;
import com.evrodor.dingbox.dingbox.net.bean.ReqUnBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ResBoxToken;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 解绑定盒子
 */
public class UnBindBoxProcessor extends BaseBoxProcessor {
    private final static String TAG = UnBindBoxProcessor.class.getSimpleName();

    /**
     * Box service from BoxManager; start replaces it when it was null at construction.
     */
    DingBoxService service;
    /**
     * Receiver of the outcome. It stays null with the one-argument constructor, and results are
     * then not delivered.
     */
    UnBindBoxListener listener;

    /**
     * Current box. Its address is the hwid in every server request and the key for the local
     * deletes.
     */
    BoxInfo info;

    /**
     * Built on first use by getDingBindApi and reused afterwards.
     */
    DingBindApi dingBindApi;

    /**
     * Sets no listener; the two-argument constructors call this and then setListener.
     */
    public UnBindBoxProcessor(Context context) {
        super(context);

        info = BoxManager.getInstance(context).getCurBoxInfo();
        service = BoxManager.getInstance(context).getBoxService();
    }

    public UnBindBoxProcessor(Context ctx, UnBindBoxListener listener) {
        this(ctx);
        setListener(listener);
    }

    /**
     * this(ctx) accepts the activity as a Context, so this behaves the same as the Context
     * overload.
     */
    public UnBindBoxProcessor(BaseBLEActivity ctx, UnBindBoxListener listener) {
        this(ctx);
        setListener(listener);
    }

    /**
     * Callbacks arrive on the main thread; onFail carries 0 as sub code when the error has none to
     * pass.
     */
    public interface UnBindBoxListener {
        void onStart();

        void onSuccess();

        void onFail(int errorCode, int subErrorCode);
    }

    /**
     * With no service yet, start waits for BoxManager to finish starting and refreshes info and
     * service first, so doUnBind never runs with a null service.
     */
    @Override
    public void start() {
        if (service == null) {
            BoxManager.getInstance(ctx).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStartComplete() {
                    info = BoxManager.getInstance(ctx).getCurBoxInfo();
                    service = BoxManager.getInstance(ctx).getBoxService();
                    doUnBind();
                }
            });
        } else {
            doUnBind();
        }

    }

    /**
     * Only a box that is connected now takes the full path. A box that is still connecting, or not
     * linked at all, takes the server-only path, and no unbind command is sent to it.
     */
    private void doUnBind() {
        if (service.isConnectted()) {
            unBind();
        } else {
            unBindRemote();
        }
    }

    private DingBindApi getDingBindApi() {
        if (dingBindApi == null) {
            AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(ctx.getApplicationContext());
            dingBindApi = retrofitFactory.create().create(DingBindApi.class);
        }
        return dingBindApi;
    }

    private void setListener(UnBindBoxListener listener) {
        this.listener = listener;
    }

    /**
     * Reports with sub code 0.
     */
    void listenerFail(int errorCode) {
        listenerFail(errorCode, 0);
    }

    /**
     * Posts to the main looper, so onFail runs on the main thread whichever thread raised the
     * error.
     */
    @Override
    public void listenerFail(final int code, final int subCode) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(code, subCode);
                }
            });
        }
    }

    /**
     * Posts onSuccess to the main looper so that the listener runs on the main thread.
     */
    @Override
    public void listenerSuccess() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * The steps run in a fixed order, and each one starts only after the previous one emits. The
     * local rows are deleted last, so a failure at any earlier step leaves the local box and
     * device rows in place.
     */
    public void unBind() {
        ReqHwid reqHwid = new ReqHwid();
        reqHwid.setHwid(info.getSimpleBoxAddress());
        getDingBindApi().updateRemoteUnBindStatus(reqHwid)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<BaseResponse, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(BaseResponse response) {
                        // The unbind command is built and invoked on the main thread, through the
                        // subscribeOn on this inner Observable.
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                UnBindDeviceCommand unBindDeviceCommand =
                                        new UnBindDeviceCommand(info.getBoxToken(), new BaseCommand.CommandListener<Boolean>() {
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onSuccess(Boolean aBoolean) {
                                                // A false result from the box ends the chain as 802.
                                                if (aBoolean) {
                                                    subscriber.onNext(aBoolean);
                                                } else {
                                                    subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_UNBINDBOX_LOCALDEVICEFAIL));
                                                }
                                            }

                                            @Override
                                            public void onFail(int errorCode) {
                                                // A command failure has the same main code as a
                                                // false result, but it adds the box error,
                                                // translated by getCommandErrorCode, as its sub
                                                // code.
                                                subscriber.onError(new DingException(
                                                        ProcessorErrorCode.ERRORCODE_UNBINDBOX_LOCALDEVICEFAIL,
                                                        ProcessorErrorCode.getCommandErrorCode(errorCode))
                                                );
                                            }
                                        });
                                service.invokeCommand(unBindDeviceCommand);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<Boolean, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(Boolean aBoolean) {
                        // Runs only after the box has accepted the unbind, and fetches the token
                        // the server holds for this box address.
                        return getDingBindApi().getRemoteUnbindBoxToken(info.getSimpleBoxAddress())
                                .subscribeOn(Schedulers.io());
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(BaseResponse<ResBoxToken> response) {
                        // The fetched mboxToken goes back to the server in the clear request,
                        // together with the box address.
                        ResBoxToken resBoxToken = response.getData();
                        ReqUnBindBox reqUnBindBox = new ReqUnBindBox();
                        reqUnBindBox.setHwid(info.getSimpleBoxAddress());
                        reqUnBindBox.setMboxToken(resBoxToken.getMboxToken());
                        return getDingBindApi().clearBoxToken(reqUnBindBox)
                                .subscribeOn(Schedulers.io());
                    }
                })
                .flatMap(new Func1<BaseResponse, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(BaseResponse response) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                // Deletes both local records, keyed by the box address. Any
                                // throwable becomes ERRORCODE_UNBINDBOX_CLEARLOCALDATA, and the
                                // original cause is not attached.
                                try {
                                    BoxDBController.getInstance(ctx).delBoxByHwid(info.getSimpleBoxAddress());
                                    DeviceInfoDBController.getInstance(ctx).delBoxInfoById(info.getSimpleBoxAddress());
                                    subscriber.onNext(true);
                                } catch (Throwable throwable) {
                                    subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_UNBINDBOX_CLEARLOCALDATA));
                                }
                            }
                        });
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A DingException passes on both its main and its sub code. Any other
                        // error, such as one from a server call, becomes
                        // ERRORCODE_UNBINDBOX_UNKNOW with sub code 0.
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode(),
                                    ((DingException) e).getSubErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_UNBINDBOX_UNKNOW);
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // The delete step emits only true, so success is reported right after both
                        // local deletes.
                        if (aBoolean) {
                            listenerSuccess();
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_UNBINDBOX_UNKNOW);
                        }
                    }
                });
    }

    /**
     * Used when the box is not connected. After the server status update, it deletes the box row
     * and device info of this box only. A local delete failure is reported as
     * 803 with its cause, and other errors as 801.
     */
    public void unBindRemote() {
        ReqHwid reqHwid = new ReqHwid();
        reqHwid.setHwid(info.getSimpleBoxAddress());
        // The status update subscribes on an io thread. The local deletes that follow run on the
        // main thread, through the subscribeOn on the inner Observable.
        subscription = getDingBindApi().updateRemoteUnBindStatus(reqHwid)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<BaseResponse, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(BaseResponse response) {
                        return Observable.create(new Observable.OnSubscribe<Integer>() {
                            @Override
                            public void call(Subscriber<? super Integer> subscriber) {
                                try {
                                    // These are the same two deletes as in unBind. They run only
                                    // after the server status update emitted a response.
                                    BoxDBController.getInstance(ctx).delBoxByHwid(info.getSimpleBoxAddress());
                                    DeviceInfoDBController.getInstance(ctx).delBoxInfoById(info.getSimpleBoxAddress());
                                    // A value is emitted, but success is reported
                                    // without looking at it.
                                    subscriber.onNext(1);
                                } catch (Throwable throwable) {
                                    subscriber.onError(new DingException(throwable,
                                            ProcessorErrorCode.ERRORCODE_UNBINDBOX_DELLOCALBOXINFO));
                                }
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both branches report sub code 0, because listenerFail(int) drops any sub
                        // code the exception carries.
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_UNBINDBOX_REMOTEFAIL);
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {
                        listenerSuccess();
                    }
                });
    }
}
