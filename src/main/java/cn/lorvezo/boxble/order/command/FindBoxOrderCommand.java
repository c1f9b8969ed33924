package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Sends one find-box packet and maps the validated reply. "110e01" succeeds, "110e03" fails with
 * code 6, and any other "110e" reply fails with code 10.
 */
public class FindBoxOrderCommand extends BaseCommand {
    static final String TAG = FindBoxOrderCommand.class.getSimpleName();

    UUID uuid = DingOrderSupport.writeUuid;

    private  ArrayList<byte[]> pendingData = new ArrayList<>();

    public FindBoxOrderCommand(CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.findBoxOrder());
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
     * Both hex cases are accepted, so the match holds whichever case bytesToHex emits.
     */
    private boolean isFindBoxResponse(String data) {
        return data.startsWith("110e") || data.startsWith("110E");
    }

    final boolean isFindBoxSuccess(String data) {
        return data.startsWith("110e01") | data.startsWith("110E01");
    }

    final boolean isFindBoxFailure(String data) {
        return data.startsWith("110e03") | data.startsWith("110E03");
    }

    /**
     * Refills the queue from the order's packets each run and writes only the first. An order with
     * no packets makes remove(0) throw.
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
                if (characteristic.getUuid().equals(uuid)) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入："  + (data));
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                // Only the notify characteristic carries replies. Other UUIDs are ignored.
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    if (validateResponse(order.getCommandKey(), data)) {
                        // A validated reply without the "110e" prefix is ignored, and the command
                        // keeps waiting instead of finishing.
                        if (isFindBoxResponse(data)) {
                            if (isFindBoxSuccess(data)) {
                                getListener().onSuccess(true);
                            } else if (isFindBoxFailure(data)) {

                                getListener().onFailure(6);
                            }else {
                                getListener().onFailure(10);
                            }
                            finishCommand();
                        }
                    }
                }
            }

            // Timeout does not end the command. It only reports onStart.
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
}
