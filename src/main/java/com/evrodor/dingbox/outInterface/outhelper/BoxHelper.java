/*
 * Checks and applies firmware updates for the bound box, and answers whether a box is bound.
 * checkVersion connects through ConnectHelper, reads the hardware version over Bluetooth, asks the
 * server about it, and caches the server's answer in SharedPref under the box's simple address.
 * The static isLasted, isMustUpdate and setUpdateLasted read or rewrite that cache. update decides
 * from the cache whether to connect, check the battery and open DingUpdateActivity, and its result
 * comes back through a one-shot local receiver for UPDATE_SUCCESS or UPDATE_CANCEL.
 */
package com.evrodor.dingbox.outInterface.outhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.GetBoxSoftHardwareVersionCommand;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingCareCallBack;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.dingbox.net.DingSettingApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;
import com.evrodor.dingbox.outInterface.DingCareSafeCallBackDelegate;
import com.evrodor.dingbox.outInterface.DingUpdateActivity;
import com.google.gson.Gson;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 盒子相关
 */

public class BoxHelper {

    /**
     * The receiver from registerUpdateReceiver listens for these two actions; any action other
     * than UPDATE_SUCCESS is reported as an update cancel.
     */
    public static final String UPDATE_SUCCESS = "com.evrodor.dingbox.utils.VersionHelper_update_success";
    public static final String UPDATE_CANCEL = "com.evrodor.dingbox.utils.VersionHelper_update_cancel";

    /**
     * One connector per BoxHelper, shared by checkVersion and update so both reach a connected box
     * before sending commands.
     */
    private ConnectHelper connectHelper;

    public BoxHelper() {
        this.connectHelper = new ConnectHelper();
    }

    /**
     * 检查更新回调
     */
    public interface CheckVersionCallBack {
        //无需更新
        public static final int CHECK_VERSION_LASTED = 0;
        //需要更新
        public static final int CHECK_VERSION_NEED_UPDATE = 1;
        //需要强制更新
        public static final int CHECK_VERSION_FORCE_UPDATE = 2;

        /**
         * result is one of the three constants above, chosen from the server response code in
         * getVersionFromNet.
         */
        void checkVersionSuccess(int result);

        void checkVersionFailed();
    }

    //获取retrofit对象
    private DingSettingApi getRetrofitApi() {
        // A new authenticated Retrofit client and API proxy are built on every call; nothing is
        // kept between requests.
        DingSettingApi dingSettingApi = new AuthRetrofitFactory(DingApplication.getInstance()).create().create(DingSettingApi.class);
        return dingSettingApi;
    }

    /**
     * Reads the cached server answer stored under the box's simple address followed by "version".
     * It returns null when no box is bound or nothing has been cached yet for that box.
     */
    protected static ResCheckBoxFirmware getVersion() {
        String tempSimpleBoxAddress = getSimpleBoxAddress();
        if (tempSimpleBoxAddress == null) {
            return null;
        }
        Gson gson = new Gson();
        String json = SharedPref.getString(tempSimpleBoxAddress + "version", "");
        if (!TextUtils.isEmpty(json)) {
            ResCheckBoxFirmware versionBean = gson.fromJson(json, ResCheckBoxFirmware.class);
            return versionBean;
        }
        return null;
    }

    /**
     * Uses the same key as getVersion, so a value written here is what isLasted, isMustUpdate and
     * update read next. With no bound box, string concatenation turns the null prefix into the
     * text null.
     */
    private static void cachedVersion(ResCheckBoxFirmware version) {
        String tempSimpleBoxAddress = getSimpleBoxAddress();
        Gson gson = new Gson();
        String json = gson.toJson(version);
        SharedPref.setString(tempSimpleBoxAddress + "version", json);
    }

    private static String getSimpleBoxAddress() {
        BoxInfo boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        return boxInfo == null ? null : boxInfo.getSimpleBoxAddress();
    }

    /**
     * 是否已是最新版本
     */
    public static boolean isLasted() {
        // With no cached check the box counts as up to date, and isMustUpdate below likewise
        // answers false.
        return getVersion() == null ? true : getVersion().isLasted();
    }

    /**
     * 是否需要强制更新
     */
    public static boolean isMustUpdate() {
        return getVersion() == null ? false : getVersion().isMustUpdate();
    }

    /**
     * 设置最新，取消更新
     */
    public static void setUpdateLasted() {
        // Stores update code 0, which the response switch in getVersionFromNet maps to
        // CHECK_VERSION_LASTED, and writes the changed object back to the cache.
        ResCheckBoxFirmware resCheckBoxFirmware = getVersion();
        if (resCheckBoxFirmware != null) {
            resCheckBoxFirmware.setUpdateCode(0);
            //缓存版本信息
            cachedVersion(resCheckBoxFirmware);
        }
    }

