/*
 * Keeps one process-wide handle on the bound DingBoxService and on the currently selected box.
 * start stores the listener and binds the service. BoxServiceConn then captures the service, falls
 * back to the database's default box when none was set, and reports completion. recy stops
 * DingSyncService, lets the service release its Bluetooth resources, and unbinds. start must run
 * before any connection callback, because those callbacks call the stored listener.
 */
package com.evrodor.dingbox;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;

public class BoxManager {

    private final static String TAG = BoxManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    private static BoxManager instance;
    private Context appContext;
    private BoxServiceConn boxServiceConn = null;
    private DingBoxService service;
    private LaunchSDKListener lauchSDKListener;
    private BoxInfo curBoxInfo;

    private BoxManager(Context appContext) {
        if (appContext instanceof Application) {// 保证使用全局的Application Context
            this.appContext = appContext;
        } else {
            this.appContext = appContext.getApplicationContext();
        }
    }

    /**
     * Any earlier connection is unbound before a new one is made, so repeated start calls leave at
     * most one binding held by this manager; BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    private void bindService() {
        lauchSDKListener.onStart();

        if (boxServiceConn != null) {
            appContext.unbindService(boxServiceConn);
        }
        boxServiceConn = new BoxServiceConn();
        appContext.bindService(new Intent(appContext, DingBoxService.class),
                boxServiceConn,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * 获取实例
     */
    public static BoxManager getInstance(Context context) {

        if (instance == null) {
            instance = new BoxManager(context);
        }
        return instance;
    }

    /**
     * 获取服务实例
     */
    public DingBoxService getBoxService() {
        return service;
    }

    /**
     * 当前BoxInfo对象
     */
    public BoxInfo getCurBoxInfo() {
        return curBoxInfo;
    }

    /**
     * 回收
     */
    public void recy() {
        // Acts only while a service is connected, so a second call, or a call before start, does
        // nothing.
        if (service != null) {

            appContext.stopService(new Intent(appContext, DingSyncService.class));

            service.recyle();
            appContext.unbindService(boxServiceConn);
            boxServiceConn = null;
            service = null;// help gc
        }
    }

    public void setCurBoxInfo(BoxInfo curBoxInfo) {
        this.curBoxInfo = curBoxInfo;
    }

    /**
     * 启动SDK服务
     */
    public void start(LaunchSDKListener lauchSDKListener) {
        this.lauchSDKListener = lauchSDKListener;
        bindService();
    }

    public class BoxServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BoxManager.this.service = ((DingBoxService.BoxBinder) service).getService();

            // A box chosen through setCurBoxInfo before the connection is kept; only a null value
            // is replaced.
            if (curBoxInfo == null) {
                curBoxInfo = BoxDBController.getInstance(appContext).getDefaultDBBoxData();
            }
            lauchSDKListener.onStartComplete();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BoxManager.this.service.stopSelf();
            BoxManager.this.service = null;
        }

    }

    public interface LaunchSDKListener {
        void onStart();

        void onStartComplete();
    }

}
