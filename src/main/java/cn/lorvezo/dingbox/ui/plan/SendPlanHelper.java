/*
 * Sends medication plans to the server and then to the bound box as a chain of steps chosen by the
 * state field. Each step ends in a callback that sets the next state and calls processState again,
 * and every failure path goes to onSendFailed, which closes the progress dialog and calls the
 * listener's onFailed. start checks the network and Bluetooth before the first step; the
 * constructor's state of -1 makes that first step a record sync. The reply from addPlan fills
 * records, serverPlans and pendingPlans, which the audio, box and record-saving steps then read.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.lorvezo.boxble.utils.BLESupportChecker;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.NetUtil;
import cn.lorvezo.dingbox.data.api.DingPlanApi;
import cn.lorvezo.dingbox.data.bean.BoxAudio;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedPlanUpdateDataHelper;
import cn.lorvezo.dingbox.data.bean.MedRecord;
import cn.lorvezo.dingbox.data.db.RecordDBController;
import cn.lorvezo.dingbox.data.request.ReqAddPlan;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResAddPlan;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.net.task.NetErrorSubscriber;
import cn.lorvezo.dingbox.processer.SendAudioProcesser;
import cn.lorvezo.dingbox.processer.SendPlanProcesser;
import cn.lorvezo.dingbox.processer.StopPlanProcesser;
import cn.lorvezo.dingbox.processer.SyncRecordProcesser;
import cn.lorvezo.dingbox.ui.dialog.DingConfirmDialog;
import cn.lorvezo.dingbox.ui.dialog.DingProgressStatusDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendPlanHelper {
    /**
     * Plans with their actions, set in state 0; processState throws if any later state is reached
     * while this is still null.
     */
    private ArrayList<MedPlan> plans;
    private Fragment fragment;
    DingProgressStatusDialog statusDialog;
    MedPlanUpdateDataHelper dataHelper;
    /**
     * Plans from the server reply that end up with status 1; the audio and box steps send these.
     */
    ArrayList<MedPlan> pendingPlans;
    /**
     * Every plan item in the add or update reply; on a partial update these go to the box
     * alongside pendingPlans.
     */
    ArrayList<MedPlan> serverPlans;
    /**
     * Records from the server reply, written to the database once the box has accepted the plans.
     */
    List<MedRecord> records;
    private String hwid;
    private String startTime;
    SendPlanHelper.UploadListener uploadListener;
    /**
     * Current step from -1 to 4. start does not reset it, so a later start resumes from whatever
     * step the previous run reached.
     */
    public int state = 0;

    private DingPlanApi planApi;

    public interface UploadListener {
        void onSuccess();

        void onFailed();
    }

    public SendPlanHelper(Fragment fragment, MedPlanUpdateDataHelper helper) {
        this.fragment = fragment;
        dataHelper = helper;
        statusDialog = DingProgressStatusDialog.newInstance(
                this.fragment.getString(R.string.ding_sync_time),
                this.fragment.getString(R.string.ding_set_time_done)

        );
        state = -1;
    }

    private void syncRecords() {
        SyncRecordProcesser processer = new SyncRecordProcesser(
                this.fragment.getActivity(),
                new SyncRecordProcesser.SyncRecordListener() {
            @Override
            public void onFinish() {
                // Both finish and error move on to state 0, so a failed record sync does not stop
                // the send.
                state = 0;
                processState();
            }

            @Override
            public void onError(int err, int data) {
                state = 0;
                processState();
            }
        });
        processer.start();
    }

    final void saveRecords() {
        // Expired records for this hwid are deleted first, then the server's records are inserted
        // when the reply carried any.
        RecordDBController controller = RecordDBController.getInstance();
        controller.deleteExpired(hwid);
        if (records != null) {
            controller.insertRecords(records, hwid);
        }
    }

    final void onSendFailed() {
        // The dialog is dismissed only when it is showing, so this also works for failures raised
        // before it appeared.
        if (statusDialog.getDialog() != null && statusDialog.getDialog().isShowing()) {
            statusDialog.dismiss();
        }
        if (uploadListener != null) {
            uploadListener.onFailed();
        }
    }

    private DingPlanApi getPlanApi() {
        // Built on first use and reused for later uploads.
        if (planApi == null) {
            planApi = new AuthRetrofitFactory(this.fragment.getActivity().getApplicationContext()).createRetrofit().create(DingPlanApi.class);
        }
        return planApi;
    }

    // Step machine: -1 sync records, 0 prepare data, 1 stop plan, 2 upload plan, 3 send audios, 4 send plans
    public void processState() {
        // States 1 to 4 need the plans prepared in state 0; reaching them with plans still null
        // throws instead of sending.
        if (plans == null && state != -1 && state != 0) {
            throw new RuntimeException("handle data error");
        }
        switch (state) {
            case -1: {
                syncRecords();
                break;
            }
            case 0: {
                dataHelper.getMergedPlans();
                plans = dataHelper.getUpdateMedPlanWithAction();
                // An update-only change stops the box's current plan first in state 1; any other
                // change goes straight to the server upload in state 2.
                if (dataHelper.isUpdateOnly()) {
                    state = 1;
                } else {
                    state = 2;
                }
                processState();
                break;
            }
            case 1: {
                stopPlan();
                break;
            }
            case 2: {
                addPlan();
                break;
            }
            case 3: {
                sendAudios();
                break;
            }
            case 4: {
                sendPlans();
                break;
            }
        }
    }

    public void setUploadListener(SendPlanHelper.UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public void start(String hwid, String startTime) {
        // hwid and startTime are kept for addPlan and the record save.
        this.hwid = hwid;
        this.startTime = startTime;
        // With no network only a notice is shown and no step runs.
        if (!NetUtil.isNetworkAvailable(this.fragment.getContext())) {
            DingConfirmDialog.newInstance(
                    this.fragment.getString(R.string.ding_no_network_tips_dialog),
                    this.fragment.getString(R.string.ding_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show(this.fragment.getActivity().getSupportFragmentManager());
        } else if (BLESupportChecker.isBluetoothEnabled()) {
            statusDialog.show(
                    fragment.getChildFragmentManager(),
                    statusDialog.getClass().getSimpleName()
            );
            processState();
        } else {
            // With Bluetooth off the system is asked to enable it using request code 111; the
            // fragment's onActivityResult then calls sendPlan, which calls start again.
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            this.fragment.getActivity().startActivityFromFragment(fragment, intent, 111);
        }
    }

    /**
     * 停止用药提醒
     */
    public void stopPlan() {
        StopPlanProcesser processer = new StopPlanProcesser(this.fragment.getActivity());

        // A stop failure ends the run; success moves on to the server upload in state 2.
        processer.setListener(new StopPlanProcesser.StopPlanListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(int rcmd, int error) {
                onSendFailed();
            }

            @Override
            public void onSuccess() {
                state = 2;
                processState();
            }
        });

        processer.start();
    }

    public void sendAudios() {
        ArrayList<BoxAudio> audios = new ArrayList<>();
        // Delete actions and plans without a voice id are skipped; the id is parsed with
        // Integer.valueOf, so a non-numeric id throws NumberFormatException, and an id with no
        // matching audio is dropped.
        for (MedPlan item : pendingPlans) {
            if (!item.isDeleteAction() && !TextUtils.isEmpty(item.getVoiceId())) {
                BoxAudio boxAudio = BoxAudio.findAudioById(
                        fragment.getActivity(),
                        Integer.valueOf(item.getVoiceId())
                );
                if (boxAudio != null) {
                    audios.add(boxAudio);
                }
            }
        }
        // With no audio to send, the run skips straight to the box plan step.
        if (audios.isEmpty()) {
            state = 4;
            processState();
            return;
        }
        new SendAudioProcesser(this.fragment.getActivity(), audios, new SendAudioProcesser.SendAudioListener() {
            @Override
            public void onCleared() {
            }

            @Override
            public void onStart(int total) {
            }

            @Override
            public void onFailure(int detail, int subErr) {
                onSendFailed();
            }

            @Override
            public void onProgress(int i, int length) {
            }

            @Override
            public void onFinished() {
                state = 4;
                processState();
            }
        }).convertAndSend();
    }

    public void sendPlans() {
        // A missing or empty pending list fails the run and sets state 2, so a retry repeats the
        // server upload before trying the box again.
        if (pendingPlans == null || pendingPlans.isEmpty()) {
            state = 2;
            onSendFailed();
            return;
        }
        SendPlanProcesser processer = new SendPlanProcesser(this.fragment.getActivity());
        processer.setListener(new SendPlanProcesser.SendPlanListener() {
            @Override
            public void onSuccess() {
                // The listener hears about success before the done state is shown and the records
                // are saved.
                if (uploadListener != null) {
                    uploadListener.onSuccess();
                }
                statusDialog.showDone();
                saveRecords();
            }

            @Override
            public void onFailure(int i, int i1) {
                onSendFailed();
            }
        });
        // A full sync sends only the pending plans; a partial update also passes every server
        // plan.
        if (dataHelper.isFullSync()) {
            processer.sendPlans(pendingPlans, null);
        } else {
            processer.sendPlans(pendingPlans, serverPlans);
        }
    }

    public void addPlan() {

        ReqAddPlan reqAddPlan = new ReqAddPlan();
        reqAddPlan.setHwid(hwid);
        reqAddPlan.setStartTime(startTime);

        Observable<BaseResponse<ResAddPlan>> planObservable;

        // A full sync posts only plans with status 1 to the add endpoint, so plans with statuses
        // 1, 0, 1 post two items; a partial update posts every plan with its action to the update
        // endpoint.
        if (dataHelper.isFullSync()) {
            ArrayList<MedPlan> addPlans = new ArrayList<>();
            for (MedPlan item : plans) {
                if (item.getStatus() == 1) {
                    addPlans.add(item);
                }
            }
            reqAddPlan.setMplanItems(addPlans);
            planObservable = getPlanApi().addPlan(reqAddPlan);
        } else {
            reqAddPlan.setMplanItems(plans);
            planObservable = getPlanApi().updatePlan(reqAddPlan);
        }

        planObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NetErrorSubscriber<BaseResponse<ResAddPlan>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                onSendFailed();
            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess(BaseResponse<ResAddPlan> response) {
                // Code 0 means the server accepted the plans: the reply fills records and the plan
                // lists and state 3 sends the audios; any other code fails the run.
                if (response.getCode() == 0) {
                    state = 3;
                    records = response.getData().getRecords();
                    pendingPlans = new ArrayList<>();
                    serverPlans = (ArrayList<MedPlan>) response.getData().getPlanItems();
                    // On a full sync every returned plan is forced to status 1 and so becomes
                    // pending; on a partial update only plans the server marked 1 are kept, so
                    // returned statuses 1, 2, 1 leave two pending.
                    if (dataHelper.isFullSync()) {
                        for (MedPlan item : serverPlans) {
                            item.setStatus(1);
                        }
                    }
                    for (MedPlan item : serverPlans) {
                        if (item.getStatus() == 1) {
                            pendingPlans.add(item);
                        }
                    }
                    processState();
                } else {
                    onSendFailed();
                }
            }
        });
    }
}
