/*
 * Sends the order from DingOrderSupport.clearMedRecordOrder and reports a String result to the
 * listener. execute loads pendingPackets and writes the first packet. The first notify reply that
 * validateResponse accepts settles the command. A 110801 prefix gives onSuccess with an empty
 * string, and any other reply gives error 10. The callback never reads pendingPackets, so only the
 * order's first packet is written.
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

public class ClearMedRecordOrderCommand extends BaseCommand {

    static final String logTag = ClearMedRecordOrderCommand.class.getSimpleName();

    UUID characteristicUuid = DingOrderSupport.WRITE_UUID;
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public ClearMedRecordOrderCommand(CommandListener<String> callback) {
        super(callback, DingOrderSupport.clearMedRecordOrder());
    }

    private void writeData(byte[] data) {
        // A false return is retried once with the same bytes. A second false reports error 8 and
        // ends the command.
        if (!getBleManager().writeCharacteristic(characteristicUuid, data, callBack)) {
            if (!getBleManager().writeCharacteristic(characteristicUuid, data, callBack)) {
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    private boolean isClearRecordSuccess(String data) {
        // The prefix holds only digits, so the letter case of the hex text does not affect this
        // check.
        return data.startsWith("110801");
    }

    private void sendNextPacket() {
        // The queue is refilled from the order, and its first packet is removed and written. The
        // order must yield at least one packet, or remove(0) throws.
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
                        // Every validated reply ends the command. For example, a reply starting
                        // 110803 gives error 10 and then finishCommand.
                        if (isClearRecordSuccess(data)) {
                            getListener().onSuccess("");
                        } else {
                            getListener().onError(10);
                        }
                        finishCommand();
                    }
                }
            }

            // BLEManager calls this as the write starts. A timeout is reported by BaseCommand's
            // timer as error 9.
            @Override
            public void onTimeout() {
                Log.d(logTag, "onStart: 正在发送命令" + order.getOrderContent());
            }
        };
    }


    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        sendNextPacket();
    }
}
