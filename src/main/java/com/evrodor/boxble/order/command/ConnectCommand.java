/*
 * Connects to a box by name and MAC through the BLE manager and reports the outcome once through
 * its listener. It writes no order, so it has no order callback. Instead, the ConnectCallBack
 * handed to connect drives the result, and every final outcome calls the overridden
 * removeOrderCallBack.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattService;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.ConnectCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;

import java.util.List;

/**
 * 连接药盒：按地址连接，发现药盒服务后以 onSuccess(mac) 回调。
 * A dropped link or a failed service discovery gives ERROR_GATTDISCONNECT, a box without the
 * configured service ERROR_UNKNOW, a connect that cannot start ERROR_SENDFAIL.
 */
public class ConnectCommand extends BaseCommand {

    private final String mac;
    private final String name;

    /**
     * Events come from the BLE manager; onConnectting maps to the listener's onStart.
     */
    private final ConnectCallBack connectCallBack = new ConnectCallBack() {
        @Override
        public void onConnectSuccess() {
            // 连接成功后还需等待服务发现
        }

        @Override
        public void onConnectFail() {
            getCommandListener().onFail(CommandListener.ERROR_GATTDISCONNECT);
            removeOrderCallBack();
        }

        @Override
        public void onConnectting() {
            getCommandListener().onStart();
        }

        @Override
        public void onFindServices(List<BluetoothGattService> services) {
            // Checks with the manager whether its configured service UUID was found.
            if (getBleManager().isExistService(getBleManager().getServiceUUID())) {
                getCommandListener().onSuccess(mac);
            } else {
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
            }
            // Runs after either branch, so the listener hears once and the connect callback is
            // dropped.
            removeOrderCallBack();
        }

        @Override
        public void onFindServicesError() {
            getCommandListener().onFail(CommandListener.ERROR_GATTDISCONNECT);
            removeOrderCallBack();
        }
    };

    public ConnectCommand(String mac, String name, CommandListener<String> commandListener) {
        // No order is passed, since connecting writes no packets.
        super(commandListener, null);
        this.mac = mac;
        this.name = name;
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        // Only a false return from connect is handled here; every later outcome arrives through
        // connectCallBack.
        if (!getBleManager().connect(name, mac, connectCallBack)) {
            getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
            removeOrderCallBack();
        }
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        // Null, since this command writes no order and listens through connectCallBack instead.
        return null;
    }

    @Override
    public void removeOrderCallBack() {
        // No order callback here: stop the timeout and drop the connect callback.
        cancelTimeOut();
        getBleManager().removeConnectCallBack();
    }
}
