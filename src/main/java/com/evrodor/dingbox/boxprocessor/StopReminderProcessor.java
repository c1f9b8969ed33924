/*
 * Sends a list of reminder plans to the current box over BLE and reports success or failure to a
 * SendPlanListener. start(updateTime, plans) makes sure the box service exists, launching the SDK
 * through BoxManager when it is missing. doSend reconnects through BindActiveDeviceProcessor when
 * the device is neither connected nor connecting. sendPlan wraps SendReminderPlanOrderCommand in
 * an Observable so its callback becomes onNext or onError. Outcomes go through
 * listenerSuccess/listenerFail, which switch to the UI thread when the context is a BaseActivity.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evrodor.boxble.order.command.ClearReminderOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.util.dingbox.NetUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class StopReminderProcessor extends BaseBoxProcessor {

    private static final String TAG = StopReminderProcessor.class.getSimpleName();

    StopPlanListener listener;

    BoxInfo info;

    DingBoxService service;

    public StopReminderProcessor(Context context) {
        super(context);
        info = BoxManager.getInstance(context).getCurBoxInfo();
        service = BoxManager.getInstance(context).getBoxService();
    }

    public StopReminderProcessor(Context context, StopPlanListener listener) {
        super(context);
        info = BoxManager.getInstance(context).getCurBoxInfo();
        service = BoxManager.getInstance(context).getBoxService();
        setListener(listener);
    }

    @Override
    public void start() {
    }

    /**
     * updateTime is passed unchanged to ClearReminderOrderCommand.
     */
    public void start(final int updateTime) {
        if (service == null) {
            // info and service are reloaded once the SDK finishes starting, because the
            // constructor may have cached nulls.
            BoxManager.getInstance(ctx).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onStartComplete() {
                    info = BoxManager.getInstance(ctx).getCurBoxInfo();
                    service = BoxManager.getInstance(ctx).getBoxService();
                    doStop(updateTime);
                }
            });
        } else {
            doStop(updateTime);
        }
    }

    private void doStop(final int updateTime) {
        // A connection already in progress is treated as usable and goes straight to stopPlan.
        if (!service.isConnectted() && !service.isConnectting()) {
            BindActiveDeviceProcessor processor
                    = new BindActiveDeviceProcessor(ctx, info);
            processor.setListener(new BindActiveDeviceProcessor.BindActiveListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    stopPlan(updateTime);
                }

                @Override
                public void onFail(int code, int subCode) {
                    // Unlike the send path, the bind's subCode is forwarded with DEVICECONNECT.
                    toastMsg(ctx.getString(R.string.ding_stopplanfail));
                    listenerFail(ProcessorErrorCode.ERRORCODE_STOPPLAN_DEVICECONNECT, subCode);
                }
            });
            processor.start();
        } else {
            stopPlan(updateTime);
        }
    }

    private void stopPlan(final int updateTime) {
        // Checked before onStart, so with no network the listener gets onFail without ever getting
        // onStart.
        if (!NetUtil.netAvailable(ctx)) {
            listenerFail(ProcessorErrorCode.ERRORCODE_STOPPLAN_NONET);
            return;
        }
        if (listener != null) {
            listener.onStart();
        }
        // On success the box's simple address is emitted, but onNext ignores it and only signals
        // success.
        subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                ClearReminderOrderCommand command = new ClearReminderOrderCommand(
                        updateTime,
                        new BaseCommand.CommandListener<Boolean>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Boolean result) {
                                // update boxromoteTime
                                PersonInfo.updatedBoxReminder();
                                subscriber.onNext(info.getSimpleBoxAddress());
                            }

                            @Override
                            public void onFail(int error) {
                                // Only the raw command error is wrapped, and onError forwards just
                                // getErrorCode, so the listener sees sub code 0.
                                subscriber.onError(new DingException(error));
                            }
                        });
                service.invokeCommand(command);
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode());
                        } else {
                            listenerFail(ProcessorErrorCode.ERRORCODE_RXJAVA_ERROR);
                        }
                    }

                    @Override
                    public void onNext(String hwid) {
                        listenerSuccess();
                    }
                });
    }

    private void toastMsg(String str) {
        DingToast.show(str);
    }

    void listenerFail(int errorCode) {
        listenerFail(errorCode, 0);
    }

    @Override
    public void listenerFail(final int errorCode,final int subErrorCode) {
        // A listener that is null at call time drops the result. Otherwise onFail is posted, so it
        // runs later on the main thread even when called from that thread.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(errorCode, subErrorCode);
                }
            });
        }
    }

    @Override
    public void listenerSuccess() {
        // Posted to the main looper for the same reason as listenerFail.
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
     * stopPlan calls onStart only after the network check passes.
     */
    public interface StopPlanListener {
        void onStart();

        void onSuccess();

        void onFail(int errorCode, int subErrorCode);
    }

    public void setListener(StopPlanListener listener) {
        this.listener = listener;
    }

}
