/*
 * Runs the home screen for a Bluetooth medicine box and picks one of three home fragments: no
 * device, no active plan, or the plan view, based on the stored box and the plan and record
 * tables. Startup is a chain of callbacks. initData makes sure a user token exists, then
 * syncBoxInfo, which calls refreshPlanView and connectBox. A successful bindBox starts
 * scheduleBatteryCheck, which then runs record sync, uploadBoxVersion and checkFirmwareUpdate in
 * that order. A broadcast receiver and a service status listener turn Bluetooth and connection
 * changes into delayed status banners on the top fragment, and the status field keeps the last
 * banner code. The flags planSelected, upgradeFlag and paused, and the cached campaignPics, are
 * shared state that these steps read and write.
 */
package cn.lorvezo.dingbox.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.lorvezo.boxble.modle.BoxConfigInfo;
import cn.lorvezo.boxble.order.bean.BoxBatteryInfo;
import cn.lorvezo.boxble.order.command.GetBoxSoftHardwareVersionCommand;
import cn.lorvezo.boxble.order.command.ReadBatteryInfoOrderCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.DingBoxService;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.common.NetUtil;
import cn.lorvezo.dingbox.data.api.DingAppApi;
import cn.lorvezo.dingbox.data.api.DingSettingApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedRecord;
import cn.lorvezo.dingbox.data.bean.UpdateVersion;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.data.db.PlanDBController;
import cn.lorvezo.dingbox.data.db.RecordDBController;
import cn.lorvezo.dingbox.data.request.ReqSettingConfig;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.data.response.ResCampaignPics;
import cn.lorvezo.dingbox.data.response.ResCheckBoxFirmware;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.processer.BindActiveDeviceProcesser;
import cn.lorvezo.dingbox.processer.CheckTokenProcesser;
import cn.lorvezo.dingbox.processer.StopPlanProcesser;
import cn.lorvezo.dingbox.processer.SyncBoxInfoProcesser;
import cn.lorvezo.dingbox.processer.SyncRecordProcesser;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog;
import cn.lorvezo.dingbox.ui.dialog.DingProgressTipsDialog;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.home.HomeNoDeviceFragment;
import cn.lorvezo.dingbox.ui.home.HomeNoPlanFragment;
import cn.lorvezo.dingbox.ui.home.HomeViewPlanFragment;
import cn.lorvezo.dingbox.ui.setting.SettingActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Extends BaseBLEActivity, which supplies getTopFragment, replaceFragment, isBleSupported,
 * enableBle and the BLE permission callbacks used below.
 */
public class BoxHomeActivity extends BaseBLEActivity {

    /**
     * Set from the "upgrade" extra in onNewIntent. While it is true, connectBox skips its
     * already-connected shortcut and goes straight to binding. connectBox clears it just before it
     * binds.
     */
    private boolean upgradeFlag = false;

    /**
     * Implemented by home fragments that can show a status banner. The activity calls it only
     * after checking the top fragment with instanceof, so fragments that don't implement it
     * receive nothing.
     */
    public interface StatusCallBack {
        void showStatus(String title, String subTips, int imgId, int selectorId, View.OnClickListener listener);

        /**
         * Codes sent from this activity: 1 from the battery-low banner's button, 2 after a bind
         * succeeds, a connection comes up or the retry button is pressed, and 3 when the Bluetooth
         * adapter turns on.
         */
        void onStatusChanged(int status);
    }

    /**
     * Receives campaign pictures, or null when no network is available, through showCampaignPics.
     */
    public interface HomePicCallBack {
        void onCampaignPicsLoaded(ResCampaignPics pics);
    }

    /**
     * Becomes true only when refreshPlanView gets a non-empty address. checkFirmwareUpdate tests
     * it before reading the version, again when the server replies, and once more before it shows
     * the dialog.
     */
    boolean planSelected = false;
    public boolean enabled = true;  // 禁用、启用
    public boolean syncing = false; // 正在同步历史数据
    /**
     * Last banner shown: 0 at start, 1 battery low, 2 not connected, 3 Bluetooth off. It is
     * written through setStatus.
     */
    public int status = 0;
    /**
     * Created when the activity instance is built, so it posts to the main looper. showStatus uses
     * it to delay banners.
     */
    Handler handler = new Handler();
    /**
     * Cached after the first fetch that returns code 0 with data. Later calls to loadCampaignPics
     * reuse it without going to the network.
     */
    ResCampaignPics campaignPics;
    /**
     * Holds the firmware update dialog so that refreshPlanView can remove it when no device is
     * selected, and onDestroy can dismiss it.
     */
    DingAlertDialog alertDialog = null;

