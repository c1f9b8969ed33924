/*
 * Runs a DingBox through either activation or binding over Bluetooth, then saves the result and
 * reports it to a BindActiveListener. start() gets the box service, starting BoxManager first if
 * needed, and then calls doBindActivate. doBindActivate stops when Bluetooth is off or the
 * firmware is below 9; otherwise it picks activate() for a box whose status is 1 and bind() for
 * the rest. Both paths are RxJava chains whose steps run one after another: connect, register
 * notifications, then send the bind order. bind() also fetches a box token from the server first,
 * and afterwards reports the bind to the server and stores the box locally. Step failures are
 * raised as DingException and mapped to codes in listenerFail.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;
import android.util.Log;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.modle.DingBoxInfo;
import com.evrodor.boxble.order.bean.BoxSettingInfo;
import com.evrodor.boxble.order.command.BindBoxOrderCommand;
import com.evrodor.boxble.order.command.ConnectCommand;
import com.evrodor.boxble.order.command.NotifyCommand;
import com.evrodor.boxble.order.command.ScanDevicesCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.box.ForceUpdateActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqHwid;
import com.evrodor.dingbox.dingbox.net.bean.ReqUpdateRemoteBindStatus;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.dingbox.net.bean.ResBoxToken;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 绑定跟激活DingBox流程类
 */
public class BindActiveDeviceProcessor extends BaseBoxProcessor {
    private static final String TAG = BindActiveDeviceProcessor.class.getSimpleName();

    /**
     * Bind mode that bind() passes to BindBoxOrderCommand when firmVersion is above 8; activate()
     * sends BIND_NORMAL instead.
     */
    private static final String BIND_FORCE = "01";
    private static final String BIND_NORMAL = "02";

    /**
     * Is null when BoxManager has no service yet; start() fills it in after BoxManager finishes
     * launching, and every BLE command is invoked through it.
     */
    private DingBoxService service;//DingBox服务

    /**
     * The box being processed. The scan and connect steps use its Bluetooth address, and its
     * simple address serves as hwid for the server and both databases. If it is null while the
     * service is missing, start() replaces it with BoxManager's current box.
     */
    private BoxInfo info;//Box的信息
    /**
     * Created on first use by getDingBoxApi and reused for both server calls in bind().
     */
    private DingBindApi dingBoxApi;
    /**
     * Written by getCurTimeSecond with the epoch seconds sent in the activation bind order.
     */
    private int bindTime;
    private DingBoxInfo data;
    private BindActiveListener listener;

    /**
     * The default 27 is kept unless the box's extra info supplies a pid in doBindActivate.
     */
    private int pid = 27;
    /**
     * Stays 0 when the box has no extra info, which sends doBindActivate down the force-update
     * path; otherwise it also selects the bind order variant in bind().
     */
    private int firmVersion = 0;
    /**
     * Set by the bind order's success callback; bind() writes it into the extra info only after
     * the remote status update succeeds.
     */
    private BoxSettingInfo boxSettingInfo;

    /**
     * Takes the service from BoxManager now; it may be null, in which case start() launches
     * BoxManager before any work begins.
     */
    public BindActiveDeviceProcessor(Context context, BoxInfo info) {
        super(context);
        this.info = info;
        service = BoxManager.getInstance(context).getBoxService();
    }

    /**
     * Same as the two-argument form, but also registers the listener so onStart fires when start()
     * is called.
     */
    public BindActiveDeviceProcessor(Context context, BoxInfo info,
                                     BindActiveListener listener) {
        super(context);
        this.info = info;
        service = BoxManager.getInstance(context).getBoxService();
        setListener(listener);
    }


