/*
 * Sends a play-audio order to the box and reports the box's answer. After execute, the first
 * packet of the order is written to uuid, and the OrderCallBack waits for a notification on the
 * notify characteristic that passes validateResponse. Every validated reply ends the command. An
 * audio reply maps to success, code 6 or code 10 by its prefix, and any other validated reply
 * fails with code 5.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class PlayAudioByTimeOrderCommand extends BaseCommand {
    static final String TAG = PlayAudioByTimeOrderCommand.class.getSimpleName();

    UUID uuid;
    private ArrayList<byte[]> pendingData = new ArrayList<>();

    protected PlayAudioByTimeOrderCommand() {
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
     * The three prefix tests nest: 1111 marks an audio reply, and its third byte, 01 or 03,
     * selects success or failure.
     */
    private boolean isAudioResponse(String data) {
        return data.startsWith("1111");
    }

    final boolean isPlayAudioSuccess(String data) {
        return data.startsWith("111101");
    }

    final boolean isPlayAudioFailure(String data) {
        return data.startsWith("111103");
    }

    private void prepareAndSend() {
        pendingData.clear();
        // Requires at least one packet in the order; remove(0) throws on an empty list.
        pendingData.addAll(order.getPackets());
        byte[] data = pendingData.remove(0);
        writeData(data);
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCommandKey()) {
            @Override
            public void onCharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
                // Write confirmations are only logged with the written bytes; they never decide
                // the outcome.
                if (characteristic.getUuid().equals(uuid)) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入："  + (data));
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    if (validateResponse(order.getCommandKey(), data)) {
                        // For example, 111101… gives onSuccess(true), 111103… gives code 6,
                        // 111102… gives code 10, and 1102… gives code 5.
                        if (isAudioResponse(data)) {
                            if (isPlayAudioSuccess(data)) {
                                getListener().onSuccess(true);
                            } else if (isPlayAudioFailure(data)) {

                                getListener().onFailure(6);
                            }else {
                                getListener().onFailure(10);
                            }
                            finishCommand();
                        } else {
                            getListener().onFailure(5);
                            finishCommand();
                        }
                    }
                }
            }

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