    /**
     * Box Status Receiver
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles the two actions registered in registerStatusReceiver: Bluetooth adapter state
        // changes and the "dingboxmsg_push" message push.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // 蓝牙打开
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing the value is ERROR. That value, like the TURNING_ON and
                // TURNING_OFF states, matches no case and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // The fragment is told first. Then, if the service exists and is neither
                        // connected nor connecting, the not-connected banner is queued.
                        notifyStatusFragment(3);
                        DingBoxService service = BoxManager.getInstance(BoxHomeActivity.this).getService();
                        if (service != null) {
                            if (!service.isConnected() && !service.isConnecting()) {
                                showNoConnect();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        showBtClosed();
                        break;
                }
            } else if (TextUtils.equals(action, "dingboxmsg_push")) {
                // 收到消息推送
                BaseFragment fragment = getTopFragment();
                // Only the plan view reloads its plan on a push. Any other top fragment ignores
                // the broadcast.
                if (fragment != null && fragment instanceof HomeViewPlanFragment) {
                    ((HomeViewPlanFragment) fragment).refreshPlan();
                }

            }

        }
    };

    /**
     * Called from initContent and paired with unregisterStatusReceiver in onDestroy. Both actions
     * share one receiver.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("dingboxmsg_push");
        registerReceiver(receiver, filter);
    }

    /**
     * Android throws IllegalArgumentException when it is asked to unregister a receiver that isn't
     * registered, so this relies on initContent having run first.
     */
    private void unregisterStatusReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * Called after each successful bind. Both callbacks switch to the UI thread with runOnUiThread
     * before they touch fragments.
     */
    final void registerBoxStatusListener() {

        DingBoxService service = BoxManager.getInstance(this).getService();

        service.addStatusListener(new DingBoxService.BoxStatusListener() {
            @Override
            public void onDisconnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A disconnect shows the not-connected banner only while BLE is supported
                        // and the plan view or the no-plan fragment is on top. The no-device
                        // screen gets no banner.
                        if (isBleSupported()) {
                            BaseFragment fragment = getTopFragment();
                            if (fragment != null && (fragment instanceof HomeViewPlanFragment
                                    || fragment instanceof HomeNoPlanFragment)) {
                                showNoConnect();
                            }
                        }
                    }
                });
            }

            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatusFragment(2);
                    }
                });
            }
        });
    }

    /**
     * A progress dialog appears when the sync starts. Both the error and the success callback end
     * in connectBox(getCurrentBox()), so a connection is tried even if the sync fails.
     */
    final void syncBoxInfo() {
        // 同步药盒信息
        final DingProgressTipsDialog dialog = DingProgressTipsDialog.newInstance(1,
                getString(R.string.ding_syncuserinfoing));

        new SyncBoxInfoProcesser(this, new SyncBoxInfoProcesser.SyncBoxInfoListener() {
            @Override
            public void onStart() {
                dialog.show(getSupportFragmentManager());
            }

            @Override
            public void onError(int line) {
                dialog.removeSelf();
                // On error the plan view is not refreshed. getCurrentBox may return null here, and
                // connectBox ignores null.
                connectBox(getCurrentBox());

            }

            @Override
            public void onSynced(String compactAddr) {
                dialog.removeSelf();
                // The address comes from the sync result, so the fragment choice reflects the box
                // just synced before any connection attempt.
                refreshPlanView(compactAddr);
                connectBox(getCurrentBox());

            }
        }).start();
    }

    /**
     * Sets status 1 and queues a banner whose close button sends onStatusChanged(1) to the top
     * fragment.
     */
    final void showBatteryLowStatus() {
        setStatus(1);
        showStatus(getString(R.string.ding_status_batterylow),
                null, R.drawable.ding_icon_batterylow,
                R.drawable.ding_home_status_close_selecter, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyStatusFragment(1);
                    }
                });
    }

    /**
     * Shows a progress dialog while StopPlanProcesser runs. Each outcome removes the dialog and
     * shows a toast.
     */
    final void stopPlan() {

        final DingProgressTipsDialog dialog = DingProgressTipsDialog.newInstance(1,
                getString(R.string.ding_stopplaning));

        new StopPlanProcesser(this, new StopPlanProcesser.StopPlanListener() {
            @Override
            public void onStart() {
                dialog.show(getSupportFragmentManager());
            }

            @Override
            public void onFailure(int code, int line) {
                // Code 701 picks the no-network message. Every other failure code gets the generic
                // stop-failed message.
                if (code == 701) {
                    DingToast.showCenterToast(getString(R.string.ding_stopplanfail_nonet));
                } else {
                    DingToast.showCenterToast(getString(R.string.ding_stopplanfail));
                }
                dialog.removeSelf();
            }

            // On success the plan screen is rebuilt from the stored box's address, which normally
            // moves it to the no-plan fragment once the plan is gone.
            @Override
            public void onSuccess() {

                // 刷新计划界面
                refreshPlanView(BoxDBController.getInstance().getBoxInfo().getCompactAddress());
                dialog.removeSelf();
                DingToast.showCenterToast(getString(R.string.ding_stopplansuccess));
            }
        }).start();
    }

    /**
     * Runs a chain 3 seconds after a bind or reconnect: read the battery, then sync records, then
     * uploadBoxVersion. observeOn moves the timer tick to the main thread, so both flatMap stages
     * start their work there. Each stage emits true or false but never completes, so a failure in
     * one step does not stop the next.
     */
    final void scheduleBatteryCheck() {
        Observable.timer(3L, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Long, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Long aLong) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                // The constructor's first argument 1 is passed as it stands. The
                                // listener below handles the result.
                                ReadBatteryInfoOrderCommand command = new ReadBatteryInfoOrderCommand(1,
                                        new BaseCommand.CommandListener<BoxBatteryInfo>() {
                                            @Override
                                            public void onSuccess(BoxBatteryInfo boxBatteryInfo) {
                                                // 药盒电池电量查询
                                                SharedPreferences preferences = getSharedPreferences("boxBattery",
                                                        MODE_PRIVATE);
                                                // Three persisted values: the lowest level seen
                                                // during the current charge record, its raw time,
                                                // and its formatted time. They default to 0, -1 and
                                                // an empty string.
                                                long lastTime = preferences.getLong("boxBatteryLastTime", 0);
                                                int batteryLevel = preferences.getInt("boxBatteryLevel", -1);
                                                String timeString = preferences.getString("boxBatteryFormatLastTime", "");
                                                // When the reading has charge status 2 and the same
                                                // formatted last-charge time as the stored one, only
                                                // a lower level replaces the stored one. Example:
                                                // stored 60, then a reading of 55 stores 55, while a
                                                // later reading of 70 keeps 55. Any other status or
                                                // time overwrites all three values with the reading.
                                                if (boxBatteryInfo.getChargeStatus() == 2
                                                        && boxBatteryInfo.getLastChargeFormatTime().equals(timeString)) {
                                                    if (boxBatteryInfo.getBatteryLevel() < batteryLevel) {
                                                        batteryLevel = boxBatteryInfo.getBatteryLevel();
                                                        lastTime = boxBatteryInfo.getLastChargeTime();
                                                        timeString = boxBatteryInfo.getLastChargeFormatTime();
                                                    }
                                                } else {
                                                    batteryLevel = boxBatteryInfo.getBatteryLevel();
                                                    lastTime = boxBatteryInfo.getLastChargeTime();
                                                    timeString = boxBatteryInfo.getLastChargeFormatTime();
                                                }

                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putInt("boxBatteryLevel", batteryLevel);
                                                editor.putLong("boxBatteryLastTime", lastTime);
                                                editor.putString("boxBatteryFormatLastTime", timeString);
                                                // commit writes synchronously on this thread before
                                                // the chain moves to the record sync.
                                                editor.commit();

                                                // Emitted before the low-battery check, so the
                                                // record sync starts whatever the battery level is.
                                                subscriber.onNext(true);

                                                // Tests the raw reading, not the stored minimum. A
                                                // level of 15 shows the banner and 16 does not.
                                                if (boxBatteryInfo.getBatteryLevel() <= 15) {
                                                    showBatteryLowStatus();
                                                }
                                            }

                                            @Override
                                            public void onError(int code) {
                                                // A failed battery read still emits a value, so the
                                                // record sync runs anyway.
                                                subscriber.onNext(false);
                                            }

                                            @Override
                                            public void onComplete() {
                                            }
                                        });

                                BoxManager.getInstance(BoxHomeActivity.this).getService().execute(command);

                            }
                        });
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                // onFinish clears syncing and emits true, and an error emits
                                // false. Either way the subscriber below moves on to the version
                                // upload.
                                new SyncRecordProcesser(BoxHomeActivity.this, new SyncRecordProcesser.SyncRecordListener() {
                                            @Override
                                            public void onFinish() {
                                                syncing = false;
                                                subscriber.onNext(true);
                                            }

                                            @Override
                                            public void onError(int code, int line) {
                                                subscriber.onNext(false);
                                            }
                                        }
                                ).start();
                            }
                        });
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    // The Boolean is ignored. Each emission, and any error from the chain,
                    // triggers one uploadBoxVersion.
                    @Override
                    public void onNext(Boolean aBoolean) {
                        uploadBoxVersion();
                    }

                    @Override
                    public void onError(Throwable e) {
                        uploadBoxVersion();
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }


    /**
     * Reads the box firmware number and stores it locally under the compact address, updating the
     * row or inserting one. It then posts it with updateSetting on an io thread. A server response
     * or any error both continue with checkFirmwareUpdate.
     */
    final void uploadBoxVersion() {

        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {

                GetBoxSoftHardwareVersionCommand command = new GetBoxSoftHardwareVersionCommand(
                        new BaseCommand.CommandListener<int[]>() {
                            @Override
                            public void onSuccess(int[] versionInfo) {
                                // A null or empty array, or a first value of zero or less, counts
                                // as a failed read. The database and server steps are then
                                // skipped, but onError below still calls checkFirmwareUpdate.
                                if (versionInfo == null || versionInfo.length <= 0 || versionInfo[0] <= 0) {
                                    subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                                } else {
                                    int version = versionInfo[0];
                                    subscriber.onNext(version);
                                }
                            }

                            @Override
                            public void onError(int code) {
                                subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

                BoxManager.getInstance(BoxHomeActivity.this).getService().execute(command);
            }
        })
        .flatMap(new Func1<Integer, Observable<BaseResponse>>() {
            @Override
            public Observable<BaseResponse> call(Integer version) {

                // The local row is written before the request is sent, so the stored firmware
                // version is updated even if the upload fails.
                BoxInfo boxInfo = BoxDBController.getInstance().getBoxInfo();
                BoxConfigInfo info = DeviceInfoDBController.getInstance().queryByHwid(boxInfo.getCompactAddress());
                if (info != null) {
                    // Stored as the plain integer text, so 23 becomes "23", unlike the dotted form
                    // checkFirmwareUpdate sends.
                    info.setFirmwareVersion(String.valueOf(version));
                    DeviceInfoDBController.getInstance().updateInfo(info);
                } else {
                    info = new BoxConfigInfo();
                    info.setHwid(boxInfo.getCompactAddress());
                    info.setFirmwareVersion(String.valueOf(version));
                    DeviceInfoDBController.getInstance().insertInfo(info);
                }


                ReqSettingConfig configInfo = new ReqSettingConfig();
                configInfo.setHwid(boxInfo.getCompactAddress());

                configInfo.setFirmwareVersion(String.valueOf(version));

                // A new authenticated Retrofit instance is built for each upload. Only the network
                // call is moved to Schedulers.io.
                return new AuthRetrofitFactory(BoxHomeActivity.this)
                        .createRetrofit().create(DingSettingApi.class)
                        .updateSetting(configInfo)
                        .subscribeOn(Schedulers.io());
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<BaseResponse>() {
            @Override
            public void onNext(BaseResponse baseResponse) {
                checkFirmwareUpdate();
            }

            @Override
            public void onError(Throwable e) {
                checkFirmwareUpdate();
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Does nothing unless the service is connected and a box has been selected by refreshPlanView.
     * It reads the version again, turns it into a dotted string, asks the server whether a newer
     * firmware exists and may show an update dialog.
     */
    final void checkFirmwareUpdate() {

        if (BoxManager.getInstance(this).getService().isConnected() && planSelected) {

            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(final Subscriber<? super String> subscriber) {

                    GetBoxSoftHardwareVersionCommand command = new GetBoxSoftHardwareVersionCommand(
                            new BaseCommand.CommandListener<int[]>() {
                                @Override
                                public void onSuccess(int[] versionInfo) {

                                    if (versionInfo == null || versionInfo.length <= 0 || versionInfo[0] <= 0) {
                                        subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                                    } else {
                                        int version = versionInfo[0];
                                        StringBuffer buffer = new StringBuffer();
                                        // The decimal point goes before the last digit. 5 becomes
                                        // "0.5", 23 becomes "2.3" and 123 becomes "12.3". A value
                                        // of 1000 or more leaves the buffer empty and takes the
                                        // error path below.
                                        if (version < 10) {
                                            buffer.append("0.").append(version);
                                        } else if (version >= 10 && version < 100) {
                                            buffer.append(version).insert(1, ".");
                                        } else if (version >= 100 && version < 1000) {
                                            buffer.append(version).insert(2, ".");
                                        }
                                        if (buffer.toString().length() > 0) {
                                            subscriber.onNext(buffer.toString());
                                        } else {
                                            subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                                        }
                                    }

                                }

                                // A failed command emits nothing here, so no server check follows
                                // it.
                                @Override
                                public void onError(int code) {

                                }

                                @Override
                                public void onComplete() {

                                }
                            });

                    BoxManager.getInstance(BoxHomeActivity.this).getService().execute(command);
                }
            })
            .subscribeOn(AndroidSchedulers.mainThread())
            .flatMap(new Func1<String, Observable<BaseResponse<ResCheckBoxFirmware>>>() {
                @Override
                public Observable<BaseResponse<ResCheckBoxFirmware>> call(String s) {
                    // Sends the stored box's compact address with the dotted version, for example
                    // "2.3".
                    return getSettingApi()
                                .checkFirmwareVersion(getCurrentBox().getCompactAddress(), s)
                                .subscribeOn(Schedulers.io());
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<BaseResponse<ResCheckBoxFirmware>>() {
                @Override
                public void onNext(final BaseResponse<ResCheckBoxFirmware> response) {

                // Checked again because the box may have disconnected, or the selection may have
                // been cleared, while the request was in flight.
                if (response == null
                        || !BoxManager.getInstance(BoxHomeActivity.this).getService().isConnected() || !planSelected) {
                    return;
                }
                // Code 0 shows nothing, and so does a non-zero code without data. Code 2 builds
                // the dialog with canDelete false and cancelable false. Any other non-zero code
                // gives canDelete true and cancelable true.
                if (response.getCode() != 0) {
                    if (response.getData() == null) {
                        return;
                    }

                    // 新版本需要更新
                    boolean cancelable = true;
                    boolean canDelete = false;
                    if (response.getCode() == 2) {
                        cancelable = false;
                    } else {
                        canDelete = true;
                    }

                    alertDialog = DingAlertDialog.newInstance(canDelete,
                            cancelable, getString(R.string.ding_boxsfnewversion), "忽略", "升级",
                            new DingAlertDialog.DialogListener() {
                                @Override
                                public void onConfirm(BaseDialogFragment dialog) {

                                }

                                // The update action sits in onCancel. It removes the dialog and
                                // opens SettingActivity with flag 2, the current box and an
                                // UpdateVersion that carries the box name as versionName, the
                                // compact address as versionCode, and the server's URL, MD5 and
                                // description.
                                @Override
                                public void onCancel(BaseDialogFragment dialog) {
                                    alertDialog.removeSelf();
                                    ResCheckBoxFirmware firmware = response.getData();
                                    UpdateVersion versionInfo = new UpdateVersion();
                                    versionInfo.setVersionName(getCurrentBox().getBoxName());
                                    versionInfo.setVersionCode(getCurrentBox().getCompactAddress());
                                    versionInfo.setDownloadUrl(firmware.getDownloadUrl());
                                    versionInfo.setFileMd5(firmware.getFileMd5());
                                    versionInfo.setDescription(firmware.getDescription());

                                    Intent intent = new Intent(BoxHomeActivity.this, SettingActivity.class);
                                    intent.putExtra("flag", 2);
                                    intent.putExtra("boxinfo", getCurrentBox());
                                    intent.putExtra("updateversion", versionInfo);
                                    SettingActivity.start(BoxHomeActivity.this, intent);
                                }
                            });

                    // The dialog is shown only while planSelected still holds. If refreshPlanView
                    // clears it, the dialog is also removed there.
                    if (planSelected) {
                        alertDialog.show(getSupportFragmentManager());
                    }
                }

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onCompleted() {

                }
            });
        }

    }

    /**
     * Builds a new authenticated Retrofit client each call, the same way uploadBoxVersion does
     * inline.
     */
    final DingSettingApi getSettingApi() {
        return new AuthRetrofitFactory(this).createRetrofit().create(DingSettingApi.class);
    }

    /**
     * Starts the activity with the caller's intent flags and no box extra.
     */
    public static void startWithFlags(Context context, int flags) {
        Intent intent = new Intent(context, BoxHomeActivity.class);
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Puts the box under "boxInfo_key", which getBoxInfoExtra reads in onNewIntent.
     */
    public static void startWithBox(Context context, BoxInfo boxInfo) {
        Intent intent = new Intent(context, BoxHomeActivity.class);
        intent.putExtra("boxInfo_key", boxInfo);
        context.startActivity(intent);
    }

    /**
     * Forwards the pictures, possibly null, to the top fragment if it implements HomePicCallBack.
     * Otherwise they are dropped until the next call.
     */
    private void showCampaignPics(final ResCampaignPics campaignPics) {
        BaseFragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof HomePicCallBack) {
            ((HomePicCallBack) fragment).onCampaignPicsLoaded(campaignPics);
        }
    }

    /**
     * Posts the banner 1000 ms later and looks up the top fragment only when it runs. The banner
     * therefore goes to whichever fragment is on top a second later, and is dropped if that
     * fragment isn't a StatusCallBack.
     */
    private void showStatus(final String title, final String subTitle, final int iconId,
                            final int selectorId, final View.OnClickListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getTopFragment();
                if (fragment != null && fragment instanceof StatusCallBack) {
                    ((StatusCallBack) fragment).showStatus(title, subTitle, iconId, selectorId, listener);
                }
            }
        }, 1000);
    }

    /**
     * 判断所有计划是否已结束
     */
    private boolean allPlansEnded(List<MedPlan> plans, String hwid) {

        // Starts as true and turns false on the first unfinished plan. An empty list therefore
        // counts as ended.
        boolean completed = true;

        // 最迟一个计划结束时间加30分钟大于当前时间的,并且最后的吃药状态处于"未操作"状态的，说明有未完成的计划
        for (MedPlan plan : plans) {
            // Only the last record of each plan item for this address is checked.
            List<MedRecord> records = RecordDBController.getInstance().queryByPlanItem(plan.getMplanItemId(), hwid);
            MedRecord record = null;
            if (records != null && !records.isEmpty()) {
                record = records.get(records.size() - 1);
            }
            // An end time that fails to parse gives 0, so that plan counts as ended.
            long endTime = parseTimeMillis(plan.getMdctEndTime());
            // Example: the plan ends at 08:00. At 08:20 the window still runs to 08:30, and a last
            // record with status 0 keeps the plan open. From 08:30 on the plan counts as ended,
            // whatever its record says.
            if (endTime + 30 * 60 * 1000 > System.currentTimeMillis()) { //如果最后一次吃药结束的timestamp在当前时刻之后
                if (record != null && record.getMedicationStatus() == 0) { //如果记录存在并且吃药状态为“未操作”
                    completed = false;
                    break;
                }
            }
        }
        // The delete clears every plan and every record in both tables, not only those for this
        // address.
        if (completed) { // completed为true时，说明所有的药物吃药都已结束，此时要清理掉计划和用药记录
            PlanDBController.getInstance().deleteAll();
            RecordDBController.getInstance().deleteAll();
        }
        return completed;
    }

    /**
     * Shows the connecting toast when binding starts. On error the not-connected banner is queued.
     * On success status 2 is sent, a service status listener is added and the battery chain
     * starts.
     */
    private void bindBox(BoxInfo info) {

        BindActiveDeviceProcesser processer = new BindActiveDeviceProcesser(this, info);
        processer.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
            @Override
            public void onStart() {
                DingToast.showBottomToast(getString(R.string.ding_connectboxhint));
            }

            @Override
            public void onError(int code, int line) {
                showNoConnect();
            }

            @Override
            public void onSuccess() {
                // 连接成功通知状态界面
                notifyStatusFragment(2);

                registerBoxStatusListener();
                scheduleBatteryCheck();

            }
        });
        processer.start();
    }


    /**
     * Sends a status code to the top fragment only if it implements StatusCallBack.
     */
    private void notifyStatusFragment(int status) {
        BaseFragment fragment = getTopFragment();
        if (fragment != null && fragment instanceof StatusCallBack) {
            ((StatusCallBack) fragment).onStatusChanged(status);
        }
    }

    /**
     * @return True showNoPlanFragment, false showViewFragment.
     */
    @CheckResult
    private boolean refreshPlanState(String hwid) {
        // Returns true when the no-plan fragment is chosen, so refreshPlanView knows to load
        // campaign pictures. Only plans with status 1 for this address are considered.
        boolean needShowHomePic = true;
        List<MedPlan> plans = PlanDBController.getInstance().queryPlansByHwidAndStatus(hwid,
                1);
        // allPlansEnded runs only for a non-empty list, and it can delete the plan and record
        // tables as a side effect before the no-plan fragment is shown.
        if (plans == null || plans.isEmpty() || allPlansEnded(plans, hwid)) {
            showNoPlanFragment();
        } else {
            showViewPlanFragment();
            needShowHomePic = false;
        }
        return needShowHomePic;
    }

    /**
     * 由时间转为时间戳
     */
    private long parseTimeMillis(String time) {
        // Parses minute-precision text in the device's default time zone. A ParseException is
        // printed and 0 is returned.
        long timeMillis = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            timeMillis = df.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeMillis;
    }

    /**
     * 连接设备
     */
    public void connectBox(BoxInfo info) {

        // A null box is ignored. For a box that is already connected and not being upgraded, the
        // same compact address only reruns the battery chain. A different address makes the
        // service call connect() before a fresh bind.
        if (info != null) {

            if (BoxManager.getInstance(this).getService().isConnected() && !upgradeFlag) {
                // 判断设备是否已绑定
                BoxInfo boxInfo = BoxManager.getInstance(this).getBoxInfo();
                if (boxInfo != null) {
                    // 二维码与当前设备比较
                    if (TextUtils.equals(info.getCompactAddress(), boxInfo.getCompactAddress())) {
                        scheduleBatteryCheck();
                        return;
                    }
                }

                // 断开已连接的设备
                BoxManager.getInstance(this).getService().connect();
            }

            // If isBleSupported is false, binding is skipped and the Bluetooth-off banner is
            // queued.
            if (!isBleSupported()) {
                showBtClosed();
            } else {
                upgradeFlag = false;
                // The box is handed to BoxManager before binding starts.
                BoxManager.getInstance(this).setBoxInfo(info);
                bindBox(info);
            }

        }
    }

    /**
     * 刷新计划View
     *
     * @param hwid
     */
    public void refreshPlanView(final String hwid) {
        // An empty or null address clears planSelected, shows the no-device fragment and removes
        // any open firmware dialog. Otherwise refreshPlanState chooses between the no-plan
        // fragment and the plan view. Campaign pictures are loaded for the no-device and no-plan
        // screens only.
        boolean needShowHomePic = true;
        if (!TextUtils.isEmpty(hwid)) {
            needShowHomePic = refreshPlanState(hwid);
            planSelected = true;
        } else {
            planSelected = false;
            showNoDeviceFragment();
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.removeSelf();
            }
        }

        if (needShowHomePic) {
            loadCampaignPics();
        }
    }

    /**
     * Records the last banner code: 1, 2 or 3, as set by the show methods.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * getSerializableExtra returns null when the key is missing, and onNewIntent treats that as no
     * box.
     */
    public BoxInfo getBoxInfoExtra(Intent intent) {
        return (BoxInfo) intent.getSerializableExtra("boxInfo_key");
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_home;
    }

    /**
     * Registers the receiver once for the life of the activity. onDestroy unregisters it.
     */
    @Override
    public void initContent() {
        // 注册状态监听
        registerStatusReceiver();
    }

    /**
     * With no stored user token, CheckTokenProcesser runs first behind a progress dialog. Error
     * code 303 shows the no-network toast and finishes the activity. Other errors show a toast and
     * leave the screen without syncing. Success, or a token already stored, goes on to
     * syncBoxInfo.
     */
    @Override
    public void initData() { // 用户信息

        String userToken = LocalConfig.getStringConfig(this, "token_user");
        if (TextUtils.isEmpty(userToken)) {

            final DingProgressTipsDialog dialog = DingProgressTipsDialog.newInstance(1,
                    getString(R.string.ding_logining));
            dialog.show(getSupportFragmentManager());

            CheckTokenProcesser processer = new CheckTokenProcesser(this);
            processer.setListener(new CheckTokenProcesser.CheckKeyListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(int code, int line) {
                    dialog.removeSelf();
                    if (code == 303) {
                        showToast(getString(R.string.ding_loginerror_nonet));
                        finish();
                    } else {
                        showToast(getString(R.string.ding_loginerror));
                    }
                }

                @Override
                public void onSuccess() {
                    dialog.removeSelf();
                    syncBoxInfo();
                }
            });

            processer.start();
        } else {
            syncBoxInfo();
        }
    }

    /**
     * Reflects the paused field that onPause sets and onResume clears.
     */
    public boolean isPaused() {
        return paused;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 with RESULT_OK shows the ding_sacncodesuccess toast. Every result is
        // then passed on to the superclass.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                showToast(getString(R.string.ding_sacncodesuccess));
                if (data != null) {
                    String hwid = data.getExtras().getString("mac");

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Dismisses any firmware dialog, unregisters the receiver and stops BoxManager, after the
     * superclass has handled onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }
        unregisterStatusReceiver();
        BoxManager.getInstance(this).stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        BoxInfo info = getBoxInfoExtra(intent);

        // Read before syncBoxInfo runs, so the connectBox call at the end of the sync sees the
        // upgrade request.
        upgradeFlag = intent.getBooleanExtra("upgrade", false);

        // With a box extra, the view is refreshed for its address and a sync follows. That sync
        // connects the box stored in the database, not the intent's box. Without an extra,
        // refreshPlanView(null) shows the no-device screen.
        if(info != null) {
            Log.d(className, "onNewIntent-info:" + info.toString());

            refreshPlanView(info == null ? "" : info.getCompactAddress());
            syncBoxInfo();
        }
        else { // 刷新计划UI
            Log.d(className, "onNewIntent: refresh view");
            refreshPlanView((String)null);
        }
    }

    /**
     * Set in onPause and cleared in onResume. isPaused exposes it.
     */
    private boolean paused;

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Stops the plan view's own refresh while the activity is in the background.
        BaseFragment fragment = getTopFragment();
        if(fragment != null && fragment instanceof HomeViewPlanFragment) {
            ((HomeViewPlanFragment)fragment).stopRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Each resume rebuilds the home fragment from the stored box. If none is stored, the
        // no-device screen is shown.
        BoxInfo boxInfo = getCurrentBox();
        if(boxInfo != null) {
            refreshPlanView(boxInfo.getCompactAddress());
        }
        else {
            refreshPlanView((String)null);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Reads the database each time it is called, so it reflects the latest sync or stop.
     */
    public BoxInfo getCurrentBox() {
        return BoxDBController.getInstance().getBoxInfo();
    }

    // 显示无计划界面
    public void showNoPlanFragment() {
        // Copies the cached no-plan picture URLs, if any, into a new list for the fragment.
        ArrayList<String> pics = new ArrayList<>();
        if(campaignPics != null && campaignPics.getNoMplanImgUrls() != null
                && !campaignPics.getNoMplanImgUrls().isEmpty()) {
            pics.addAll(campaignPics.getNoMplanImgUrls());
        }
        BaseFragment fragment = getTopFragment();
        // A no-plan fragment already on top is kept, so it does not get the new list. Later
        // pictures reach it through showCampaignPics.
        if (fragment == null || !(fragment instanceof HomeNoPlanFragment)) {
            replaceFragment(R.id.container, HomeNoPlanFragment.newInstance(pics));
        }
    }

    /**
     * Does nothing when no box is stored. Otherwise it sets status 2 and queues a banner whose
     * retry button rebinds the stored box and sends status 2.
     */
    public void showNoConnect() {
        if (BoxDBController.getInstance().getBoxInfo() != null) {
            setStatus(2);
            showStatus(getString(R.string.ding_status_noconnect),
                    getString(R.string.ding_status_noconnect_subtips), R.drawable.ding_icon_noconnect,
                    R.drawable.ding_home_status_retry_selecter, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bindBox(getCurrentBox());
                            notifyStatusFragment(2);
                        }
                    });
        }
    }

    /**
     * Sets status 3. The banner button calls enableBle, and the result comes back through
     * onBleRequestGranted or onBleRequestDenied.
     */
    public void showBtClosed() {
        setStatus(3);
        showStatus(getString(R.string.ding_status_btclose), null, R.drawable.ding_icon_btclose,
                R.drawable.ding_home_status_openbt_selecter
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enableBle();
                    }
                });
    }

    /**
     * 显示查看计划界面
     */
    private void showViewPlanFragment() {
        // An existing plan view is refreshed in place rather than replaced.
        BaseFragment fragment = getTopFragment();
        if (fragment != null && (fragment instanceof HomeViewPlanFragment)) {
            ((HomeViewPlanFragment) fragment).refreshView();
        } else {
            replaceFragment(R.id.container, HomeViewPlanFragment.newInstance());
        }
    }

    /**
     * 显示无设备界面
     */
    private void showNoDeviceFragment() {
        // Uses the cached unbound picture URLs. As with the no-plan screen, the fragment is
        // replaced only when a different one is on top.
        ArrayList<String> pics = new ArrayList<>();
        if(campaignPics != null && campaignPics.getUnboundImgUrls() != null
                && !campaignPics.getUnboundImgUrls().isEmpty()) {
            pics.addAll(campaignPics.getUnboundImgUrls());
        }
        BaseFragment fragment = getTopFragment();
        if (fragment == null || !(fragment instanceof HomeNoDeviceFragment)) {
            replaceFragment(R.id.container, HomeNoDeviceFragment.newInstance(pics));
        }
    }


    /**
     * Denying the request queues the Bluetooth-off banner again.
     */
    @Override
    public void onBleRequestDenied() {
        super.onBleRequestDenied();
        showBtClosed();
    }

    /**
     * When the service is neither connected nor connecting, the no-device screen is shown if no
     * box is stored, and otherwise the not-connected banner. Those branches don't start a bind.
     * When it is connected or connecting, a stored box goes through connectBox.
     */
    @Override
    public void onBleRequestGranted() {
        super.onBleRequestGranted();
        if(!BoxManager.getInstance(BoxHomeActivity.this).getService().isConnected()
                && !BoxManager.getInstance(BoxHomeActivity.this).getService().isConnecting()) {

            if(getCurrentBox() == null) {
                showNoDeviceFragment();
            } else {
                showNoConnect();
            }
        }

        else {
            // 已经绑定的设备
            BoxInfo boxInfo = getCurrentBox();
            if(boxInfo != null) {
                connectBox(boxInfo);
            }
        }

    }

    /**
     * A cached set is reused without a request. With no network the top fragment gets null. A
     * fetch stores the data only when the code is 0 and data is present, and fetch errors are
     * ignored, so a failed fetch leaves the cache empty and the next call tries again.
     */
    public void loadCampaignPics() {

        if(campaignPics == null) {
            // 获取图片
            if(NetUtil.isNetworkAvailable(BoxHomeActivity.this)) {
                new AuthRetrofitFactory(BoxHomeActivity.this)
                        .createRetrofit()
                        .create(DingAppApi.class)
                        .fetchCampaignPics()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<BaseResponse<ResCampaignPics>>() {
                            @Override
                            public void onNext(BaseResponse<ResCampaignPics> resCampaignPicsBaseResponse) {
                                if(resCampaignPicsBaseResponse.getCode() == 0
                                        && resCampaignPicsBaseResponse.getData() != null) {
                                    campaignPics = resCampaignPicsBaseResponse.getData();
                                    showCampaignPics(campaignPics);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onCompleted() {

                            }
                        });

            } else  {
                showCampaignPics(null);
            }
        }
        else {
            showCampaignPics(campaignPics);
        }
    }

    /**
     * 弹出提示框，点击确定后，停止当前计划
     */
    public void showStopPlanDialog() {
        // The stop action is wired to onCancel. It removes the dialog and stops the plan only when
        // isBleSupported holds. Otherwise it shows a Bluetooth toast.
        DingAlertDialog.newInstance(false, getString(R.string.ding_plan_detail_dialog_stop_plan_title), new DingAlertDialog.DialogListener() {

            @Override
            public void onConfirm(BaseDialogFragment dialog) {
                // do nothing.
            }

            @Override
            public void onCancel(BaseDialogFragment dialog) {
                dialog.removeSelf();

                if(isBleSupported()) {
                    stopPlan();
                }
                else {
                    DingToast.showCenterToast("蓝牙未开启,请先开启蓝牙...");
                }
            }

        }).show(getSupportFragmentManager());
    }

}
