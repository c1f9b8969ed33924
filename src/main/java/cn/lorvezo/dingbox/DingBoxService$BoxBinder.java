package cn.lorvezo.dingbox;

import android.os.Binder;

/**
 * Gives in-process clients a direct reference to the service.
 */
public final class DingBoxService$BoxBinder extends Binder {

    final DingBoxService service;

    public DingBoxService$BoxBinder(DingBoxService service) {
        this.service = service;
    }

    public DingBoxService getService() {
        return service;
    }
}
