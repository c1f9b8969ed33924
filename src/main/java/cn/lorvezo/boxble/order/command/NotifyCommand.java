/*
 * Turns on notifications through BLEManager.enableNotify and reports the result. Nothing is
 * written to a characteristic, so createCallBack returns null and notifyCallBack carries the
 * outcome. The enabled-descriptor event succeeds, either disabled event fails with code 0, and
 * each of these three events ends the command.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattDescriptor;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.CharNotifyCallBack;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;

public class NotifyCommand extends BaseCommand {

    public NotifyCommand(CommandListener<Boolean> listener) {
        super(listener, null);
        setTimeout(10000);
    }

    @Override
    public OrderCallBack createCallBack() {
        return null;
    }

    private final CharNotifyCallBack notifyCallBack = new CharNotifyCallBack() {
        @Override
        public void onNotifyEnabled() {
            // Enabling alone only reports onStart; the command succeeds on the descriptor event.
            getListener().onStart();

        }

        @Override
        public void onNotifyEnabledDescriptor(BluetoothGattDescriptor descriptor) {
            getListener().onSuccess(true);
            finishCommand();
        }

        @Override
        public void onNotifyDisabled() {
            getListener().onFailure(0);
            finishCommand();
        }

        @Override
        public void onNotifyDisabledDescriptor(BluetoothGattDescriptor descriptor) {
            getListener().onFailure(0);
            finishCommand();
        }
    };

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        getBleManager().enableNotify(notifyCallBack);
    }

    @Override
    public void finishCommand() {
        // finishCommand is overridden without calling super: it cancels the timer and then lets
        // the manager release the notify command.
        cancelTimer();
        getBleManager().finishNotifyCommand();
    }

}