    /**
     * Activation path for a box whose status is 1: it reuses the token already stored on info
     * instead of asking the server, and binds in normal mode. Each step emits only from its
     * command's success callback, so the next command is sent only after the previous one
     * succeeds. The chain is kept in the inherited subscription field.
     */
    private void activate() {
        subscription = Observable.create(new Observable.OnSubscribe<BoxInfo>() {
            @Override
            public void call(final Subscriber<? super BoxInfo> subscriber) {
                // The scan command is invoked when the chain is subscribed; the subscribeOn
                // further down moves this call to the main thread.
                service.invokeCommand(new ScanDevicesCommand(
                        new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
                            @Override
                            public void onStart() {
                            }
                            @Override
                            public void onSuccess(Object data) {
                            }
                            @Override
                            public void onSuccess(List<BTDevice> btDevices) {
                                // If the service is gone, nothing is emitted, and the chain
                                // neither continues nor fails.
                                if (BoxManager.getInstance(ctx).getBoxService() != null) {
                                    // The loop variable shadows the info field, which is why the
                                    // box itself is reached through
                                    // BindActiveDeviceProcessor.this.info.
                                    for (BTDevice info : btDevices) {
                                        if (info.getAddress().equals(
                                                BindActiveDeviceProcessor.this.info
                                                        .getBoxAddress())) {
                                            // The first device whose address equals the box
                                            // address ends the search and lets the connect step
                                            // run.
                                            subscriber.onNext(BindActiveDeviceProcessor.this.info);
                                            return;
                                        }
                                    }
                                    // When the box is not in the results, scanning is still
                                    // stopped and the box passed on, so a connect is tried by
                                    // address anyway; without a BLE manager nothing is emitted.
                                    if (BoxManager.getInstance(ctx).getBoxService()
                                            .getBleManager() != null) {
                                        BoxManager.getInstance(ctx).getBoxService().getBleManager()
                                                .stopScanDevices();

                                        subscriber.onNext(BindActiveDeviceProcessor.this.info);
                                    }
                                }
                            }

                            @Override
                            public void progress(BTDevice info) {
                                // Stops scanning as soon as the box shows up, instead of waiting
                                // for the whole scan to finish.
                                if (info.getAddress().equals(
                                        BindActiveDeviceProcessor.this.info.getBoxAddress())) {
                                    BoxManager.getInstance(ctx).getBoxService().getBleManager()
                                            .stopScanDevices();
                                }
                            }
                            @Override
                            public void onFail(int errorCode) {
                                // A scan failure skips every later step and reaches the final
                                // onError as ERRORCODE_SCAN_BOX_ERROR.
                                subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_SCAN_BOX_ERROR));
                            }
                        }));
            }
        }).flatMap(new Func1<BoxInfo, Observable<String>>() {
            @Override
            public Observable<String> call(BoxInfo info) {
                return Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(final Subscriber<? super String> subscriber) {
                        // Connects with the box's address and name; the info argument emitted by
                        // the scan step is not used here.
                        ConnectCommand connectCommand = new ConnectCommand(
                                BindActiveDeviceProcessor.this.info.getBoxAddress(),
                                BindActiveDeviceProcessor.this.info.getBoxName(),
                                new BaseCommand.CommandListener<String>() {
                            @Override
                            public void onStart() {
                            }


                            @Override
                            public void onSuccess(String data) {
                                // Passes on the token already kept on the box; unlike bind(), no
                                // server token is fetched.
                                subscriber.onNext(BindActiveDeviceProcessor.this.info.getBoxToken());
                            }

                            @Override
                            public void onFail(int errorCode) {
                                // The command's error code is converted into the sub-code, so the
                                // listener gets both the failed step and the low-level reason.
                                subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_CONNECTFAIL, ProcessorErrorCode
                                        .getCommandErrorCode(errorCode)));
                                subscriber.onCompleted();
                            }
                        });
                        service.invokeCommand(connectCommand);
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(final String boxToken) {
                        // Registers for notifications from the box before the bind order is sent,
                        // and hands the same token through unchanged.
                        return Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(final Subscriber<? super String> subscriber) {
                                //注册远程通知
                                NotifyCommand command = new NotifyCommand(
                                        new BaseCommand.CommandListener<Boolean>() {
                                            @Override
                                            public void onStart() {
                                            }
                                            @Override
                                            public void onSuccess(Boolean data) {
                                                subscriber.onNext(boxToken);
                                            }
                                            @Override
                                            public void onFail(int errorCode) {
                                                subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_SETNOTIFYFAIL,
                                                        ProcessorErrorCode
                                                                .getCommandErrorCode(errorCode)));
                                            }
                                        });
                                service.invokeCommand(command);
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
                                // Sends the user token, the box token, the current epoch seconds
                                // (also stored in bindTime) and BIND_NORMAL. For example, a clock
                                // reading of 5,250 ms sends 5.
                                BindBoxOrderCommand command = new BindBoxOrderCommand(
                                        getUserToken(),
                                        boxToken, getCurTimeSecond(), BIND_NORMAL,
                                        new BaseCommand
                                                .CommandListener<BoxSettingInfo>() {
                                            @Override
                                            public void onStart() {

                                            }
                                            @Override
                                            public void onSuccess(BoxSettingInfo data) {
                                                // Kept so the setting info is still available after
                                                // the chain ends; the box times it reports are
                                                // cached in PersonInfo before the step emits.
                                                boxSettingInfo = data;
                                                //缓存dingbox时间
                                                PersonInfo.cacheBoxTime(
                                                        data.getLastRemindertime(),
                                                        data.getLastBoxSetTime());
                                                subscriber.onNext(data);
                                            }
                                            @Override
                                            public void onFail(int errorCode) {
                                                subscriber.onError(new DingException(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_BINDBOXFAIL,
                                                        ProcessorErrorCode
                                                        .getCommandErrorCode(errorCode)));
                                            }
                                        });
                                service.invokeCommand(command);
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber<BoxSettingInfo>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Step failures carry their own code and sub-code; any other throwable
                        // reports the generic unknown code.
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode(),
                                    ((DingException) e).getSubErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_UNKNOW);
                        }
                    }

                    @Override
                    public void onNext(BoxSettingInfo de) {
                        //更新绑定信息
                        if (info.getExtraInfo() != null) {
                            // Here info is the field, since the subscriber has no variable of that
                            // name; an existing extra info only gets the new setting info before
                            // it is stored.
                            info.getExtraInfo().setSettingInfo(de);
                            cacheExtraInfo(info.getExtraInfo());
                        } else {
                            // Without extra info, a new config is created and attached, keyed by
                            // the box's simple address as hwid so cacheExtraInfo can find it
                            // later.
                            BoxConfigInfo configInfo = new BoxConfigInfo();
                            info.setExtraInfo(configInfo);
                            configInfo.setHwid(info.getSimpleBoxAddress());
                            configInfo.setSettingInfo(de);
                            cacheExtraInfo(info.getExtraInfo());
                        }
                        // Runs only after the config is stored, so listeners see a saved box.
                        listenerSuccess();

                    }
                });
    }

    /**
     * Binding path for a box whose status is not 1. It fetches a box token from the server,
     * connects, registers notifications, sends the bind order, reports the bind to the server and
     * records the box locally, each step waiting for the one before. Server calls run on the io
     * scheduler; the BLE commands and the database write are invoked on the main thread.
     */
    private void bind() {
        ReqHwid reqHwid = new ReqHwid();
        reqHwid.setHwid(info.getSimpleBoxAddress());
        //请求mBox Token
        subscription = getDingBoxApi().getBoxToken(reqHwid).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).filter(
                new Func1<BaseResponse<ResBoxToken>, Boolean>() {
                    @Override
                    public Boolean call(final BaseResponse<ResBoxToken> data) {
                        // A missing response or a non-zero code is reported right here and the
                        // item is dropped, so the later steps never run and no success follows.
                        if (data == null || data.getCode() != 0) {
                            listenerFail(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_GETTOKEN);
                            return false;
                        }
                        return true;
                    }
                }).flatMap(
                new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(
                            final BaseResponse<ResBoxToken> boxTokenResponse) {
                        return Observable.create(
                                new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
                                    @Override
                                    public void call(
                                            final Subscriber<? super BaseResponse<ResBoxToken>>
                                                    subscriber) {
                                        // Connects using the box field, since the response
                                        // parameter in this step is named boxTokenResponse.
                                        ConnectCommand connectCommand
                                                = new ConnectCommand(info.getBoxAddress(),
                                                info.getBoxName(),
                                                new BaseCommand.CommandListener<String>() {
                                                    @Override
                                                    public void onStart() {

                                                    }
                                                    @Override
                                                    public void onSuccess(String data) {
                                                        // The server's token is stored on info only after
                                                        // the connect succeeds; the local database step
                                                        // later saves this token.
                                                        info.setBoxToken(
                                                                boxTokenResponse.getData()
                                                                        .getMboxToken());
                                                        subscriber.onNext(boxTokenResponse);
                                                    }
                                                    @Override
                                                    public void onFail(int errorCode) {
                                                        subscriber.onError(
                                                                new DingException(
                                                                        ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_CONNECTFAIL,
                                                                        ProcessorErrorCode
                                                                                .getCommandErrorCode(errorCode)));
                                                    }
                                                });
                                        service.invokeCommand(connectCommand);
                                    }
                                }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                }).flatMap(
                new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(
                            final BaseResponse<ResBoxToken> info) {
                        // The parameter named info is the token response and shadows the box
                        // field; it is passed on untouched once notifications are registered.
                        return Observable.create(
                                new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
                                    @Override
                                    public void call(
                                            final Subscriber<? super BaseResponse<ResBoxToken>>
                                                    subscriber) {
                                        //注册远程通知
                                        NotifyCommand command = new NotifyCommand(
                                                new BaseCommand.CommandListener<Boolean>() {
                                                    @Override
                                                    public void onStart() {
                                                    }
                                                    @Override
                                                    public void onSuccess(Boolean data) {
                                                        subscriber.onNext(info);
                                                    }
                                                    @Override
                                                    public void onFail(int errorCode) {
                                                        subscriber.onError(
                                                                new DingException(
                                                                        ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_SETNOTIFYFAIL,
                                                                        ProcessorErrorCode
                                                                                .getCommandErrorCode(errorCode)));
                                                    }
                                                });
                                        service.invokeCommand(command);
                                    }
                                }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                //绑定盒子命令
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse<ResBoxToken>>>() {
                    @Override
                    public Observable<BaseResponse<ResBoxToken>> call(
                            final BaseResponse<ResBoxToken> info) {
                        return Observable.create(
                                new Observable.OnSubscribe<BaseResponse<ResBoxToken>>() {
                                    @Override
                                    public void call(
                                            final Subscriber<? super BaseResponse<ResBoxToken>>
                                                    subscriber) {
                                        // The order variant depends on firmVersion as read in
                                        // doBindActivate. Up to 8, no bind mode is passed; above
                                        // 8, BIND_FORCE is sent and the box times are cached. For
                                        // example, firmware 9 takes the second branch.
                                        BindBoxOrderCommand command;
                                        if (firmVersion <= 8) {
                                            // Both the token and the bind time come from the
                                            // server's token response, not from the local clock.
                                            command = new BindBoxOrderCommand(getUserToken(),
                                                    info.getData().getMboxToken(),
                                                    info.getData().getBindTime(),
                                                    new BaseCommand.CommandListener<BoxSettingInfo>
                                                            () {
                                                        @Override
                                                        public void onStart() {
                                                            Log.d(TAG, "onStart: 开始绑定");
                                                        }
                                                        @Override
                                                        public void onSuccess(BoxSettingInfo data) {
                                                            Log.d(TAG,
                                                                    "onSuccess: 绑定成功：" + data
                                                                            .toString());
                                                            boxSettingInfo = data;
                                                            subscriber.onNext(info);
                                                        }
                                                        @Override
                                                        public void onFail(int errorCode) {
                                                            Log.d(TAG,
                                                                    "onFail: 绑定失败:" + errorCode);
                                                            subscriber.onError(
                                                                    new DingException(
                                                                            ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_BINDBOXFAIL,
                                                                            ProcessorErrorCode
                                                                                    .getCommandErrorCode(errorCode)));
                                                        }
                                                    });
                                        } else {
                                            command = new BindBoxOrderCommand(getUserToken(),
                                                    info.getData().getMboxToken(),
                                                    info.getData().getBindTime(), BIND_FORCE, new
                                                    BaseCommand.CommandListener<BoxSettingInfo>() {
                                                        @Override
                                                        public void onStart() {
                                                            Log.d(TAG, "onStart: 开始绑定");
                                                        }
                                                        @Override
                                                        public void onSuccess(BoxSettingInfo data) {
                                                            Log.d(TAG,
                                                                    "onSuccess: 绑定成功：" + data
                                                                            .toString());
                                                            boxSettingInfo = data;
                                                            PersonInfo.cacheBoxTime(
                                                                    data.getLastRemindertime(),
                                                                    data.getLastBoxSetTime());
                                                            subscriber.onNext(info);
                                                        }
                                                        @Override
                                                        public void onFail(int errorCode) {
                                                            Log.d(TAG,
                                                                    "onFail: 绑定失败:" + errorCode);
                                                            subscriber.onError(
                                                                    new DingException(
                                                                            ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_BINDBOXFAIL,
                                                                            ProcessorErrorCode
                                                                                    .getCommandErrorCode(errorCode)));
                                                        }
                                                    });
                                        }
                                        service.invokeCommand(command);
                                    }
                                }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(new Func1<BaseResponse<ResBoxToken>, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(BaseResponse<ResBoxToken> data) {
                        // In this step info is the box field again, and its extra info must be
                        // set; otherwise the exception reaches onError and is reported as the
                        // unknown error code.
                        ReqUpdateRemoteBindStatus body = new ReqUpdateRemoteBindStatus();
                        body.setHwid(info.getSimpleBoxAddress());
                        body.setHwProdId(info.getExtraInfo().getHwProdId());
                        body.setFirmwareVersion(String.valueOf(info.getExtraInfo()
                                .getFirmwareVersion()));
                        // Reports the same bind time that was sent to the box in the bind order.
                        body.setBindTime(data.getData().getBindTime());
                        // The status call runs on the io scheduler. Its response goes to the local
                        // save step whatever its code; only the final subscriber checks the code.
                        return getDingBoxApi().updateRemoteBindStatus(body)
                                .subscribeOn(Schedulers.io());
                    }
                })
                .flatMap(new Func1<BaseResponse, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(final BaseResponse response) {
                        return Observable.create(new Observable.OnSubscribe<BaseResponse>() {
                            @Override
                            public void call(Subscriber<? super BaseResponse> subscriber) {
                                try {
                                    // Insert or update by hwid: a box already stored gets its
                                    // token refreshed, and a new one is saved from info together
                                    // with its hardware product id.
                                    if (BoxDBController.getInstance(ctx)
                                            .getBindBoxDeviceByHwid(info.getSimpleBoxAddress()) !=
                                            null) {
                                        //update token
                                        BoxDBController.getInstance(ctx).updateBindBoxToken(info
                                                .getSimpleBoxAddress(), info.getBoxToken());
                                    } else {
                                        //保存绑定的盒子
                                        ResBindBox data = info.createResBindBox();
                                        data.setHwProdId(info.getExtraInfo().getHwProdId());
                                        BoxDBController.getInstance(ctx).inertDevice(data);
                                    }
                                    subscriber.onNext(response);
                                } catch (Throwable e) {
                                    // Any database exception becomes the local-database error
                                    // code, with the cause kept inside the DingException.
                                    subscriber.onError(
                                            new DingException(e, ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_UPDATELOCALBOXDBFAIL));
                                }
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new Subscriber<BaseResponse>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Same error mapping as at the end of activate().
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode(),
                                    ((DingException) e).getSubErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_UNKNOW);
                        }
                    }
                    @Override
                    public void onNext(BaseResponse response) {
                        // Code 0 means the server accepted the bind; only then is the setting info
                        // from the bind order written and success reported. Any other code reports
                        // the remote-bind error after the local database has already been written.
                        if (response.getCode() == 0) {
                            //更新绑定信息
                            info.getExtraInfo().setSettingInfo(boxSettingInfo);
                            cacheExtraInfo(info.getExtraInfo());
                            listenerSuccess();
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_BINDBOXREMOTEFAIL);
                        }
                    }
                });

    }

    /**
     * Inserts or updates the device config in DeviceInfoDBController, using the config's hwid to
     * decide which; a config with no matching record is inserted.
     */
    private void cacheExtraInfo(BoxConfigInfo info) {
        if (DeviceInfoDBController.getInstance(ctx).getInfoByHwid(info.getHwid()) != null) {
            DeviceInfoDBController.getInstance(ctx).updateByHwid(info);
        } else {
            DeviceInfoDBController.getInstance(ctx).insertInfo(info);
        }
    }

    /**
     * Called by start() to pick a path. Bluetooth must be enabled; then the firmware and status
     * decide. For example, extra info with firmware 12 and status 1 leads to activate(), while no
     * extra info leaves firmVersion at 0 and leads to the force-update screen.
     */
    private void doBindActivate() {
        if (BLESupportChecker.checkBlueToothEnable()) {
            if (info.getExtraInfo() != null) {
                pid = info.getExtraInfo().getPid();
                firmVersion = info.getExtraInfo().getFirmwareVersion();
            }
            // Firmware below 9 opens ForceUpdateActivity and reports the force-update code;
            // neither chain is started.
            if (firmVersion < 9) {
                ForceUpdateActivity.launch(ctx, info);
                listenerFail(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_FORCE_UPDATE);
            } else if (info.getStatus() == 1) {
                activate();
            } else {
                bind();
            }
        } else {
            listenerFail(ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_BTCLOSE);
        }
    }

    /**
     * Divides epoch milliseconds by 1000, narrows the result to int and also stores it in
     * bindTime. It is called each time an activation bind order is built.
     */
    private int getCurTimeSecond() {
        bindTime = (int) (System.currentTimeMillis() / 1000L);
        return bindTime;
    }

    /**
     * Builds the Retrofit service on the first call; later calls return the same instance.
     */
    private DingBindApi getDingBoxApi() {
        if (dingBoxApi == null) {
            dingBoxApi = new AuthRetrofitFactory(ctx).create().create(
                    DingBindApi.class);
        }
        return dingBoxApi;
    }

    /**
     * Read each time a bind order is built, so the order carries the user token of that moment.
     */
    private String getUserToken() {

        return UserInfoUtil.getToken();
    }

    /**
     * Shorthand for failures with no lower-level cause: the sub-code is 0.
     */
    public void listenerFail(final int code) {
        listenerFail(code, 0);
    }

    @Override
    public void listenerFail(final int code, final int subErrorCode) {
        // Without a listener, the failure is dropped. When the context is a BaseActivity, the
        // callback is posted to its UI thread, because failures may arrive off the main thread;
        // otherwise it runs on the calling thread.
        if (listener != null) {
            if (ctx instanceof BaseActivity) {
                ((BaseActivity) (this.ctx))
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFail(code, subErrorCode);
                            }
                        });
            } else {
                listener.onFail(code, subErrorCode);
            }
        }

    }

    @Override
    public void listenerSuccess() {
        // Makes this box BoxManager's current box before listeners are told, even when there is no
        // listener.
        BoxManager.getInstance(ctx).setCurBoxInfo(info);
        if (listener != null) {
            if (ctx instanceof BaseActivity) {
                ((BaseActivity) (this.ctx))
                        .runOnUiThread(new Runnable() {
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
     * Replaces any earlier listener; set it before start() or onStart is missed.
     */
    public void setListener(BindActiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // onStart is called synchronously, before the service check or any Bluetooth work.
        if (listener != null) {
            listener.onStart();
        }
        // Without a service, BoxManager is started first. On completion, info falls back to
        // BoxManager's current box only when no BoxInfo was given to the constructor.
        if (service == null) {
            BoxManager.getInstance(ctx).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {

                }
                @Override
                public void onStartComplete() {
                    service = BoxManager.getInstance(ctx).getBoxService();
                    if (info == null) {
                        info = BoxManager.getInstance(ctx).getCurBoxInfo();
                    }
                    // doBindActivate runs only once the launched service is available.
                    doBindActivate();
                }
            });
        } else {
            // With a service already present, the work begins at once and info is used as given.
            doBindActivate();
        }
    }

    /**
     * 绑定Activate盒子扩展接口
     */
    public interface BindActiveListener {
        /**
         * Called from start() before any checks are made.
         */
        void onStart();

        /**
         * Called after this box has become BoxManager's current box, on the UI thread when the
         * context is a BaseActivity.
         */
        void onSuccess();

        /**
         * errorCode is a ProcessorErrorCode value naming the failed step; subErrorCode carries the
         * converted command error, or 0 when it comes from listenerFail(int).
         */
        void onFail(int errorCode, int subErrorCode);
    }

}
