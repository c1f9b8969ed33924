/*
 * Sends a clear-audio order for one audioId and reports the device's answer to a Boolean listener.
 * execute queues the order's packets and writes the first one. Each validated notify reply is then
 * settled in this order: a 110C01 prefix succeeds, 110C03 gives error 6, and any other 110C reply
 * sends the next queued packet or, with none left, gives error 10. A validated reply without the
 * 110C prefix ends the command at once with error 5.
 */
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

public class ClearAudioOrderCommand extends BaseCommand {

    static final String logTag = ClearAudioOrderCommand.class.getSimpleName();

    UUID characteristicUuid = DingOrderSupport.WRITE_UUID;
    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public ClearAudioOrderCommand(int audioId, CommandListener<Boolean> callback) {
        super(callback, DingOrderSupport.clearAudioOrder(audioId));
    }

    private void writeData(byte[] datas) {
        // One retry follows a false return. Error 8 and finishCommand happen only when both
        // attempts fail.
        if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
            if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    private boolean isClearAudioResponse(String response) {
        // Upper- and lower-case hex are both accepted, so the prefix test holds whichever letter
        // case bytesToHex emits. The same applies to the success and failure checks.
        return response.startsWith("110C") || response.startsWith("110c");
    }

    final boolean isClearAudioSuccess(String response) {
        return response.startsWith("110C01") || response.startsWith("110c01");
    }

    private void sendNextPacket() {
        // The queue is rebuilt from the order, and the first packet is removed and written. At
        // least one packet is required, or remove(0) throws.
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        writeData(pendingPackets.remove(0));
    }

    final boolean isClearAudioFailure(String response) {
        return response.startsWith("110C03") || response.startsWith("110c03");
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
                        // Within a 110C reply, the characters after the prefix decide the result.
                        // For example, 110C02 is neither success nor failure, so it falls through
                        // to the queue check.
                        if (isClearAudioResponse(data)) {
                            if (isClearAudioSuccess(data)) {
                                getListener().onSuccess(true);
                                finishCommand();
                            } else if (isClearAudioFailure(data)) {
                                getListener().onError(6);
                                finishCommand();
                            } else if (!pendingPackets.isEmpty()) {
                                writeData(pendingPackets.remove(0));
                            } else {
                                getListener().onError(10);
                                finishCommand();
                            }
                        } else {
                            // A validated reply from another order family ends the command
                            // immediately with error 5, even if packets remain.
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
}
