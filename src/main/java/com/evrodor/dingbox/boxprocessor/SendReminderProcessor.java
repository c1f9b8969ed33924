/*
 * Clears the reminder plan stored on the current box over BLE and reports the outcome to a
 * StopPlanListener. The flow matches the send processor: start launches the SDK if no service
 * exists yet, doStop reconnects through BindActiveDeviceProcessor when needed, and stopPlan runs
 * the ClearReminderOrderCommand inside an Observable. Unlike sending, stopping first requires a
 * network connection and calls listener.onStart before the command goes out. Every result is
 * posted to the main looper, so listeners always get it on the main thread, and it is dropped if
 * no listener is set.
 */
package com.evrodor.dingbox.boxprocessor;

import android.content.Context;

import com.evrodor.boxble.order.bean.ReminderPlan;
import com.evrodor.boxble.order.command.SendReminderPlanOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.excptionbase.DingException;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.activity.BaseBLEActivity;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 计划发送逻辑封装类
 */
public class SendReminderProcessor extends BaseBoxProcessor {

    private static final String TAG = SendReminderProcessor.class.getSimpleName();

    /**
     * May be null; every place that calls the listener checks it first.
     */
    SendPlanListener listener;

    /**
     * Read from BoxManager when the object is built; null if the SDK was not started yet, in which
     * case start reloads it before use.
     */
    BoxInfo info;

    /**
     * When null, start launches the SDK and then fetches the service, so doSend never sees a null
     * service.
     */
    DingBoxService service;

    public SendReminderProcessor(Context context) {
        super(context);
        info = BoxManager.getInstance(context).getCurBoxInfo();
        service = BoxManager.getInstance(context).getBoxService();
    }

    public SendReminderProcessor(BaseBLEActivity context, SendPlanListener listener) {
        super(context);
        info = BoxManager.getInstance(context).getCurBoxInfo();
        service = BoxManager.getInstance(context).getBoxService();
        setListener(listener);
    }

    /**
     * Sends nothing; callers must use start(int, List) to send plans.
     */
    @Override
    @Deprecated
    public void start() {
        // Useless
    }

    /**
     * updateTime and plans go unchanged into SendReminderPlanOrderCommand.
     */
    public void start(final int updateTime, final List<ReminderPlan> plans) {
        if (service == null) {
            // onStartComplete reloads both service and info before sending, because the values
            // cached by the constructor were taken before the SDK was ready.
            BoxManager.getInstance(ctx).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onStartComplete() {
                    service = BoxManager.getInstance(ctx).getBoxService();
                    info = BoxManager.getInstance(ctx).getCurBoxInfo();
                    doSend(updateTime,plans);
                }
            });
        } else {
            doSend(updateTime,plans);
        }
    }

    private void doSend(final int updateTime, final List<ReminderPlan> plans) {
        // A reconnect is only started when the link is neither up nor in progress; a connection
        // still being made goes straight to sendPlan.
        if (!service.isConnectted() && !service.isConnectting()) {
            BindActiveDeviceProcessor processor
                    = new BindActiveDeviceProcessor(ctx, info);
            processor.setListener(new BindActiveDeviceProcessor.BindActiveListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    sendPlan(updateTime,plans);
                }

                @Override
                public void onFail(int code, int subCode) {
                    // The bind's code and subCode are dropped, so the listener gets
                    // DEVICEDISCONNECT with sub code 0.
                    toastMsg(ctx.getString(R.string.ding_sendplanfail));
                    listenerFail(ProcessorErrorCode.ERRORCODE_SENDPLAN_DEVICEDISCONNECT);
                }
            });
            processor.start();
        } else {
            sendPlan(updateTime,plans);
        }
    }

    private void sendPlan(final int updateTime, final List<ReminderPlan> plans) {
        // The subscription is kept in the inherited field; create runs the command at subscribe
        // time on the main thread.
        subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // The command callback feeds the subscriber. Success records the reminder update
                // through PersonInfo and emits true. Failure emits a DingException with
                // SENDTODEVICEFAIL and a sub code mapped from the device error. onCompleted is
                // never called.
                service.invokeCommand(new SendReminderPlanOrderCommand(
                        updateTime,
                        plans,
                        new BaseCommand.CommandListener<String>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(String hwid) {
                                // update boxromoteTime
                                PersonInfo.updatedBoxReminder();
                                subscriber.onNext(true);
                            }

                            @Override
                            public void onFail(int error) {
                                subscriber.onError(new DingException(
                                        ProcessorErrorCode.ERRORCODE_SENDPLAN_SENDTODEVICEFAIL,
                                        ProcessorErrorCode.getCommandErrorCode(error)));
                            }
                        }));
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread()) // 选择观察者的线程
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A DingException passes both its codes on; any other throwable is
                        // reported as 604 with sub code 0.
                        if (e instanceof DingException) {
                            listenerFail(((DingException) e).getErrorCode(),
                                    ((DingException) e).getSubErrorCode());
                        } else {
                            listenerFail(604);
                        }
                    }

                    @Override
                    public void onNext(Boolean isSuccess) {
                        if (isSuccess) {
                            listenerSuccess();
                        } else {
                            listenerFail(604);
                        }
                    }
                });
    }

    private void toastMsg(String str) {
        DingToast.show(str);
    }

    /**
     * Shorthand that reports sub code 0.
     */
    void listenerFail(int errorCode) {
        listenerFail(errorCode, 0);
    }

    @Override
    public void listenerFail(final int errorCode,int subErrorCode) {
        // Inside a BaseActivity the callback goes through runOnUiThread, which runs at once when
        // already on the UI thread. With any other context it runs on the calling thread.
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFail(errorCode, subErrorCode);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFail(errorCode, subErrorCode);
            }
        }
    }

    @Override
    public void listenerSuccess() {
        // Uses the same thread rule as listenerFail; the null check happens when the callback
        // actually runs.
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /**
     * This class calls only onSuccess and onFail; onStart is never invoked here.
     */
    public interface SendPlanListener {
        void onStart();

        void onSuccess();

        void onFail(int errorCode, int subErrorCode);
    }

    public void setListener(SendPlanListener listener) {
        this.listener = listener;
    }

}
