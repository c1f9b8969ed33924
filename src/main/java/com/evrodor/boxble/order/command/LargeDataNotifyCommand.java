/*
 * Turns on notifications for the OTA characteristic. No order bytes are sent; the command only
 * registers otaNotifyCallBack with the manager. The result of the descriptor write then reports
 * true on success or code 0 on failure. Either outcome detaches through the overridden
 * removeOrderCallBack.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattDescriptor;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OTANotifyCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;

public class LargeDataNotifyCommand extends BaseCommand {

    /**
     * Each ending event, whether a general failure or a descriptor write result, both notifies the
     * listener and calls removeOrderCallBack().
     */
    private final OTANotifyCallBack otaNotifyCallBack = new OTANotifyCallBack() {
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

    public LargeDataNotifyCommand(CommandListener<Boolean> commandListener) {
        super(commandListener, null);
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        getBleManager().setOTACharacteristicNotify(otaNotifyCallBack);
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        // Returns null because results arrive through otaNotifyCallBack, not through an order
        // callback.
        return null;
    }

    @Override
    public void removeOrderCallBack() {
        // Overridden to cancel the timeout and remove the OTA notify callback, the one this
        // command registered.
        cancelTimeOut();
        getBleManager().removeOTAOrderCallBack();
    }
}
