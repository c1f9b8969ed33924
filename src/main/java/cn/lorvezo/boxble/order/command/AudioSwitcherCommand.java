/*
 * Sends the audio switch order from DingOrderSupport.audioSwitchOrder to the box over BLE and
 * reports the outcome to a CommandListener. execute loads the order's packets into pendingPackets
 * and writes the first one. Each validated reply on the notify characteristic then does one of
 * three things: it ends the command with success, it triggers the next queued packet, or, once the
 * queue is empty, it ends the command with error 10. Every path that ends the command notifies the
 * listener before calling finishCommand.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class AudioSwitcherCommand extends BaseCommand {
    static final String logTag = SendMedPlanOrderCommand.class.getSimpleName();
    UUID characteristicUuid = DingOrderSupport.WRITE_UUID;
    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public AudioSwitcherCommand(boolean isOn, CommandListener callback) {
        super(callback, DingOrderSupport.audioSwitchOrder(isOn));
    }

    private void writeData(byte[] datas) {
        // A false return from writeCharacteristic is retried once. Only a second false reports
        // error 8 and ends the command.
        if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
            if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    private void sendNextPacket() {
        // The queue is rebuilt from the order on each call, so leftovers are dropped.
        // order.getPackets() must hold at least one packet, or remove(0) throws
        // IndexOutOfBoundsException.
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
                    Log.d(logTag, "onWrite: 成功写入");
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                // Only values from the manager's notify UUID are treated as replies, and only when
                // validateResponse accepts them for this order's key.
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(logTag, "onChange: " + data);
                    if (validateResponse(order.getOrderKey(), data)) {
                        // An ack ends the command even if packets remain. For example, in a
                        // two-packet order whose first reply starts with 111401, the second packet
                        // is never written.
                        if (isAudioSwitchAck(data)) {
                            getListener().onSuccess(true);
                            finishCommand();
                        } else if (!pendingPackets.isEmpty()) {
                            writeData(pendingPackets.remove(0));
                        } else {
                            getListener().onError(10);
                            finishCommand();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                getListener().onComplete();
                Log.d(logTag, "onStart: 正在发送命令" + order.getOrderContent());
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        sendNextPacket();
    }

    public boolean isAudioSwitchAck(String data) {
        // TextUtils.isEmpty returns true for null or empty text, so such a value yields false
        // instead of reaching startsWith.
        return !TextUtils.isEmpty(data) && data.startsWith("111401");
    }
}
