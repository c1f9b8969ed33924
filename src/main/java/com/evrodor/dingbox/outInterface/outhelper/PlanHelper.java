/*
 * Builds a medication plan from caller input and delivers it to the server and the paired box, and
 * can also stop or check the stored plan. sendPlan validates the input, then, once the box service
 * runs, drives a step machine keyed on currentStep: sync records, register each medicine for a
 * server id, stop the old plan if the local store held one, post the plan to the server, send
 * alarms to the box, and finally replace local records and plans. Each step's asynchronous
 * callback sets the next step and re-enters cycledUploadByStatus. On failure, failed() picks the
 * error code from the step reached. Progress lives in instance fields that each sendPlan call
 * overwrites.
 */
package com.evrodor.dingbox.outInterface.outhelper;

import android.support.annotation.NonNull;

import com.evrodor.boxble.order.bean.ReminderPlan;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingCareCallBack;
import com.evrodor.dingbox.DingMedPlan;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.MedPlan;
import com.evrodor.dingbox.base.database.bean.ReminderRecord;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.PlanDataHelper;
import com.evrodor.dingbox.base.database.dingboxdb.RecordDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.netbase.rx.NetErrorSubscriber;
import com.evrodor.dingbox.boxprocessor.ProcessorErrorCode;
import com.evrodor.dingbox.boxprocessor.SendReminderProcessor;
import com.evrodor.dingbox.boxprocessor.StopReminderProcessor;
import com.evrodor.dingbox.boxprocessor.SyncRecordProcessor;
import com.evrodor.dingbox.dingbox.net.DingPlanApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddPlan;
import com.evrodor.dingbox.dingbox.net.bean.ResAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ResAddPlan;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;
import com.evrodor.dingbox.outInterface.DingCareSafeCallBackDelegate;
import com.evrodor.dingbox.util.dingbox.PlanAdjustTimeHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlanHelper {

    /**
     * Current step of the sendPlan state machine, one of the STATUS_ constants. Every callback
     * writes it before re-entering cycledUploadByStatus, and failed() reads it to choose an error
     * code.
     */
    public int currentStep;

    private static final int STATUS_SYNC_RECORD = -1; // 同步记录
    private static final int STATUS_GET_PLAN_FOR_SERVER = 0;
    private static final int STATUS_STOP_PLAN = 1;
    private static final int STATUS_SEND_PLAN_SERVER = 2;
    private static final int STATUS_SEND_PLAN_BOX = 3;
    private static final int STATUS_CACHE_RECORDS = 4; // 缓存medRecord 结束

    /**
     * Plans stored locally for the bound box when sendPlan began. An empty or null list lets
     * getMedPlanForServer skip the stop step.
     */
    private ArrayList<MedPlan> originMedPlansInDb;
    private ArrayList<MedPlan> localMedPlanList;
    /**
     * After medicine registration this is the same list object as localMedPlanList, with server
     * medicine ids filled in. Any step past STATUS_GET_PLAN_FOR_SERVER needs it to be non-null.
     */
    private ArrayList<MedPlan> serverMedPlanList;
    /**
     * Plan items the server returns from addPlan. They become the box alarms and are stored
     * locally in the last step.
     */
    private ArrayList<MedPlan> medPlanForBox;
    private List<ReminderRecord> medRecordsFromServer;
    private List<ReminderPlan> reminderPlanForBox;
    private ResBindBox boxInfo;
    private String startDate;

    private DingPlanApi dingPlanApi;
    private DingCareSafeCallBackDelegate dingCareSafeCallBackDelegate;

    public PlanHelper() {
    }

    /**
     * Creates the authorised API client on first use and reuses it for every later request from
     * this instance.
     */
    private DingPlanApi getDingPlanApi() {
        if (dingPlanApi == null) {
            AuthRetrofitFactory authRetrofitFactory = new AuthRetrofitFactory(DingApplication.getInstance());
            dingPlanApi = authRetrofitFactory.create().create(DingPlanApi.class);
        }
        return dingPlanApi;
    }

    /**
     * Results go through the delegate wrapped here, and each early return reports exactly one
     * code. The upload chain begins only after the box service is confirmed running.
     */
    public void sendPlan(List<DingMedPlan> dingMedPlanList, @NonNull DingCareCallBack dingCareCallBack) {
        dingCareSafeCallBackDelegate = new DingCareSafeCallBackDelegate(dingCareCallBack);
        // Starting at STATUS_SYNC_RECORD makes the first cycledUploadByStatus call sync records
        // before anything is uploaded.
        currentStep = -1;

        // 1. 判断输入
        if (dingMedPlanList == null || dingMedPlanList.isEmpty()) {
            dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_EMPTY_PLANS_ERROR);
            return;
        }
        // The hwid from the bound box keys the local plan query, the server request and the record
        // cache. boxInfo must stay set until the final step.
        boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getCurrentBindBoxDevices();

        //2. 判断dingbox是否需要强制更新，
        if (BoxHelper.isMustUpdate()) {
            dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MUST_UPDATE);
            return;
        }

        // 3. 判断输入是否合法 是否重复
        if (getLocalMedPlanList(dingMedPlanList)) {
            // getLocalMedPlanList 进入该方法中有处理返回错误码
            return;
        }
        // The time checks run on the converted plans, so they see parsed times rather than the
        // caller's raw input.
        PlanAdjustTimeHelper planAdjustTimeHelper = new PlanAdjustTimeHelper(localMedPlanList);
        PlanAdjustTimeHelper.AdjustTimeResult adjustTimeResult = PlanAdjustTimeHelper.checkMedPlanListValid(
                planAdjustTimeHelper.getMedPlanTimeItems());
        if (adjustTimeResult.isDiffOneHourError()) {
            dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_DIFF_MED_ONE_HOUR_ERROR);
            return;
        }
        if (adjustTimeResult.isSameTwoHourError()) {
            dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_SAME_MED_TWO_HOUR_ERROR);
            return;
        }

        // 4. 获取当前日期 作为开始日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date, formatted as yyyy-MM-dd, becomes the plan start time sent in
        // startSendPlanServer.
        startDate = sdf.format(new Date());

        // 5. 获取本地plan列表
        originMedPlansInDb = (ArrayList<MedPlan>) PlanDataHelper.
                getCurrentPlansWithOutDate(DingApplication.getInstance(), boxInfo.getHwid());

        // 6. 保证service 工作
        ServiceHelper.startService(new ServiceHelper.ServiceCallBack() {
            @Override
            public void onStart() {
                cycledUploadByStatus();
            }
        });
    }

    /**
     * Looks up plans by the default box's simple address rather than by hwid. Returns false when
     * no box is stored or the plan list is null or empty.
     */
    public boolean hasPlan() {
        boolean hasPlan = false;
        BoxInfo boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        if (boxInfo != null) {
            ArrayList<MedPlan> currentPlans = (ArrayList<MedPlan>) PlanDataHelper.
                    getCurrentPlansWithOutDate(DingApplication.getInstance(), boxInfo.getSimpleBoxAddress());
            hasPlan = !(currentPlans == null || currentPlans.isEmpty());
        }
        return hasPlan;
    }

    /**
     * Deletes every plan in the local store, not only the plans for one box.
     */
    public void release() {
        PlanDataHelper.delPlanAll(DingApplication.getInstance());
    }

    /**
     * Stops the current plan on its own, apart from the sendPlan chain. The box stops first, and
     * the local plan is marked stopped only after the processor reports success.
     */
    public void stopPlan(DingCareCallBack dingCareCallBack) {
        final DingCareSafeCallBackDelegate stopCallBackDelegate = new DingCareSafeCallBackDelegate(dingCareCallBack);
        final String hwid = BoxDBController.getInstance(DingApplication.getInstance()).getCurrentBindBoxDevices().getHwid();
        ArrayList<MedPlan> currentPlans = (ArrayList<MedPlan>) PlanDataHelper.
                getCurrentPlansWithOutDate(DingApplication.getInstance(), hwid);
        if (currentPlans == null || currentPlans.isEmpty()) {
            // Nothing is sent to the box when no local plan exists.
            dingCareCallBack.stopPlanResult(DingCareCallBack.DING_CARE_STOP_PLAN_NO_PLAN_IN_LOCAL);
        } else {
            StopReminderProcessor stopReminderProcessor = new StopReminderProcessor(DingApplication.getInstance(), new StopReminderProcessor.StopPlanListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {
                    PlanDataHelper.stopPlan(DingApplication.getInstance(), hwid);
                    stopCallBackDelegate.stopPlanResult(DingCareCallBack.DING_CARE_SUCCESS);
                }

                @Override
                public void onFail(int errorCode, int type) {
                    // Maps processor error codes to caller codes. Any code not listed is reported
                    // as a box stop failure.
                    switch (errorCode) {
                        case ProcessorErrorCode.ERRORCODE_STOPPLAN_NONET:
                            stopCallBackDelegate.stopPlanResult(DingCareCallBack.DING_CARE_NET_ERROR);
                            break;
                        case ProcessorErrorCode.ERRORCODE_STOPPLAN_DEVICECONNECT:
                            stopCallBackDelegate.stopPlanResult(DingCareCallBack.DING_CARE_BOX_DISCONNECT);
                            break;
                        case ProcessorErrorCode.ERRORCODE_STOPPLAN_STOPREMOTEFAIL:
                            stopCallBackDelegate.stopPlanResult(DingCareCallBack.DING_CARE_STOP_PLAN_SERVER_FAILED);
                            break;
                        case ProcessorErrorCode.ERRORCODE_RXJAVA_ERROR:
                            stopCallBackDelegate.stopPlanResult(DingCareCallBack.DING_CARE_UNKNOWN);
                            break;
                        default:
                            stopCallBackDelegate.stopPlanResult(DingCareCallBack.DING_CARE_STOP_PLAN_BOX_FAILED);
                            break;
                    }
                }
            });
            // The processor receives the current time in whole seconds since the epoch.
            stopReminderProcessor.start((int) (System.currentTimeMillis() / 1000));
        }
    }


    /**
     * Converts the input into localMedPlanList and returns true on the first error, after
     * reporting it. A ParseException gives the time-format code, and any other exception gives the
     * incomplete-data code. A plan equal to one already added, by MedPlan.equals, gives the
     * same-medicine code. On error, localMedPlanList holds only the plans converted before the
     * failure.
     */
    private boolean getLocalMedPlanList(List<DingMedPlan> dingMedPlanList) {
        localMedPlanList = new ArrayList<>();
        boolean error = false;
        for (DingMedPlan dingMedPlan : dingMedPlanList) {
            MedPlan medPlan;
            try {
                medPlan = dingMedPlan.createMedPlan();
            } catch (ParseException e) {
                e.printStackTrace();
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_TIME_FORMAT_ERROR);
                error = true;
                break;
            } catch (Exception e) {
                e.printStackTrace();
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_DATA_NOT_COMPLETE);
                error = true;
                break;
            }
            // 判断是否重复
            if (localMedPlanList.contains(medPlan)) {
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_SAME_MED_ERROR);
                error = true;
                break;
            }
            localMedPlanList.add(medPlan);
        }
        return error;
    }


    /**
     * Dispatches on currentStep. The guard throws if a step that needs the registered plans runs
     * before getMedPlanForServer has set serverMedPlanList. Any value outside the constants does
     * nothing.
     */
    private void cycledUploadByStatus() {
        if (serverMedPlanList == null && currentStep != STATUS_SYNC_RECORD && currentStep != STATUS_GET_PLAN_FOR_SERVER) {
            throw new RuntimeException("handle data error");
        }
        switch (currentStep) {
            case STATUS_SYNC_RECORD:
                syncMedRecord();
                break;
            case STATUS_GET_PLAN_FOR_SERVER:
                getMedPlanForServer();
                break;
            case STATUS_STOP_PLAN:
                stopPlan();
                break;
            case STATUS_SEND_PLAN_SERVER:
                startSendPlanServer();
                break;
            case STATUS_SEND_PLAN_BOX:
                sendBoxPlan();
                break;
            case STATUS_CACHE_RECORDS:
                cacheMedRecords();
                break;
            default:
                break;
        }
    }

    /**
     * STATUS_SYNC_RECORD and STATUS_CACHE_RECORDS have no case here, so failures at those steps
     * report DING_CARE_UNKNOWN.
     */
    private void failed() {
        switch (currentStep) {
            case STATUS_GET_PLAN_FOR_SERVER:
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_GET_PLAN_FOR_SERVER_ERROR);
                break;
            case STATUS_STOP_PLAN:
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_STOP_PLAN_ERROR);
                break;
            case STATUS_SEND_PLAN_SERVER:
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_SEND_PLAN_SERVER_ERROR);
                break;
            case STATUS_SEND_PLAN_BOX:
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_SEND_PLAN_BOX_ERROR);
                break;
            default:
                dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_UNKNOWN);
        }
    }

    private void success() {
        if (dingCareSafeCallBackDelegate != null) {
            dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_SUCCESS);
        }
    }

    //————————————————————  status operate start  ————————————————————
    private void syncMedRecord() {
        SyncRecordProcessor syncRecordProcessor = new SyncRecordProcessor(DingApplication.getInstance(),
                new SyncRecordProcessor.SyncRecordListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess() {
                        currentStep = STATUS_GET_PLAN_FOR_SERVER;
                        cycledUploadByStatus();
                    }

                    @Override
                    public void onFail(int errorCode, int type) {
                        currentStep = STATUS_GET_PLAN_FOR_SERVER;
                        cycledUploadByStatus();
                    }
                });

        syncRecordProcessor.start();
    }

    private void getMedPlanForServer() {
        // 为每个plan调创建药品接口，拿到服务端的药品id
        createMedPlanList(localMedPlanList, new CreateMedPlanCallBack() {
            @Override
            public void onSuccess(List<MedPlan> localMedPlanList) {
                serverMedPlanList = (ArrayList<MedPlan>) localMedPlanList;
                // The stop step is needed only when the local store held plans at the start.
                // Otherwise the chain goes straight to posting the plan.
                if (originMedPlansInDb == null || originMedPlansInDb.isEmpty()) {
                    currentStep = STATUS_SEND_PLAN_SERVER;
                } else {
                    currentStep = STATUS_STOP_PLAN;
                }
                cycledUploadByStatus();
            }

            @Override
            public void onFailed() {
                failed();
            }
        });
    }

    public interface CreateMedPlanCallBack {
        void onFailed();

        void onSuccess(List<MedPlan> localMedPlanList);
    }

    /**
     * Sends one addMedicine request per plan. Chaining them with concatWith runs them one after
     * another, so responses arrive in list order. A failed response only clears allSuccess, so the
     * remaining requests still run. The callback fires once, on completion or error. An empty list
     * builds no observable, and neither callback is called.
     */
    protected void createMedPlanList(final List<MedPlan> list, final CreateMedPlanCallBack createMedPlanCallBack) {
        Observable<BaseResponse<ResAddMedicine>> resAddMedicineObservable = null;
        for (final MedPlan medPlan : list) {
            ReqAddMedicine reqAddMedicine = new ReqAddMedicine();
            reqAddMedicine.setMedicineName(medPlan.getMedicineName());
            if (resAddMedicineObservable == null) {
                resAddMedicineObservable = getDingPlanApi().addMedicine(reqAddMedicine);
            } else {
                resAddMedicineObservable = resAddMedicineObservable.concatWith(getDingPlanApi().addMedicine(reqAddMedicine));
            }

        }
        if (resAddMedicineObservable != null) {
            // Moves forward on every response, so each id stays with its own plan.
            final Iterator iterator = list.iterator();
            // A one-element array lets the anonymous subscriber change the flag.
            final boolean[] allSuccess = {true};
            resAddMedicineObservable.subscribe(new BaseSubscriber<BaseResponse<ResAddMedicine>>() {

                @Override
                public void onFinally() {

                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                    // Reports failure once after all responses, if any single response was null or
                    // unsuccessful.
                    if (!allSuccess[0]) {
                        createMedPlanCallBack.onFailed();
                        return;
                    }
                    // Passes back the same list whose elements were updated in onNext.
                    createMedPlanCallBack.onSuccess(list);
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    createMedPlanCallBack.onFailed();
                }

                @Override
                public void onNext(BaseResponse<ResAddMedicine> addMedicineBaseResponse) {
                    MedPlan medPlan = (MedPlan) iterator.next();
                    if (addMedicineBaseResponse == null || !addMedicineBaseResponse.isSuccess()) {
                        allSuccess[0] = false;
                    } else {
                        // Only successful responses set the action value and the server medicine
                        // id on the matching plan.
                        medPlan.setAction(2);
                        medPlan.getMedicine().setMedicineId(addMedicineBaseResponse.getData().getMedicineId());
                    }
                }
            });
        }
    }

    /**
     * Posts all registered plans with the hwid and start date. The request is subscribed on the io
     * scheduler and handled on the main thread.
     */
    private void startSendPlanServer() {
        ReqAddPlan reqAddPlan = new ReqAddPlan();
        reqAddPlan.setHwid(boxInfo.getHwid());
        reqAddPlan.setStartTime(startDate);
        reqAddPlan.setMplanItems(serverMedPlanList);
        Observable<BaseResponse<ResAddPlan>> addPlanObservable = getDingPlanApi().addPlan(reqAddPlan);
        long x = System.currentTimeMillis();
        addPlanObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetErrorSubscriber<BaseResponse<ResAddPlan>>() {
                    @Override
                    public void finallyHandle() {

                    }

                    @Override
                    public void handleData(BaseResponse<ResAddPlan> resAddPlanBaseResponse) {
                        // Response code 0 counts as success. The response supplies both the
                        // records to cache and the plan items to send to the box. Any other code
                        // reports the server-send failure.
                        if (resAddPlanBaseResponse.getCode() == 0) {
                            currentStep = STATUS_SEND_PLAN_BOX;
                            medRecordsFromServer = resAddPlanBaseResponse.getData().getMrecords();
                            System.currentTimeMillis();
                            medPlanForBox = (ArrayList<MedPlan>) resAddPlanBaseResponse.getData().getMplanItems();
                            cycledUploadByStatus();
                        } else {
                            failed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        failed();
                    }
                });
    }

    /**
     * Stop step inside sendPlan. On success the chain moves on to posting the new plan, and any
     * failure reports the stop-plan error.
     */
    public void stopPlan() {
        StopReminderProcessor stopReminderProcessor = new StopReminderProcessor(DingApplication.getInstance());
        stopReminderProcessor.setListener(new StopReminderProcessor.StopPlanListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                currentStep = STATUS_SEND_PLAN_SERVER;
                cycledUploadByStatus();
            }

            @Override
            public void onFail(int errorCode, int type) {
                failed();
            }
        });
        // The processor receives the current time in whole seconds since the epoch.
        stopReminderProcessor.start((int) (System.currentTimeMillis() / 1000));
    }

    private void sendBoxPlan() {
        // With no plan items from the server, the step is set back to STATUS_SEND_PLAN_SERVER, so
        // failed() reports the server-send error code.
        if (medPlanForBox == null || medPlanForBox.isEmpty()) {
            currentStep = STATUS_SEND_PLAN_SERVER;
            failed();
            return;
        }
        reminderPlanForBox = getReminderPlans(medPlanForBox);
        final SendReminderProcessor sendReminderProcessor = new SendReminderProcessor(DingApplication.getInstance());
        sendReminderProcessor.setListener(new SendReminderProcessor.SendPlanListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                currentStep = STATUS_CACHE_RECORDS;
                cycledUploadByStatus();
            }

            // Box failures are reported straight to the caller, not through failed(). Error code
            // 604 maps to the update-status code, and every other code maps to the box-send code.
            @Override
            public void onFail(int errorCode, int type) {
                if (errorCode == 604) {
                    dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_UPDATE_PLAN_STATUS_ERROR);
                } else {
                    dingCareSafeCallBackDelegate.makePlanResult(DingCareCallBack.DING_CARE_MAKE_PLAN_SEND_PLAN_BOX_ERROR);
                }
            }
        });

        // Sends the current time in seconds together with one alarm per plan time.
        sendReminderProcessor.start((int) (System.currentTimeMillis() / 1000), reminderPlanForBox);
    }

    /**
     * One box alarm per plan time ("HH:mm", or "yyyy-MM-dd HH:mm" as the server returns it): the
     * time of day in seconds, the plan's days and its interval in days.
     */
    private List<ReminderPlan> getReminderPlans(List<MedPlan> medPlans) {
        List<ReminderPlan> reminderPlans = new ArrayList<>();
        for (MedPlan medPlan : medPlans) {
            for (String planTime : medPlan.getPlanTimes()) {
                // Keeps only the text after the last space, so a date prefix is dropped. For
                // example, "08:30" gives 8*3600 + 30*60 = 30600 seconds.
                String[] hourMinute = planTime.substring(planTime.lastIndexOf(' ') + 1).split(":");
                ReminderPlan reminderPlan = new ReminderPlan();
                reminderPlan.setAlarmTime(Integer.parseInt(hourMinute[0]) * 3600 + Integer.parseInt(hourMinute[1]) * 60);
                reminderPlan.setAlarmDays(medPlan.getMdctDays());
                reminderPlan.setAlarmInterval(medPlan.getLoopTime());
                reminderPlans.add(reminderPlan);
            }
        }
        return reminderPlans;
    }

    /**
     * Runs the database work on the io scheduler and reports on the main thread. Old records for
     * this hwid are deleted before the server records are inserted, so stored records match the
     * new plan. Any exception reaches onError, where failed() reports DING_CARE_UNKNOWN because
     * the step is STATUS_CACHE_RECORDS.
     */
    private void cacheMedRecords() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscribe) {
                try {
                    RecordDBController recordDBController = RecordDBController.getInstance(DingApplication.getInstance());
                    System.currentTimeMillis();
                    recordDBController.delDataByHwid(boxInfo.getHwid());
                    // Without server records, the old records are still deleted and none are
                    // inserted.
                    if (medRecordsFromServer != null) {
                        recordDBController.insertRecords(medRecordsFromServer, boxInfo.getHwid());
                    }
                    // The plans the box now holds replace the stored current ones.
                    PlanDataHelper.stopPlan(DingApplication.getInstance(), boxInfo.getHwid());
                    PlanDataHelper.insertPlanReminders(DingApplication.getInstance(), medPlanForBox, boxInfo.getHwid());
                    System.currentTimeMillis();
                    subscribe.onNext(true);
                    subscribe.onCompleted();
                } catch (Exception e) {
                    subscribe.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {

                    @Override
                    public void onFinally() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        failed();
                    }

                    @Override
                    public void onNext(Object o) {
                        // The single onNext, emitted after every write finishes, completes
                        // sendPlan with success.
                        success();
                    }
                });
    }
    //————————————————————  status operate end ————————————————————
}