    //检查版本，连接，从蓝牙或者网络获取盒子版本
    public void checkVersion(final CheckVersionCallBack checkVersionCallBack) {
        // A version check always connects first; a failed connection and a missing box both end in
        // checkVersionFailed.
        connectHelper.startConnect(new ConnectHelper.ConnectCallBack() {
            @Override
            public void connectSuccess() {
                getVersionFromNet(checkVersionCallBack);
            }

            @Override
            public void connectFailed() {
                checkVersionCallBack.checkVersionFailed();
            }

            @Override
            public void noBoxBound() {
                checkVersionCallBack.checkVersionFailed();
            }
        });
    }

    /**
     * 从网络获取盒子版本
     */
    private void getVersionFromNet(final CheckVersionCallBack checkVersionCallBack) {
        // Emits the hardware version string read over Bluetooth. flatMap then sends it to the
        // server on an io thread, and the server's answer is handled on the main thread.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                // 通过蓝牙读取盒子硬件版本
                GetBoxSoftHardwareVersionCommand command;
                command = new GetBoxSoftHardwareVersionCommand(new BaseCommand.CommandListener<int[]>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int[] result) {
                        // A null result, an empty array or a first value of zero or less fails the
                        // check. In that case nothing is emitted, so the server is never asked.
                        if (result == null || result.length <= 0 || result[0] <= 0) {
                            checkVersionCallBack.checkVersionFailed();
                            return;
                        }
                        // Only the first array element is used as the raw version number, and
                        // getVersionStr must produce a non-empty string for it to be emitted.
                        String versionStr = getVersionStr(result[0]);
                        if (versionStr.length() > 0) {
                            subscriber.onNext(versionStr);
                        } else {
                            checkVersionCallBack.checkVersionFailed();
                        }
                    }

                    @Override
                    public void onFail(int errorCode) {
                        checkVersionCallBack.checkVersionFailed();
                    }

                    @NonNull
                    private String getVersionStr(int version) {
                        // Puts a dot before the last digit. For example, 5 becomes "0.5", 23
                        // becomes "2.3" and 123 becomes "12.3". A value of 1000 or more matches no
                        // branch and yields an empty string, which onSuccess treats as a failure.
                        StringBuffer versionSB = new StringBuffer();
                        if (version < 10) {
                            versionSB.append("0.").append(version);
                        } else if (version >= 10 && version < 100) {
                            versionSB.append(version).insert(1, ".");
                        } else if (version >= 100 && version < 1000) {
                            versionSB.append(version).insert(2, ".");
                        }
                        return versionSB.toString();
                    }
                });
                // The command is queued on the box service; its result arrives later in the
                // listener above.
                BoxManager.getInstance(DingApplication.getInstance()).getBoxService().invokeCommand(command);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<String, Observable<BaseResponse<ResCheckBoxFirmware>>>() {
            @Override
            public Observable<BaseResponse<ResCheckBoxFirmware>> call(String hwVersion) {
                // The server is asked with the bound box's simple address and the formatted
                // hardware version.
                return getRetrofitApi().versionCheck(getSimpleBoxAddress(), hwVersion).subscribeOn(Schedulers.io());
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BaseResponse<ResCheckBoxFirmware>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                checkVersionCallBack.checkVersionFailed();
            }

            @Override
            public void onNext(final BaseResponse<ResCheckBoxFirmware> response) {
                // A null response, or a box that disconnected while the request ran, ends the
                // check without any callback.
                if (response == null) {
                    return;
                }
                if (!BoxManager.getInstance(DingApplication.getInstance()).getBoxService().isConnectted()) {
                    return;
                }
                if (response.getData() != null) {
                    ResCheckBoxFirmware result = response.getData();
                    // The server's response code is copied into the firmware object, so the cached
                    // copy carries the update code with it.
                    result.setUpdateCode(response.getCode());
                    //缓存版本信息
                    cachedVersion(result);
                }
                // Code 2 reports a forced update, 1 an optional update, and any other value that
                // the box is up to date.
                switch (response.getCode()) {
                    case 2:
                        //强制更新
                        checkVersionCallBack.checkVersionSuccess(CheckVersionCallBack.CHECK_VERSION_FORCE_UPDATE);
                        break;
                    case 1:
                        //可以更新
                        checkVersionCallBack.checkVersionSuccess(CheckVersionCallBack.CHECK_VERSION_NEED_UPDATE);
                        break;
                    default:
                        //已经最新
                        checkVersionCallBack.checkVersionSuccess(CheckVersionCallBack.CHECK_VERSION_LASTED);
                        break;
                }
            }
        });
    }

    /**
     * Static helper used by update just before DingUpdateActivity opens. The receiver unregisters
     * itself after the first matching broadcast, so each update call hears one result.
     */
    private static void registerUpdateReceiver(final DingCareSafeCallBackDelegate delegate) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_SUCCESS);
        intentFilter.addAction(UPDATE_CANCEL);
        LocalBroadcastManager.getInstance(DingApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(UPDATE_SUCCESS)) {
                    delegate.updateResult(DingCareCallBack.DING_CARE_SUCCESS);
                } else {
                    delegate.updateResult(DingCareCallBack.DING_CARE_UPDATE_VERSION_CANCEL);
                }
                LocalBroadcastManager.getInstance(DingApplication.getInstance()).unregisterReceiver(this);
            }
        }, intentFilter);
    }

    //判断是否有绑定过小盒子
    public boolean hasBindBox() {
        BoxInfo boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
        return boxInfo != null;
    }

    // 登出后释放数据
    public void release() {
        // Deletes the box rows for the current user, after which hasBindBox and getVersion see no
        // box.
        BoxDBController.getInstance(DingApplication.getInstance()).delAllByUid();
    }

    //盒子更新逻辑，判断盒子是否绑定，是否需要更新，是否可以升级，升级结果回调
    public void update(final DingCareCallBack updateCallBack) {
        // The decision uses only the cached check and does not query the server; call checkVersion
        // first for a fresh answer.
        final DingCareSafeCallBackDelegate dingCareSafeCallBackDelegate = new DingCareSafeCallBackDelegate(updateCallBack);
        final ResCheckBoxFirmware resCheckBoxFirmware = getVersion();
        // Decides from the cached check only. With a bound box and no cache, or a cache marked
        // latest, it reports 6002 without connecting.
        if (hasBindBox() && (resCheckBoxFirmware == null || resCheckBoxFirmware.isLasted())) {
            dingCareSafeCallBackDelegate.updateResult(DingCareCallBack.DING_CARE_UPDATE_VERSION_NO_NEED_UPDATE);
        } else {
            // Reached when no box is bound, which ends in noBoxBound, or when the cached check
            // reports an available update.
            connectHelper.startConnect(new ConnectHelper.ConnectCallBack() {
                @Override
                public void noBoxBound() {
                    dingCareSafeCallBackDelegate.updateResult(DingCareCallBack.DING_CARE_NO_BOX_BOUND);
                }

                @Override
                public void connectFailed() {
                    dingCareSafeCallBackDelegate.updateResult(DingCareCallBack.DING_CARE_BOX_DISCONNECT);
                }

                @Override
                public void connectSuccess() {
                    // The battery is read before updating, and only a successful reading can
                    // refuse the update.
                    final ReadBatteryInfoOrderCommand command = new ReadBatteryInfoOrderCommand(1,
                            new BaseCommand.CommandListener<BoxBatteryInfo>() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(final BoxBatteryInfo data) {
                                    // The battery result is posted to the main looper, so
                                    // registering the receiver and launching the activity run on
                                    // the main thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Proceeds when the internal battery level is at least
                                            // 30 or the charge status is 1; otherwise the update
                                            // is refused with the low-power code.
                                            if(data.getInBatteryLevel() >= 30 || data.getChargeStatus() == 1){
                                                // 注册成功广播
                                                // The result receiver is in place before
                                                // DingUpdateActivity launches, so that screen's
                                                // success or cancel broadcast has a listener.
                                                registerUpdateReceiver(dingCareSafeCallBackDelegate);
                                                //调用更新
                                                DingUpdateActivity.launch(DingApplication.getInstance(), resCheckBoxFirmware);
                                            }else{
                                                dingCareSafeCallBackDelegate.updateResult(DingCareCallBack.DING_CARE_UPDATE_VERSION_LOW_POWER);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFail(int errorCode) {
                                    // If the battery cannot be read, the update still proceeds,
                                    // the same as a sufficient battery.
                                    registerUpdateReceiver(dingCareSafeCallBackDelegate);
                                    DingUpdateActivity.launch(DingApplication.getInstance(), resCheckBoxFirmware);
                                }
                            });
                    BoxManager.getInstance(DingApplication.getInstance()).getBoxService().invokeCommand(command);
                }
            });
        }
    }

}
