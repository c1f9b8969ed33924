/*
 * Clears the medication plan on the pill box, tells the server the plan has stopped, then updates
 * local plan rows and deletes local records. start launches the box SDK if needed, and
 * ensureBoundThenStop binds the device when it is neither connected nor connecting. stopPlan then
 * checks the network and runs an Rx chain: box command, server call, response check and database
 * update. The box's compact address flows from the command's success callback into the server
 * request as hwid, and it also selects the plan rows to update. Results reach the StopPlanListener
 * as onStart, then notifySuccess or a numeric failure code.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;

import cn.lorvezo.boxble.order.command.ClearMedPlanOrderCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.NetUtil;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.db.RecordDBController;
import cn.lorvezo.dingbox.data.request.ReqHwid;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class StopPlanProcesser extends Processer {

    private static final String TAG = StopPlanProcesser.class.getSimpleName();

    /**
     * Receives progress and the result; while null, all notifications are dropped.
     */
    StopPlanListener listener;
    DingPlanApi planApi;

    BoxInfo boxInfo;
    /**
     * Null until the SDK is launched; start fills it in before ensureBoundThenStop reads it.
     */
    DingBoxService boxService;

    public StopPlanProcesser(Context context) {
        super(context);
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
    }

    /**
     * Same as the one-argument constructor, but registers the listener up front so no notification
     * can be missed.
     */
    public StopPlanProcesser(Context context, StopPlanListener listener) {
        super(context);
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
        setListener(listener);
    }

    private void showToast(String content) {
        DingToast.showToast(content);
    }

    /**
     * Unlike the send flow, a binding failure passes the binder's sub-code along with 702.
     */
    final void ensureBoundThenStop() {

        if (!boxService.isConnected() && !boxService.isConnecting()) {
            BindActiveDeviceProcesser bindActiveProcesser = new BindActiveDeviceProcesser(context, boxInfo);
            bindActiveProcesser.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {

                    stopPlan();
                }

                @Override
                public void onError(int code, int subCode) {
                    showToast(context.getString(R.string.ding_stopplanfail));
                    notifyFailureWithDetail(702, subCode);
                }
            });
            bindActiveProcesser.start();
        } else {

            stopPlan();
        }
    }

    /**
     * Expects boxService to be non-null and either connected or connecting.
     */
    final void stopPlan() {

        // Without network nothing is sent to the box and onStart is never called; only failure 701
        // is reported.
        if (!NetUtil.isNetworkAvailable(context)) {
            notifyFailure(701);
            return;
        }

        if (listener != null) {
            listener.onStart();
        }

        Observable.create(new Observable.OnSubscribe<String>() {

            @Override
            public void call(final Subscriber<? super String> subscriber) {

                ClearMedPlanOrderCommand order = new ClearMedPlanOrderCommand(new BaseCommand.CommandListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean payload) {

                        // The Boolean payload is ignored; what moves on is the compact address,
                        // used as hwid for the server request.
                        subscriber.onNext(boxInfo.getCompactAddress());
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(int code) {
                        // The raw box error code is wrapped directly, with no fixed outer code and
                        // no mapped sub-code.
                        subscriber.onError(new DingException(code));
                    }
                });

                boxService.execute(order);
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<String, Observable<BaseResponse>>() {
                    @Override
                    public Observable<BaseResponse> call(String hwid) {
                        ReqHwid param = new ReqHwid();
                        param.setHwid(hwid);
                        // The server call is moved to the io scheduler.
                        return getPlanApi().stopPlan(param)
                                .subscribeOn(Schedulers.io());
                    }
                })
                .filter(new Func1<BaseResponse, Boolean>() {
                    @Override
                    public Boolean call(BaseResponse response) {
                        // A non-zero code reports 703 here and drops the response, so the database
                        // step and notifySuccess never run for it.
                        if (response.getCode() == 0) {
                            return true;
                        } else {
                            notifyFailure(703);
                            return false;
                        }
                    }
                })
                .flatMap(new Func1<BaseResponse, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(BaseResponse baseResponse) {
                        return Observable.create(new Observable.OnSubscribe<Integer>() {

                            @Override
                            public void call(Subscriber<? super Integer> subscriber) {
                                try {
                                    // Plan rows for this box get their status updated rather than
                                    // deleted, while records are cleared through deleteAll; any
                                    // throwable here becomes code 704.
                                    int updatedRows = PlanDBController.getInstance().updateStatus(boxInfo.getCompactAddress());
                                    RecordDBController.getInstance().deleteAll();
                                    subscriber.onNext(updatedRows);
                                } catch (Throwable e) {
                                    subscriber.onError(new DingException(e, 704));
                                }
                            }
                        });
                    }
                })
                .subscribe(new Subscriber<Integer>() {

                    @Override
                    public void onError(Throwable e) {

                        if (e instanceof DingException) {
                            // Only the code is forwarded; failures reported from this handler
                            // always carry sub-code 0.
                            notifyFailure(((DingException) e).getCode());
                        } else {
                            notifyFailure(1007);
                        }
                    }

                    @Override
                    public void onNext(Integer val) {

                        // The updated row count is ignored, so success is reported even when no
                        // row matched.
                        notifySuccess();
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Builds the authenticated Retrofit client from the application context on first call and
     * caches it.
     */
    final DingPlanApi getPlanApi() {

        if (planApi == null) {
            planApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

    /**
     * Entry point: when no service exists, the SDK is launched first and the service is re-read
     * before stopping; otherwise stopping starts right away.
     */
    public void start() {

        if (boxService == null) {
            BoxManager.getInstance(context).launch(new BoxManager.LauchSDKListener() {
                @Override
                public void onLaunchBegin() {
                }

                @Override
                public void onLaunchSuccess() {
                    boxService = BoxManager.getInstance(context).getService();
                    ensureBoundThenStop();
                }
            });
        } else {
            ensureBoundThenStop();
        }
    }

    void notifyFailure(final int errorCode) {
        notifyFailureWithDetail(errorCode, 0);
    }

    /**
     * Always posts through runOnUiThread, so context must be a BaseActivity here.
     */
    public void notifyFailureWithDetail(final int errorCode, final int subErrorCode) {
        //--------------------------------------invoke listener function-----------------------------------
        //Notify failure in the main thread to make caller be able to do operation on views.
        ((BaseActivity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onFailure(errorCode, subErrorCode);
                }
            }
        });
        //--------------------------------------invoke listener function-----------------------------------
    }

    public void setListener(StopPlanListener listener) {
        this.listener = listener;
    }

    public interface StopPlanListener {
        void onStart();

        void onSuccess();

        void onFailure(int errorCode, int subErrorCode);
    }

    /**
     * Runs the callback on the UI thread when context is a BaseActivity; otherwise it runs on the
     * calling thread.
     */
    public void notifySuccess() {
        //--------------------------------------invoke listener function-----------------------------------

        if (context instanceof BaseActivity) {
            //Notify success in the main thread to make caller be able to do operation on views.
            ((BaseActivity) context).runOnUiThread(new Runnable() {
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

        //--------------------------------------invoke listener function-----------------------------------
    }

}
