/*
 * Pushes a list of medication plans to the pill box, then confirms them with the server and stores
 * them in the local database. sendPlans is the entry point: it launches the box SDK if no service
 * exists yet. ensureBoundThenSend binds the stored device when it is neither connected nor
 * connecting, and uploadPlans runs the rest as one Rx chain. That chain sends the plans over a box
 * command, reports their item ids to the server, and then replaces every locally stored plan.
 * Outcomes reach the SendPlanListener through notifySuccess or a numeric code through
 * notifyFailure.
 */
package cn.lorvezo.dingbox.processer;

import android.content.Context;

import cn.lorvezo.boxble.order.bean.BoxDrugPlan;
import cn.lorvezo.boxble.order.command.SendMedPlanOrderCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.error.DingException;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.request.ReqStartPlan;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResSuccessUpdatePlan;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.base.Processer;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SendPlanProcesser extends Processer {

    private static final String TAG = SendPlanProcesser.class.getSimpleName();

    /**
     * Receives the final result; while null, results are silently dropped.
     */
    SendPlanListener listener;
    /**
     * Created lazily by getPlanApi and reused for later calls on this instance.
     */
    DingPlanApi planApi;

    /**
     * Box snapshot taken at construction; its compact address keys the plan rows written locally
     * and the box times refreshed after upload.
     */
    BoxInfo boxInfo;
    /**
     * Null when the SDK has not been launched yet; sendPlans fills it in after launch, before
     * ensureBoundThenSend reads it.
     */
    DingBoxService boxService;

    public SendPlanProcesser(Context context) {
        super(context);
        boxInfo = BoxManager.getInstance(context).getBoxInfo();
        boxService = BoxManager.getInstance(context).getService();
    }

    private void showToast(String content) {
        DingToast.showToast(content);
    }

    /**
     * Builds the authenticated Retrofit client from the application context on first call only, so
     * later calls share one client.
     */
    final DingPlanApi getPlanApi() {

        if (planApi == null) {
            planApi = new AuthRetrofitFactory(context.getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

    /**
     * Uploads at once when the service is connected or a connection is in progress; otherwise
     * binds the stored box first and uploads only after binding succeeds. Requires boxService to
     * be non-null.
     */
    final void ensureBoundThenSend(List<MedPlan> plans, List<MedPlan> extraPlans) {

        if (!boxService.isConnected() && !boxService.isConnecting()) {
            BindActiveDeviceProcesser bindActiveProcesser = new BindActiveDeviceProcesser(context,  boxInfo);
            bindActiveProcesser.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {

                    uploadPlans(plans, extraPlans);
                }

                @Override
                public void onError(int code, int subCode) {
                    // Binding failures report 601 with sub-code 0; the binder's own code and
                    // sub-code are not passed on.
                    showToast(context.getString(R.string.ding_sendplanfail));
                    //Notify failure in the main thread to make caller be able to do operation on views.
                    notifyFailure(601);
                }
            });
            bindActiveProcesser.start();
        } else {

            uploadPlans(plans, extraPlans);
        }

    }

    /**
     * plans are what is written to the box and whose item ids are confirmed to the server;
     * extraPlans, when non-null, replaces plans as what is stored locally afterwards.
     */
    final void uploadPlans(final List<MedPlan> plans, final List<MedPlan> extraPlans) {
        Observable.create(new Observable.OnSubscribe<List<MedPlan>>() {

            @Override
            public void call(final Subscriber<? super List<MedPlan>> subscriber) {

                ArrayList<BoxDrugPlan> boxPlans = new ArrayList<>();

                // Each MedPlan becomes one BoxDrugPlan; voiceId must be a decimal integer string,
                // since Integer.parseInt throws NumberFormatException otherwise.
                for (MedPlan plan : plans) {
                    BoxDrugPlan boxPlan = new BoxDrugPlan();
                    boxPlan.setFrequency(plan.getFrequency());
                    boxPlan.setItemId(plan.getMplanItemId());
                    boxPlan.setLoopTime(plan.getLoopTime());
                    boxPlan.setMdctDays(plan.getMdctDays());
                    boxPlan.setRecordCount(plan.getTotalCount());
                    boxPlan.setTimes(Arrays.asList(plan.getPlanTimes()));
                    boxPlan.setCustomAudioIndex(Integer.parseInt(plan.getVoiceId()));
                    boxPlans.add(boxPlan);
                }

                SendMedPlanOrderCommand order =new SendMedPlanOrderCommand(boxPlans, new BaseCommand.CommandListener<String>() {
                    @Override
                    public void onSuccess(String payload) {
                        // The emitted list only triggers the server step; flatMap below ignores it
                        // and reads plans directly.
                        if (extraPlans != null) {
                            subscriber.onNext(extraPlans);
                        } else {
                            subscriber.onNext(plans);
                        }

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(int code) {
                        // Command failures become code 602, with the box error translated by
                        // ProcesserErrorCode as the sub-code; onError below forwards both
                        // unchanged.
                        subscriber.onError(new DingException(602, ProcesserErrorCode.mapErrorCode(code)));
                    }
                });

                boxService.execute(order);
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<MedPlan>, Observable<BaseResponse<ResSuccessUpdatePlan>>>() {
                    @Override
                    public Observable<BaseResponse<ResSuccessUpdatePlan>> call(List<MedPlan> medPlans) {
                        ReqStartPlan param = new ReqStartPlan();
                        //Get ids to update
                        List<Integer> ids = new ArrayList<Integer>();
                        // Ids always come from plans, even when extraPlans was emitted; plans with
                        // item ids 5 and 9 send [5, 9].
                        for (MedPlan plan : plans) {
                            ids.add(plan.getMplanItemId());
                        }
                        param.setPlanItemIds(ids);
                        // The HTTP request runs on the io scheduler, whatever thread the box
                        // callback emitted on.
                        return getPlanApi().updatePlanSuccess(param)
                                .subscribeOn(Schedulers.io());

                    }
                })
                .subscribe(new Subscriber<BaseResponse<ResSuccessUpdatePlan>>() {

                    @Override
                    public void onError(Throwable e) {
                        // A DingException keeps its code and sub-code; any other throwable becomes
                        // 1007.
                        if (e instanceof DingException) {
                            notifyFailureWithDetail(((DingException) e).getCode(), ((DingException) e).getSubCode());
                        } else {
                            notifyFailure(1007);
                        }
                    }

                    @Override
                    public void onNext(BaseResponse<ResSuccessUpdatePlan> response) {

                        // A non-zero server code reports 604 and leaves the local database
                        // untouched.
                        if (response.getCode() == 0) {

                            long[] ids = null;
                            // All stored plans are deleted before inserting, so after success the
                            // table holds only this upload's plans; if the insert throws, the old
                            // rows are already gone and ids is null.
                            try {
                                //先把以前在本地的plan清空
                                PlanDBController.getInstance().deleteAll();

                                if (extraPlans != null) {
                                    ids = PlanDBController.getInstance().insertPlans(extraPlans, boxInfo.getCompactAddress());
                                } else {
                                    ids = PlanDBController.getInstance().insertPlans(plans, boxInfo.getCompactAddress());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ids = null;
                            }

                            // Box start, end and update times are refreshed from the reply
                            // whenever it carries data, even if the local insert failed.
                            if (response.getData() != null) {
                                final ResSuccessUpdatePlan.Plan localPlan = response.getData().getMplan();
                                BoxDBController.getInstance().updateTimes(localPlan.getMplanStartTime(), localPlan.getMplanEndTime(), localPlan.getUpdateTime(), boxInfo.getCompactAddress());
                            }

                            // An insert that throws or returns no row ids reports 604, even though
                            // the box and server have already accepted the plans.
                            if (ids == null || ids.length == 0) {
                                notifyFailure(604);
                            } else {
                                notifySuccess();
                            }

                        } else {
                            notifyFailure(604);
                        }

                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Runs the callback on the UI thread when context is a BaseActivity; otherwise it runs on
     * whatever thread called this.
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

    void notifyFailure(final int errorCode) {
        notifyFailureWithDetail(errorCode, 0);
    }

    /**
     * Always posts through runOnUiThread, so context must be a BaseActivity here, unlike
     * notifySuccess.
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

    public void setListener(SendPlanListener listener) {
        this.listener = listener;
    }

    public interface SendPlanListener {
        void onSuccess();
        void onFailure(int errorCode, int subErrorCode);
    }


    /**
     * When no service exists yet, the SDK is launched first and the service is re-read in
     * onLaunchSuccess before the send continues; otherwise sending starts immediately.
     */
    public void sendPlans(final List<MedPlan> plans, final List<MedPlan> extraPlans) {

        if (boxService == null) {
            BoxManager.getInstance(context).launch(new BoxManager.LauchSDKListener() {
                @Override
                public void onLaunchBegin() {
                }

                @Override
                public void onLaunchSuccess() {
                    boxService = BoxManager.getInstance(context).getService();
                    ensureBoundThenSend(plans, extraPlans);
                }
            });
        } else {
            ensureBoundThenSend(plans, extraPlans);
        }
    }

}
