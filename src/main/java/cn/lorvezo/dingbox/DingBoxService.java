/*
 * Bound Android service that owns one BLEManager, built in onCreate with DingOrderSupport and
 * given this service as both its status and notify callback. The connection callbacks update the
 * connected and connecting flags and fan out to registered BoxStatusListeners. execute hands
 * commands to the manager. Incoming notifications are parsed, rebroadcast as "dingboxmsg_push"
 * with their type, and type 7 also starts a record sync. Clients reach the instance through
 * BoxBinder.
 */
package cn.lorvezo.dingbox;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.BoxNotifyCallBack;
import cn.lorvezo.boxble.listener.StatusCallBack;
import cn.lorvezo.boxble.order.bean.BoxNotifyMsg;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.dingbox.processer.SyncRecordProcesser;

import java.util.ArrayList;
import java.util.List;

/**
 * @function 1、连接设备 2、提供发送指令接口
 */
public class DingBoxService extends Service implements BoxNotifyCallBack,
        StatusCallBack {

    private static final String TAG = DingBoxService.class.getSimpleName();

    /**
     * Both flags are set by the callbacks; disconnect, startScan and connect clear both.
     */
    private boolean connecting;
    private boolean connected;


    final void log(String tag) {
    }

    /**
     * Listeners are only ever appended, so one added twice is called twice per event.
     */
    private List<BoxStatusListener> listeners = new ArrayList<BoxStatusListener>();
    private BLEManager bleManager;

    /**
     * Marks the link as up and calls onConnected on each listener in the order they were added.
     */
    @Override
    public void onStart() {
        connected = true;
        connecting = false;
        log("onConnectSuccess...");
        if (listeners == null || listeners.isEmpty())
            return;
        for (BoxStatusListener listener : listeners) {
            listener.onConnected();
        }
    }

    /**
     * Only flips the flags to connecting; listeners are not told.
     */
    @Override
    public void onEnd() {
        connecting = true;
        connected = false;
        log("onConnectting...");
    }

    /**
     * The status code reaches only the log line; every listener gets the same onDisconnected call.
     */
    @Override
    public void onStatus(int statusCode) {
        connected = false;
        connecting = false;
        log("onDisconnect...,errorCode = " + statusCode);
        if (listeners == null || listeners.isEmpty())
            return;
        for (BoxStatusListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    /**
     * After resetting it, the manager reference is dropped, and nothing here creates a new one
     * except onCreate.
     */
    public void disconnect() {
        connected = false;
        connecting = false;
        if (bleManager != null) {
            bleManager.resetConnection();
            bleManager = null;
        }
    }

    public void startScan() {
        connected = false;
        connecting = false;
        bleManager.closeGatt();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void addStatusListener(BoxStatusListener listener) {
        this.listeners.add(listener);
    }


    public void connect() {
        connected = false;
        connecting = false;
        bleManager.disconnect();
    }

    /**
     * 发送cmd命令
     */
    public void execute(BaseCommand cmd) {
        // The command drives the manager itself; the service only supplies it.
        cmd.execute(bleManager);
    }


    public BLEManager getBleManager() {
        return bleManager;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them wrap this same instance.
        return new BoxBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so the callbacks are registered before any client can reach
        // execute.
        bleManager = new BLEManager(this, DingOrderSupport.getInstance());
        bleManager.setStatusCallBack(this);
        bleManager.setBoxNotifyCallBack(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotify(String strNotification) {
        Log.d(TAG, "-------------onReceiveNotify: App收到药盒推送数据----------" + strNotification);
        // The log calls below read the parsed message's time and type, so parse must return a
        // non-null message.
        BoxNotifyMsg msg = BoxNotifyMsg.parse(strNotification);
        Log.d(TAG, "onReceiveNotify: " + msg.toString());
        Log.d(TAG, "onResume:" + BoxNotifyMsg.dateFormat.format(msg.getTime()));
        Intent intent = new Intent();
        intent.setAction("dingboxmsg_push");
        intent.putExtra("type", msg.getNotifyType());
        // Lets the broadcast reach receivers in apps that are in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
        // Each type-7 notification starts a new SyncRecordProcesser; two such pushes start two
        // syncs.
        if (msg.getNotifyType() == 7) {
            new SyncRecordProcesser(this, new SyncRecordLogListener(this)).start();
        }
    }

    /**
     * Routes the sync result only to the service's log method.
     */
    static class SyncRecordLogListener implements SyncRecordProcesser.SyncRecordListener {

        final DingBoxService service;

        SyncRecordLogListener(DingBoxService service) {
            this.service = service;
        }

        @Override
        public void onFinish() {
            service.log("SyncRecordProcesser-onSuccess");
        }

        @Override
        public void onError(int errorCode, int subcode) {
            service.log("SyncRecordProcesser-onFail" + errorCode + "--" + subcode);
        }
    }

    /**
     * Returned from onBind; BoxManager casts the IBinder back to this class to get the service.
     */
    public static final class BoxBinder extends Binder {

        final DingBoxService service;

        public BoxBinder(DingBoxService service) {
            this.service = service;
        }

        public DingBoxService getService() {
            return service;
        }
    }

    public interface BoxStatusListener {
        void onDisconnected();

        void onConnected();
    }
}
