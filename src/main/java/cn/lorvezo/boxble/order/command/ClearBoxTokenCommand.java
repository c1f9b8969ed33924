/*
 * Sends an order to the box and treats a 110D01 reply as success and a 110D03 reply as failure.
 * execute queues the order's packets and writes the first one. Each other validated notify reply
 * writes the next queued packet until none remain, which gives error 5. The listener, the order
 * and characteristicUuid are never set in this class. execute and the callback read all three.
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

/**
 * 清除设备对应token码
 */
public class ClearBoxTokenCommand extends BaseCommand {

    static final String logTag = SendMedPlanOrderCommand.class.getSimpleName();

    UUID characteristicUuid;

    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * Sets neither a listener nor an order, and characteristicUuid below starts as null. execute
     * and the callback read all three.
     */
    protected ClearBoxTokenCommand() {
        super(null, null);
    }

    private void writeData(byte[] datas) {
        // A false result from writeCharacteristic is tried again once. Only two consecutive
        // failures report error 8 and finish the command.
        if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
            if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    private void sendNextPacket() {
        // Leftover packets are discarded and the order's packets reloaded. An order with no
        // packets makes remove(0) throw.
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        writeData(pendingPackets.remove(0));
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getOrderKey()) {
            @Override
            public void onCharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(logTag, "onWrite: 成功写入:" + data);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(logTag, "onChange: " + data);
                    if (validateResponse(order.getOrderKey(), data)) {
                        // Success and failure are checked before the queue, so either one ends the
                        // command even with packets still pending.
                        if (isClearTokenSuccess(data)) {
                            // The success value is an empty string, not data taken from the reply.
                            getListener().onSuccess("");
                            finishCommand();
                        } else if (isClearTokenFailure(data)) {
                            getListener().onError(6);
                            finishCommand();
                        } else if (!pendingPackets.isEmpty()) {
                            writeData(pendingPackets.remove(0));
                        } else {
                            // A validated reply that is neither success nor failure, arriving with
                            // nothing left to send, ends the command with error 5.
                            getListener().onError(5);
                            finishCommand();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                getListener().onComplete();
            }
        };
    }


    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        sendNextPacket();
    }

    //清除设备对应的token码成功
    public boolean isClearTokenSuccess(String data) {
        // Both cases of the hex letter are accepted, so the test does not depend on the case
        // bytesToHex produces.
        return data.startsWith("110D01") || data.startsWith("110d01");
    }

    //清除设备对应的token码失败
    public boolean isClearTokenFailure(String data) {
        return data.startsWith("110D03") || data.startsWith("110d03");
    }

}
