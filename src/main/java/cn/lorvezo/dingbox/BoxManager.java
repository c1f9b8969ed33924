/*
 * Process-wide singleton that binds DingBoxService and keeps the bound service and a BoxInfo for
 * callers. launch stores a listener and then binds. The listener hears onBinding at once and
 * onConnected when the binder arrives, and BoxServiceConn copies the service into this manager at
 * that point. stop disconnects the service's BLE link, unbinds and clears both references. The
 * service field is written only from the connection callbacks and stop, so getService returns null
 * before the first connect and after stop.
 */
package cn.lorvezo.dingbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.lorvezo.dingbox.data.bean.BoxInfo;

public class BoxManager {

    private static final String TAG = BoxManager.class.getSimpleName();

    private static BoxManager instance;
    private BoxInfo boxInfo;
    private Context context;

    private BoxServiceConn serviceConn = null;

    DingBoxService service;

    LauchSDKListener listener ;

    /**
     * Only the application context reaches here, so the singleton does not keep an activity alive.
     */
    private BoxManager(Context context) {
        this.context = context;
    }

    /**
     * The first call fixes the context; later calls ignore their argument and return the same
     * instance.
     */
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
     * The listener must be stored before bindService, because bindService calls it right away.
     */
    public void launch(LauchSDKListener listener) {
        this.listener = listener;
        bindService();
    }

    /**
     * Does nothing until onServiceConnected has set service, so stop called before the binding
     * completes leaves the connection bound.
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
        // Unbinding any earlier connection first keeps at most one binding when launch is called
        // repeatedly.
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = new BoxServiceConn(BoxManager.this);
        context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    public DingBoxService getService() {
        return service;
    }

    /**
     * Holds the manager explicitly and writes straight into its package-visible service and
     * listener fields.
     */
    public static class BoxServiceConn implements ServiceConnection {

        final BoxManager manager;

        public BoxServiceConn(BoxManager manager) {
            this.manager = manager;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because DingBoxService.onBind returns a BoxBinder wrapping the
            // in-process service instance.
            manager.service = ((DingBoxService.BoxBinder) service).getService();
            manager.listener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops the service before dropping the reference, so a lost connection is not left
            // with a running service behind it.
            manager.service.stopSelf();
            manager.service = null;
        }
    }

    /**
     * onBinding fires synchronously inside launch, and onConnected fires once per successful bind.
     */
    public interface LauchSDKListener {

        void onBinding();

        void onConnected();
    }
}
