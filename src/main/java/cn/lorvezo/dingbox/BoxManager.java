package cn.lorvezo.dingbox;

import android.content.Context;
import android.content.Intent;

import cn.lorvezo.dingbox.data.bean.BoxInfo;

/**
 * A single instance bound to the application context, so no Activity is held.
 */
public class BoxManager {

    private static final String TAG = BoxManager.class.getSimpleName();

    private static BoxManager instance;
    private BoxInfo boxInfo;
    private Context context;

    private BoxManager$BoxServiceConn serviceConn = null;

    DingBoxService service;

    BoxManager$LauchSDKListener listener ;

    private BoxManager(Context context) {
        this.context = context;
    }

    public static BoxManager getInstance(Context context) {

        if (instance == null) {
            instance = new BoxManager(context.getApplicationContext());
        }

        return instance;
    }

    public BoxInfo getBoxInfo() {
        return boxInfo;
    }

    public void setBoxInfo(BoxInfo boxInfo) {
        this.boxInfo = boxInfo;
    }

    /**
     * The listener must be stored first, because bindService and the connection callback both call
     * it.
     */
    public void launch(BoxManager$LauchSDKListener listener) {
        this.listener = listener;
        bindService();
    }

    /**
     * Disconnects the BLE link before unbinding. Unbinding happens only after a connection has
     * supplied the service.
     */
    public void stop() {
        if (service != null) {
            service.disconnect();
            context.unbindService(serviceConn);
            service = null;
            serviceConn = null;
        }
    }

    private void bindService() {
        listener.onBinding();
        Intent intent = new Intent(context, DingBoxService.class);
        // A new connection object is made for every launch.
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = new BoxManager$BoxServiceConn(BoxManager.this);
        context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    public DingBoxService getService() {
        return service;
    }
}
