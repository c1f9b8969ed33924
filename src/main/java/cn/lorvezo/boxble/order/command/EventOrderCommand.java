package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Sends the order's first packet and succeeds only when a validated notify reply starts with
 * "110101". Any other validated reply fails with code 10.
 */
public class EventOrderCommand extends BaseCommand {
    static final String TAG = EventOrderCommand.class.getSimpleName();

    UUID uuid;

    private ArrayList<byte[]> pendingData;

    protected EventOrderCommand() {
        super(null, null);
    }

    // Retries the write once before reporting a failure.
    private void writeData(byte[] value) {
        if (!getBleManager().writeCharacteristic(uuid, value, callBack)) {
            if (!getBleManager().writeCharacteristic(uuid, value, callBack)) {
                getListener().onFailure(8);
                finishCommand();
            }
        }
    }


    /**
     * Refills the queue from the order's packets on every run, so leftovers from an earlier run
     * are dropped. Only the first packet is written here. An order with no packets makes remove(0)
     * throw.
     */
    private void prepareAndSend() {
        pendingData.clear();
        pendingData.addAll(order.getPackets());
        byte[] data = pendingData.remove(0);
        writeData(data);
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCommandKey()) {
            @Override
            public void onCharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
                // Only logs writes to the write UUID. The outcome is decided in
                // onCharacteristicWritten.
                if (characteristic.getUuid().equals(uuid)) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + (data));
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {

                // Replies arrive on the notify characteristic. Changes on any other UUID are
                // ignored.
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    // Replies that fail validateResponse leave the command running, so an
                    // unrelated notify does not end it.
                    if (validateResponse(order.getCommandKey(), data)) {
                        if (isEventResponse(data)){
                            getListener().onSuccess(true);
                        }else {
                            getListener().onFailure(10);
                        }
                        finishCommand();
                    }
                }
            }

            // A timeout does not finish the command here. It only calls onStart on the listener.
            @Override
            public void onTimeout() {
                getListener().onStart();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        prepareAndSend();
    }

    public boolean isEventResponse(String event) {
        return event.startsWith("110101");
    }

}
