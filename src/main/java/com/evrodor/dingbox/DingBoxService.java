/*
 * Android service that owns the BLEManager for the box connection and turns its callbacks into
 * app-level events. onCreate builds the manager and registers this service to receive both
 * connection status and notifications. Connection callbacks update the two status flags and notify
 * the registered BoxStatusListeners; on success they also send a local CONNECTED_BOX broadcast.
 * Each notification from the box is decoded and rebroadcast as "dingboxmsg_push", and some types
 * trigger a record sync or a cache update. Clients reach the service through BoxBinder; after
 * recyle the manager is null, so the BLE methods here must not be called again.
 */
package com.evrodor.dingbox;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.BoxNotifyCallBack;
import com.evrodor.boxble.listener.StatusCallBack;
import com.evrodor.boxble.order.bean.BoxNotifyMsg;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.dingbox.boxprocessor.SyncRecordProcessor;
import com.evrodor.dingbox.util.dingbox.BoxInfoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DingBoxService extends Service implements BoxNotifyCallBack, StatusCallBack {

    private final static String TAG = DingBoxService.class.getSimpleName();

    public static final String CONNECTED_BOX = "com.evrodor.dingbox.DingBoxService_connected";

    public static final String DISCONNECTE_BOX = "com.evrodor.dingbox.DingBoxService_disconnected";


    public static final String PUSH_TYPE = "type";

    /**
     * Listeners are called in registration order. A listener added twice is called twice, and
     * removeBoxStatusListener drops only one occurrence.
     */
    private List<BoxStatusListener> boxStatusListeners = new ArrayList<>();
    private BLEManager bleManager;

    /**
     * The two flags are reset together on every transition, so at most one of them is true at a
     * time.
     */
    private boolean status_Connectted;
    private boolean status_Connectting;

    /**
     * Format for the cached last-charge time, to the minute, in the device's default locale and
     * time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private void log(String msg) {
    }

    public void addBoxStatusListener(BoxStatusListener listener) {
        boxStatusListeners.add(listener);
    }

    /**
     * 释放连接资源
     */
    public void closeGatt() {
        // Resets the flags at once rather than waiting for onDisconnect; disConnect below does the
        // same.
        status_Connectted = false;
        status_Connectting = false;
        bleManager.close();
    }

    /**
     * 断开连接
     */
    public void disConnect() {
        status_Connectted = false;
        status_Connectting = false;
        bleManager.disconnect();
    }

    public BLEManager getBleManager() {
        return bleManager;
    }

    /**
     * 发送指令
     */
    public void invokeCommand(BaseCommand command) {
        // The command drives the BLE manager itself; this method only supplies the service's
        // manager instance.
        command.execute(bleManager);
    }

    /**
     * 是否已连接
     */
    public boolean isConnectted() {
        return status_Connectted;
    }

    /**
     * 是否正在连接
     */
    public boolean isConnectting() {
        return status_Connectting;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Creates a new binder for each bind call; each binder hands back this service instance.
        return new BoxBinder();
    }

    @Override
    public void onConnectSuccess() {

        status_Connectted = true;
        status_Connectting = false;
        log("onConnectSuccess...");

        if (boxStatusListeners != null && !boxStatusListeners.isEmpty()) {

            for (BoxStatusListener listener : boxStatusListeners) {

                listener.onConnected();
            }
        }

        // The local broadcast stays inside the app process, unlike the global push broadcast sent
        // for notifications.
        LocalBroadcastManager.getInstance(DingApplication.getInstance())
                .sendBroadcast(new Intent(CONNECTED_BOX));
    }

    @Override
    public void onConnectting() {
        status_Connectting = true;
        status_Connectted = false;
        log("onConnectting...");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this service for both kinds of callback, which is why it implements
        // StatusCallBack and BoxNotifyCallBack.
        bleManager = new BLEManager(this, DingOrderSupport.getDefaultConfig());
        bleManager.setConnectStatusListener(this);
        bleManager.setDeviceNotifyCallBack(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDisconnect(int errorCode) {

        status_Connectted = false;
        status_Connectting = false;
        log("onDisconnect...,errorCode = " + errorCode);

        if (boxStatusListeners != null && !boxStatusListeners.isEmpty()) {

            for (BoxStatusListener listener : boxStatusListeners) {

                listener.onDisconnect();
            }
        }
    }

    @Override
    public void onReceiveNotify(String changeHex) {

        final BoxNotifyMsg msg = BoxNotifyMsg.deCodeMsg(changeHex);

        Intent intent = new Intent();
        intent.setAction("dingboxmsg_push");
        // The decoded notify type goes into the "type" extra, the same key as PUSH_TYPE.
        intent.putExtra("type", msg.getNotifyType());

        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in the
        // stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);

        if (msg.getNotifyType() == 7) {// 离线记录上传,立即同步一次数据

            // The first sync failure schedules exactly one retry after 1000 ms on the main looper.
            // A failure of the retry is only logged, so at most two attempts run per notification.
            // A success on either attempt sends the refresh broadcast.
            SyncRecordProcessor processor = new SyncRecordProcessor(DingBoxService.this, new SyncRecordProcessor.SyncRecordListener() {

                @Override
                public void onFail(int boxResult, int serverResult) {
                    log("SyncRecordProcessor-onFail" + boxResult + "--" + serverResult);

                    // 失败后延迟1秒重试一次
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SyncRecordProcessor processor = new SyncRecordProcessor(DingBoxService.this, new SyncRecordProcessor.SyncRecordListener() {

                                @Override
                                public void onFail(int boxResult, int serverResult) {
                                    log("SyncRecordProcessor-onFail" + boxResult + "--" + serverResult);
                                }

                                @Override
                                public void onStart() {
                                    log("SyncRecordProcessor-onStart");
                                }

                                @Override
                                public void onSuccess() {
                                    log("SyncRecordProcessor-onSuccess");
                                    sendBroadcast(new Intent("com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh_JUSTUI"));
                                }
                            });
                            processor.start();
                        }
                    }, 1000);
                }

                @Override
                public void onStart() {
                    log("SyncRecordProcessor-onStart");
                }

                @Override
                public void onSuccess() {
                    log("SyncRecordProcessor-onSuccess");
                    DingBoxService.this.sendBroadcast(new Intent("com.evrodor.dingbox.dingbox.home.ui.HomeActivity_refresh_JUSTUI"));
                }
            });

            processor.start();
        } else if (msg.getNotifyType() == 9) {// 充电开始，更新最后充电时间

            // The recorded time is when this service received the notification, not a time
            // reported by the box.
            BoxInfoUtil.cacheLastChargeTime(dateFormat.format(new Date(System.currentTimeMillis())));
        } else if (msg.getNotifyType() == 10) {// 充电结束，更新电量

            // The level is set to 100 directly rather than read from the box.
            BoxInfoUtil.cacheBatteryLevel(100);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 回收
     */
    public void recyle() {
        // The flags are reset without a disconnect callback, and the null check lets a second call
        // pass without touching the manager.
        status_Connectted = false;
        status_Connectting = false;

        if (bleManager != null) {
            bleManager.recycle();
            bleManager = null;
        }
    }

    public void removeAllBoxStatusListeners() {
        boxStatusListeners.clear();
    }

    public void removeBoxStatusListener(BoxStatusListener listener) {
        boxStatusListeners.remove(listener);
    }

    public interface BoxStatusListener {

        void onConnected();

        void onDisconnect();
    }

    public final class BoxBinder extends Binder {

        public DingBoxService getService() {
            return DingBoxService.this;
        }
    }
}
