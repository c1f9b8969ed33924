/*
 * Enables notifications on the box's characteristic by handing charNotifyCallBack to
 * BLEManager.setCharacteristicNotify. The descriptor write result then ends the command: true on
 * success, code 0 on failure. Both outcomes cancel the timeout and remove the notify callback
 * through the overridden removeOrderCallBack.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattDescriptor;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.CharNotifyCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;

/**
 * 开启通知
 *
 */
public class NotifyCommand extends BaseCommand {
    private final CharNotifyCallBack charNotifyCallBack = new CharNotifyCallBack() {
        @Override
        public void onFail() {
            getCommandListener().onFail(0);
            removeOrderCallBack();
        }

        @Override
        public void onStart() {
            getCommandListener().onStart();
        }

        @Override
        public void onWriteDescriptorFail(BluetoothGattDescriptor bluetoothGattDescriptor) {
            getCommandListener().onFail(0);
            removeOrderCallBack();
        }

        @Override
        public void onWriteDescriptorSuccess(BluetoothGattDescriptor bluetoothGattDescriptor) {
            getCommandListener().onSuccess(true);
            removeOrderCallBack();
        }
    };

    /**
     * @param commandListener the callback of this command
     */
    public NotifyCommand(CommandListener<Boolean> commandListener) {
        super(commandListener, null);
        // Replaces the default timeout delay with 10000; the constructor passes a null order
        // because nothing is written.
        configTimeOutDelay(10000L);
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        getBleManager().setCharacteristicNotify(charNotifyCallBack);
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        // Returns null because this command is driven by charNotifyCallBack and has no order to
        // answer.
        return null;
    }

    @Override
    public void removeOrderCallBack() {
        // Undoes only what execute set up: the pending timeout and the characteristic notify
        // callback.
        cancelTimeOut();
        getBleManager().removceCharNotifyCallBack();
    }
}
