/*
 * Runs as a bound Android service that syncs the user's default box over Bluetooth LE and reports
 * progress to one SyncListener. syncBox first fetches the reminder list and person info from the
 * server and caches them, then calls doBoxConnect. doBoxConnect either reuses an existing
 * connection to the same box or activates the box through BindActiveDeviceProcessor. After either
 * path, autoSyncBox runs a sequential chain that reads the battery, syncs records and, when
 * flagged, pushes settings and reminders; result then reports the outcome. When the checkVersion
 * flag is set, result also reads the firmware version, reports it to the server and asks whether a
 * box upgrade dialog should open.
 */
package com.evrodor.dingbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.bean.ReminderPlan;
import com.evrodor.boxble.order.command.AudioSwitcherCommand;
import com.evrodor.boxble.order.command.GetBoxSoftHardwareVersionCommand;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.boxprocessor.BindActiveDeviceProcessor;
import com.evrodor.dingbox.boxprocessor.ProcessorErrorCode;
import com.evrodor.dingbox.boxprocessor.SendReminderProcessor;
import com.evrodor.dingbox.boxprocessor.StopReminderProcessor;
import com.evrodor.dingbox.boxprocessor.SyncRecordProcessor;
import com.evrodor.dingbox.dingbox.home.net.HomeNetApi;
import com.evrodor.dingbox.dingbox.net.DingPersonInfoApi;
import com.evrodor.dingbox.dingbox.net.DingSettingApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqSettingConfig;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;
import com.evrodor.dingbox.dingbox.reminder.net.bean.RespReminderList;
import com.evrodor.dingbox.dingbox.upgrade.UpdateChooseActivity;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class DingSyncService extends Service {

    private static final String TAG = "DingSyncService";
    /**
     * Holds the sequential box sync chain started by autoSyncBox, so onDestroy can cancel it.
     */
    private Subscription autoSyncBoxSub;
    /**
     * Holds the zipped reminder and person-info requests started by syncBox.
     */
    Subscription doAfterConnectBoxSub;
    private Context mContext;
    /**
     * Set by each doBoxConnect call and read by result to decide whether the firmware version is
     * reported; checkVersion() clears it again.
     */
    private boolean checkVersion;
    private Subscription checkVersionSub;
    /**
     * Compared with the cached quiet mode in updateSetting: a quiet mode equal to 0 makes the
     * AudioSwitcherCommand flag true.
     */
    private static final int UNSILENCE_MODE = 0;
    /**
     * The only listener; setSyncListener replaces it, and every callback checks it for null, so
     * the sync also runs with no listener set.
     */
    private SyncListener syncListener;
    /**
     * Kept so the same listener object can be removed from the box service before a new one is
     * added, and again in onDestroy.
     */
    private DingBoxService.BoxStatusListener connectListener;
    private DingPersonInfoApi dingPersonInfoApi;
    private HomeNetApi homeNetApi;
    private Subscription updateVersion2ServiceSub;
    /**
     * The box service last fetched by addDingBoxServiceListener or
     * refreshDingServiceIfNeedAndConnListener; onDestroy uses it to detach connectListener.
     */
    DingBoxService service;
    /**
     * The processor from the latest startActiveBox call; onDestroy releases it.
     */
    BindActiveDeviceProcessor bindActiveProcessor;

    /**
     * Callbacks follow one sync attempt: startConnect before connecting, connectStatus when the
     * link state is known, requestBlue when Bluetooth is off, startSync when data is about to be
     * sent, and endSync with the final result.
     */
    public interface SyncListener {

        void startConnect();

        void connectStatus(boolean b);

        void requestBlue();

        void startSync();

        void endSync(boolean isSuccess);
    }

    /**
     * Lets a client that binds in the same process get this service instance directly and call
     * setSyncListener, syncBox or doBoxConnect on it.
     */
    public class MyBinder extends Binder {
        public DingSyncService getService() {
            return DingSyncService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used for BoxManager, database and Retrofit lookups in the sync chains.
        mContext = getBaseContext();
    }

    @Override
    public void onDestroy() {
        // Releases the processor, cancels all four subscriptions and detaches the status listener
        // so no callback reaches syncListener after the service is gone.
        if(bindActiveProcessor != null) {
            bindActiveProcessor.release();
        }

        if(checkVersionSub != null && !checkVersionSub.isUnsubscribed()) {
            checkVersionSub.unsubscribe();
        }
        if(doAfterConnectBoxSub != null && !doAfterConnectBoxSub.isUnsubscribed()) {
            doAfterConnectBoxSub.unsubscribe();
        }
        if(updateVersion2ServiceSub != null && !updateVersion2ServiceSub.isUnsubscribed()) {
            updateVersion2ServiceSub.unsubscribe();
        }
        if(autoSyncBoxSub != null && !autoSyncBoxSub.isUnsubscribed()) {
            autoSyncBoxSub.unsubscribe();
        }
        if(service != null && connectListener != null) {
            service.removeBoxStatusListener(connectListener);
        }

        super.onDestroy();
    }

    /**
     * Removes any earlier listener before adding a new one, so repeated setSyncListener calls do
     * not stack listeners on the box service.
     */
    private void addDingBoxServiceListener() {
        service = BoxManager.getInstance(DingApplication.getInstance()).getBoxService();
        if(service != null) {
            if(connectListener != null) {
                service.removeBoxStatusListener(connectListener);
            }
            connectListener = new DingBoxService.BoxStatusListener() {
                @Override
                public void onConnected() {
                    // Posting to the main looper means connectStatus reaches the listener on the
                    // main thread, whatever thread reports the connection change.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(syncListener != null) {
                                syncListener.connectStatus(true);
                            }
                        }
                    });
                }

                @Override
                public void onDisconnect() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(syncListener != null) {
                                syncListener.connectStatus(false);
                            }
                        }
                    });
                }
            };
            service.addBoxStatusListener(connectListener);
        }
    }

    /**
     * When the box SDK is not running yet, it is started and the listener is attached from its
     * onStart callback; otherwise the listener is attached at once.
     */
    private void refreshDingServiceIfNeedAndConnListener() {
        service = BoxManager.getInstance(DingApplication.getInstance()).getBoxService();
        if(service == null) {
            BoxManager.getInstance(DingApplication.getInstance()).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStart() {
                    addDingBoxServiceListener();
                }

                @Override
                public void onStartComplete() {

                }
            });

        }
        else {
            addDingBoxServiceListener();
        }
    }

    /**
     * Call this before syncBox or doBoxConnect so connection changes and sync results reach the
     * new listener.
     */
    public void setSyncListener(SyncListener listener) {
        syncListener = listener;
        refreshDingServiceIfNeedAndConnListener();
    }

    /**
     * Activates the box. On success the link is reported up and autoSyncBox runs. On any failure
     * except ERRORCODE_BINDACTIVEDEVICE_FORCE_UPDATE the link is reported down and result runs.
     * With that force-update code neither happens, so endSync is not called.
     */
    private void startActiveBox(BoxInfo boxInfo) {
        bindActiveProcessor = new BindActiveDeviceProcessor(this, boxInfo);
        bindActiveProcessor.setListener(new BindActiveDeviceProcessor.BindActiveListener() {
            @Override
            public void onFail(int errCode, int which) {
                if(errCode != ProcessorErrorCode.ERRORCODE_BINDACTIVEDEVICE_FORCE_UPDATE) {
                    if(syncListener != null) {
                        syncListener.connectStatus(false);
                    }
                    result();
                }
            }

            @Override
            public void onSuccess() {
                if(syncListener != null) {
                    syncListener.connectStatus(true);
                }
                autoSyncBox();
            }

            @Override
            public void onStart() {

            }
        });
        bindActiveProcessor.start();
    }

    /**
     * Connects to the default box from the database. It returns without any listener callback when
     * there is no default box, no box service, or a connection already in progress. A live
     * connection to the same address goes straight to autoSyncBox. A connection to any other box
     * is dropped first.
     */
    public void doBoxConnect(boolean needCheckVersion){
        checkVersion = needCheckVersion;
        BoxInfo boxInfo = BoxDBController.getInstance(this).getDefaultDBBoxData();
        if(boxInfo != null) {
            DingBoxService service = BoxManager.getInstance(this).getBoxService();
            if(service == null) {
                return;
            }
            if(service.isConnectting()) {
                return;
            }
            if(syncListener != null) {
                syncListener.startConnect();
            }
            // Boxes are compared by simple address. For example, if the default box and the
            // connected box have different addresses, the code falls through to disConnect and
            // then activates the default box.
            if(service.isConnectted()) {
                BoxInfo curBoxInfo = BoxManager.getInstance(this).getCurBoxInfo();
                if(curBoxInfo != null) {
                    // Already connected to the default box: sync directly
                    if(TextUtils.equals(boxInfo.getSimpleBoxAddress(), curBoxInfo.getSimpleBoxAddress())) {
                        if(syncListener != null) {
                            syncListener.connectStatus(true);
                        }
                        autoSyncBox();
                        return;
                    }
                }
                service.disConnect();
            }
            // The Bluetooth check only stops the flow when a listener is set. Then requestBlue is
            // called and result ends the attempt, which reports the pending-flag state and may
            // start the version report.
            if(!BLESupportChecker.checkBlueToothEnable() && syncListener != null) {
                syncListener.requestBlue();
                result();
                return;
            }
            // Recording the default box as current before activation is what lets the next
            // doBoxConnect call recognise the same box at the address comparison above.
            BoxManager.getInstance(this).setCurBoxInfo(boxInfo);
            startActiveBox(boxInfo);
        }
    }

    /**
     * endSync(true) is sent only when neither the reminder flag nor the setting flag is still
     * pending. For example, if the setting push failed, needUpdateBoxSetting stays true and
     * endSync(false) is sent. The version report runs only when the last doBoxConnect asked for
     * it.
     */
    public void result() {
        if(syncListener != null) {
            syncListener.endSync(!PersonInfo.needUpdateBoxReminder() && !PersonInfo.needUpdateBoxSetting());
        }
        if(checkVersion) {
            updateVersion2Service();
        }
    }

    /**
     * The zip waits until both requests emit before caching anything. Both are observed on the
     * main thread, so the database writes in the combiner run there. The box connection starts
     * from onFinally of the subscriber.
     */
    public void syncBox(final boolean needCheckVersion) {
        if(syncListener != null) {
            syncListener.startSync();
        }
        doAfterConnectBoxSub = Observable.zip(
                getHomeNetApi().getReminderList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                getDingPersonInfoApi().getPersonInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                new Func2<BaseResponse<RespReminderList>, BaseResponse<PersonInfo>, Boolean>() {
            @Override
            public Boolean call(BaseResponse<RespReminderList> reminderResp, BaseResponse<PersonInfo> personInfoResp) {
                // The local reminders are replaced as a whole, deleted and then re-inserted from
                // the server list. The server's updatedTime is cached so the later reminder push
                // can send reminderServerTime with the plan.
                if (reminderResp.isSuccess() && reminderResp.getData() != null) {
                    ReminderDBController.delAllReminder();
                    ReminderDBController.cacheReminders(reminderResp.getData().mreminders);
                    PersonInfo.cacheReminderServer(reminderResp.getData().updatedTime);
                }
                if (personInfoResp.isSuccess()) {
                    PersonInfo info = personInfoResp.getData();
                    PersonInfo.cachePersonInfo(info);
                    // The cached quiet time is recorded as the server-side setting, which decides
                    // whether the box setting still needs to be pushed.
                    PersonInfo.cacheSettingServer(info.getQuiteTime());
                }
                return true;
            }
        })
                .subscribe(new BaseSubscriber<Boolean>() {
                    @Override
                    public void onFinally() {
                        DingSyncService.this.doBoxConnect(needCheckVersion);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }
                });
    }

    /**
     * startSync fires only when settings or reminders are pending; the battery and record steps
     * run either way. The pending flags are read once here to build the chain, and concatWith runs
     * each step only after the previous one completes.
     */
    private void autoSyncBox() {
        if(PersonInfo.needUpdateBoxReminder() || PersonInfo.needUpdateBoxSetting()) {
            if(syncListener != null) {
                syncListener.startSync();
            }
        }
        Observable<Boolean> syncRecord = syncRecord();
        if(PersonInfo.needUpdateBoxSetting()) {
            // Each step emits false and completes instead of raising an error, so a failed setting
            // push does not stop the reminder push that follows it.
            syncRecord = syncRecord.concatWith(updateSetting());
        }
        if(PersonInfo.needUpdateBoxReminder()) {
            syncRecord = syncRecord.concatWith(updateReminder());
        }
        this.autoSyncBoxSub = syncRecord.subscribe(new BaseSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

            }

            @Override
            public void onFinally() {
                // result runs from onFinally once the chain has ended, so endSync reflects the
                // flags as the steps left them.
                result();
            }
        });
    }

    /**
     * Waits 3 seconds on the main thread, then reads the battery, then syncs records. The second
     * flatMap ignores the battery result, so record sync runs even when the battery read emitted
     * false.
     */
    private Observable<Boolean> syncRecord() {
        return Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Long, Observable<Boolean>>() {
            public Observable<Boolean> call(final Long aLong) {
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        final ReadBatteryInfoOrderCommand command = new ReadBatteryInfoOrderCommand(1, new BaseCommand.CommandListener<BoxBatteryInfo>() {
                            public void onFail(final int errCode) {
                                subscriber.onNext(false);
                                subscriber.onCompleted();
                            }

                            public void onStart() {
                            }

                            public void onSuccess(BoxBatteryInfo inBoxBatteryInfo) {
                                // These start from the cached level and charge time. The box's
                                // values replace them unless isBatteryNotCharging is true and the
                                // box's last charge time equals the cached one. In that case only
                                // a lower level is taken. For example, with 60 cached and the same
                                // charge time, a reading of 65 keeps 60, while 55 replaces it.
                                int batteryLevel = BoxInfoUtil.getBoxBatteryLevel();
                                String lastChargeTime = BoxInfoUtil.getLastChargeTime();
                                // While not charged since the cached charge time, only keep a lower level
                                if (!BoxInfoUtil.isBatteryNotCharging(inBoxBatteryInfo.getChargeStatus()) ||
                                        !inBoxBatteryInfo.getLastChargeFormatTime().equals(lastChargeTime)) {
                                    batteryLevel = inBoxBatteryInfo.getInBatteryLevel();
                                    lastChargeTime = inBoxBatteryInfo.getLastChargeFormatTime();
                                } else if (inBoxBatteryInfo.getInBatteryLevel() < batteryLevel) {
                                    batteryLevel = inBoxBatteryInfo.getInBatteryLevel();
                                    lastChargeTime = inBoxBatteryInfo.getLastChargeFormatTime();
                                }

                                final int finalLastBatteryLevel = batteryLevel;
                                final String finalFormatLastTime = lastChargeTime;
                                // The new battery values are written on the main looper; the
                                // subscriber is notified without waiting for that write.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        BoxInfoUtil.cacheBatteryLevel(finalLastBatteryLevel);
                                        BoxInfoUtil.cacheLastChargeTime(finalFormatLastTime);
                                    }
                                });

                                subscriber.onNext(true);
                                subscriber.onCompleted();
                                if (!BoxInfoUtil.isBatteryCharging(inBoxBatteryInfo.getChargeStatus()) && inBoxBatteryInfo.getInBatteryLevel() <= 15);
                            }
                        });
                        BoxManager.getInstance(DingSyncService.this.mContext).getBoxService().invokeCommand(command);
                    }
                });
            }
        }).flatMap(new Func1<Boolean, Observable<Boolean>>() {
            public Observable<Boolean> call(final Boolean aBoolean) {
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        // Reports true or false for the record sync on completion, never an error,
                        // so the concat chain goes on to the setting and reminder steps.
                        new SyncRecordProcessor(DingSyncService.this.mContext, new SyncRecordProcessor.SyncRecordListener() {
                            @Override
                            public void onFail(int errCode, int which) {
                                subscriber.onNext(false);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess() {
                                subscriber.onNext(true);
                                subscriber.onCompleted();
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Sends the cached quiet mode and setting server time to the box. updatedBoxSetting runs only
     * in onSuccess, so on failure the setting stays pending and result reports false.
     */
    private Observable<Boolean> updateSetting() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            public void call(final Subscriber<? super Boolean> subscriber) {
                final PersonInfo cached = PersonInfo.getCached();
                final AudioSwitcherCommand command = new AudioSwitcherCommand(cached.getQuietMode() == UNSILENCE_MODE, cached.settingServerTime, new BaseCommand.CommandListener() {
                    public void onStart() {
                    }

                    public void onSuccess(final Object o) {
                        PersonInfo.updatedBoxSetting();
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }

                    public void onFail(final int errCode) {
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                    }
                });
                BoxManager.getInstance(DingSyncService.this.getApplication()).getBoxService().invokeCommand(command);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * With stored box reminders, they are sent together with the cached reminder server time. With
     * none, the reminders on the box are stopped, so an empty server list also clears the box.
     * Only onSuccess marks the reminders as updated.
     */
    private Observable<Boolean> updateReminder() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            public void call(final Subscriber<? super Boolean> subscriber) {
                final List<ReminderPlan> boxReminders = ReminderDBController.getBoxReminders();
                if (boxReminders != null && !boxReminders.isEmpty()) {
                    final SendReminderProcessor sendReminderProcessor = new SendReminderProcessor(DingSyncService.this.getApplication());
                    sendReminderProcessor.setListener(new SendReminderProcessor.SendPlanListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess() {
                            PersonInfo.updatedBoxReminder();
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                        }

                        public void onFail(int errCode, int which) {
                            subscriber.onNext(false);
                            subscriber.onCompleted();
                        }
                    });
                    sendReminderProcessor.start(PersonInfo.getCached().reminderServerTime, boxReminders);
                }
                else {
                    // No reminders left: stop the reminders on the box
                    final StopReminderProcessor stopReminderProcessor = new StopReminderProcessor(DingApplication.getInstance(), new StopReminderProcessor.StopPlanListener() {
                        public void onStart() {
                        }

                        public void onSuccess() {
                            PersonInfo.updatedBoxReminder();
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                        }

                        public void onFail(int errCode, int which) {
                            subscriber.onNext(false);
                            subscriber.onCompleted();
                        }
                    });
                    stopReminderProcessor.start(PersonInfo.getCached().reminderServerTime);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Clears the flag first, so a failed or skipped check is not retried until a later
     * doBoxConnect sets it again. It needs a connected box and a non-empty cached firmware string,
     * and request errors are ignored.
     */
    private void checkVersion() {
        checkVersion = false;
        if(BoxManager.getInstance(mContext).getBoxService().isConnectted()) {
            final String firmWareVersionStr = BoxInfoUtil.getFirmWareVersionStr();
            if(!TextUtils.isEmpty(firmWareVersionStr)) {
                final BoxInfo defaultDBBoxData = BoxDBController.getInstance(mContext).getDefaultDBBoxData();
                checkVersionSub = getUpdateRetrofitApi().versionCheck(defaultDBBoxData.getSimpleBoxAddress(), firmWareVersionStr).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseResponse<ResCheckBoxFirmware>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(BaseResponse<ResCheckBoxFirmware> booleanBaseResponse) {
                        // The connection is checked again because it can drop while the request is
                        // in flight. A response code of 0 or missing data opens nothing.
                        if(booleanBaseResponse != null && BoxManager.getInstance(mContext).getBoxService().isConnectted() &&
                                booleanBaseResponse.getCode() != 0 && booleanBaseResponse.getData() != null) {
                            boolean cancelable = true;
                            boolean showCancel;
                            // Code 2 opens the upgrade screen with no cancel button and not
                            // cancelable. Any other non-zero code opens it cancelable with a
                            // cancel button.
                            if (booleanBaseResponse.getCode() == 2) {
                                cancelable = false;
                                showCancel = false;
                            } else {
                                showCancel = true;
                            }

                            UpdateChooseActivity.launch(getApplicationContext(), booleanBaseResponse.getData(), showCancel, cancelable);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the version from the box. Only a first array element above 0 counts as a version;
     * anything else errors. When the box service is missing, no command is sent, nothing is
     * emitted and checkVersion does not run.
     */
    private void updateVersion2Service() {
        this.updateVersion2ServiceSub = Observable.create(new Observable.OnSubscribe<Integer>() {
            public void call(final Subscriber<? super Integer> subscriber) {
                final GetBoxSoftHardwareVersionCommand command = new GetBoxSoftHardwareVersionCommand(new BaseCommand.CommandListener<int[]>() {
                    public void onStart() {
                    }

                    public void onSuccess(final int[] array) {
                        if (array != null && array.length > 0 && array[0] > 0) {
                            final int version = array[0];
                            subscriber.onNext(version);
                            subscriber.onCompleted();
                            return;
                        }
                        subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                        subscriber.onCompleted();
                    }

                    public void onFail(final int errCode) {
                        subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                    }
                });
                if (BoxManager.getInstance(DingSyncService.this.mContext).getBoxService() != null) {
                    BoxManager.getInstance(mContext).getBoxService().invokeCommand(command);
                }
            }
        }).flatMap(new Func1<Integer, Observable<BaseResponse<String>>>() {
            public Observable<BaseResponse<String>> call(final Integer version) {
                final BoxInfo defaultDBBoxData = BoxDBController.getInstance(DingSyncService.this.mContext).getDefaultDBBoxData();
                // Upserts the firmware version keyed by the box's simple address: the existing
                // DeviceInfo row is updated, or a new row is inserted.
                final BoxConfigInfo infoByHwid = DeviceInfoDBController.getInstance(DingSyncService.this.mContext).getInfoByHwid(defaultDBBoxData.getSimpleBoxAddress());
                if (infoByHwid != null) {
                    infoByHwid.setFirmwareVersion(String.valueOf(version.intValue()));
                    DeviceInfoDBController.getInstance(DingSyncService.this.mContext).updateByHwid(infoByHwid);
                }
                else {
                    final BoxConfigInfo boxConfigInfo = new BoxConfigInfo();
                    boxConfigInfo.setHwid(defaultDBBoxData.getSimpleBoxAddress());
                    boxConfigInfo.setFirmwareVersion(String.valueOf(version.intValue()));
                    DeviceInfoDBController.getInstance(DingSyncService.this.mContext).insertInfo(boxConfigInfo);
                }
                final ReqSettingConfig reqSettingConfig = new ReqSettingConfig();
                reqSettingConfig.setHwid(defaultDBBoxData.getSimpleBoxAddress());
                reqSettingConfig.setFirmwareVersion(String.valueOf(version.intValue()));
                // The report request runs on the io scheduler. The result is observed on the main
                // thread, where both the success and the error path go on to checkVersion.
                return new AuthRetrofitFactory(DingSyncService.this.mContext).create().create(DingSettingApi.class).updateSettingConfig(reqSettingConfig).subscribeOn(Schedulers.io());
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseResponse<String>>() {
            public void onCompleted() {
            }

            public void onError(Throwable t) {
                // The upgrade check also runs when the version read or the server report fails.
                checkVersion();
            }

            public void onNext(final BaseResponse<String> baseResponse) {
                checkVersion();
            }
        });
    }

    /**
     * Created once and reused for every syncBox call.
     */
    private DingPersonInfoApi getDingPersonInfoApi() {
        if (this.dingPersonInfoApi == null) {
            this.dingPersonInfoApi = new AuthRetrofitFactory(this.getApplicationContext()).create().create(DingPersonInfoApi.class);
        }
        return this.dingPersonInfoApi;
    }

    public HomeNetApi getHomeNetApi() {
        if (this.homeNetApi == null) {
            this.homeNetApi = new AuthRetrofitFactory(this).create().create(HomeNetApi.class);
        }
        return this.homeNetApi;
    }

    /**
     * Unlike the two getters above, this builds a new DingSettingApi each time it is called.
     */
    private DingSettingApi getUpdateRetrofitApi() {
        return new AuthRetrofitFactory(this.getApplicationContext()).create().create(DingSettingApi.class);
    }
}
