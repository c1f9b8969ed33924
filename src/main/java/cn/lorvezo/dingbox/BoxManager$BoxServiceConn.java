package cn.lorvezo.dingbox;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Passes the bound service back to the manager and reports the connection.
 */
public class BoxManager$BoxServiceConn implements ServiceConnection {

    final BoxManager manager;

    public BoxManager$BoxServiceConn(BoxManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast works only for the in-process binder returned by DingBoxService.onBind.
        manager.service = ((DingBoxService$BoxBinder) service).getService();
        manager.listener.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Runs when the service's process dies. The manager's reference is cleared.
        manager.service.stopSelf();
        manager.service = null;
    }
}
