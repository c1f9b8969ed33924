/*
 * Turns on the OTA notification channel through BLEManager.enableOtaNotify and reports the
 * outcome. No order is sent and createCallBack returns null. The result arrives through
 * notifyCallBack instead: the descriptor-enabled event gives onSuccess(true), and either disabled
 * event gives failure code 0. finishCommand stops the base timer and tells the manager the OTA
 * notify command is over.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattDescriptor;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OTANotifyCallBack;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;

public class LargeDataNotifyCommand extends BaseCommand {

    public LargeDataNotifyCommand(CommandListener<Boolean> listener) {
        super(listener, null);
    }

    @Override
    public OrderCallBack createCallBack() {
        return null;
    }

    /**
     * onOtaNotifyEnabled only reports onStart; success waits for the descriptor event.
     */
    private final OTANotifyCallBack notifyCallBack = new OTANotifyCallBack() {
        @Override
        public void onOtaNotifyEnabled() {
            getListener().onStart();

        }

        @Override
        public void onOtaNotifyEnabledDescriptor(BluetoothGattDescriptor descriptor) {
            getListener().onSuccess(true);
            finishCommand();
        }

        @Override
        public void onOtaNotifyDisabled() {
            getListener().onFailure(0);
            finishCommand();
        }

        @Override
        public void onOtaNotifyDisabledDescriptor(BluetoothGattDescriptor descriptor) {
            getListener().onFailure(0);
            finishCommand();
        }
    };

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        getBleManager().enableOtaNotify(notifyCallBack);
    }

    @Override
    public void finishCommand() {
        cancelTimer();
        getBleManager().finishOtaNotifyCommand();
    }
}
