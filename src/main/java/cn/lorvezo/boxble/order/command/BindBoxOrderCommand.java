/*
 * Sends a bind order built from a token, psd and voice speed, then turns the box's reply into a
 * BoxSettingInfo for the listener. execute queues the order's packets in pendingPackets and writes
 * the first one. Later packets go out only from the callback, one per validated reply that lacks
 * the bind prefix. A reply that carries the prefix settles the command with exactly one listener
 * call, which is success, error 6 or error 10, and then finishCommand. If the queue runs dry
 * without such a reply, the listener gets error 0. writeData retries a rejected write once before
 * giving up with error 8.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.bean.BoxSettingInfo;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class BindBoxOrderCommand extends BaseCommand {

    static final String logTag = BindBoxOrderCommand.class.getSimpleName();

    UUID characteristicUuid = DingOrderSupport.WRITE_UUID;
    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * token, psd and voiceSpeed are used only to build the order. The listener later receives the
     * BoxSettingInfo parsed from the reply.
     */
    public BindBoxOrderCommand(String token, String psd, int voiceSpeed, CommandListener<BoxSettingInfo> callback) {
        super(callback, DingOrderSupport.bindBoxOrder(token, psd, voiceSpeed));
    }

    private void writeData(byte[] datas) {
        // The same write is attempted a second time when the first call returns false. Only two
        // false returns report error 8 and end the command.
        if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
            if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    private void sendNextPacket() {
        // Any packets left from earlier are discarded and the queue is refilled from the order. An
        // order with no packets makes remove(0) throw IndexOutOfBoundsException.
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        writeData(pendingPackets.remove(0));
    }

    /**
     * This is the common prefix of the success and failure checks below. A reply such as
     * 1103000002 matches here but matches neither of them.
     */
    final boolean isBindBoxPrefix(String response) {
        return response.startsWith("11030000");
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
                        // Once the prefix matches, the command ends after one listener call,
                        // whatever packets are still queued. For example, 1103000002 leads to
                        // error 10 and then finishCommand.
                        if (isBindBoxPrefix(data)) {
                            if (isBindBoxSuccess(data)) {
                                getListener().onSuccess(parseBoxSettingInfo(data));
                            } else if (isBindBoxFailure(data)) {
                                getListener().onError(6);
                            } else {
                                getListener().onError(10);
                            }
                            finishCommand();
                        } else if (!pendingPackets.isEmpty()) {
                            writeData(pendingPackets.remove(0));
                        } else {
                            getListener().onError(0);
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

    //绑定盒子成功
    public boolean isBindBoxSuccess(String data) {
        return data.startsWith("1103000001");
    }

    //绑定盒子失败
    public boolean isBindBoxFailure(String data) {
        return data.startsWith("1103000003");
    }

    public BoxSettingInfo parseBoxSettingInfo(String data) {
        BoxSettingInfo info = null;
        // Five fields of two hex characters each are read from fixed offsets 10–12, 12–14, 14–16,
        // 16–18 and 18–20. A 20-character reply yields all five. Any shorter reply returns null,
        // so a success reply of 10 to 19 characters reaches onSuccess as null.
        if (data.length() >= 20) {
            String batteryPercentStr = data.substring(10, 12);
            String audioSwitchWorkStr = data.substring(12, 14);
            String temporaryBandStr = data.substring(14, 16);
            String temporaryStartMinuteStr = data.substring(16, 18);
            String temporaryEndMinuteStr = data.substring(18, 20);

            int batteryPercent = BLETools.hexToInt(batteryPercentStr);
            int audioSwitchWorkFlag = BLETools.hexToInt(audioSwitchWorkStr);
            int temporaryBandFlag = BLETools.hexToInt(temporaryBandStr);
            int temporaryStartMinute = BLETools.hexToInt(temporaryStartMinuteStr);
            int temporaryEndMinute = BLETools.hexToInt(temporaryEndMinuteStr);
            info = new BoxSettingInfo(batteryPercent, audioSwitchWorkFlag, temporaryBandFlag, temporaryStartMinute, temporaryEndMinute);
        }
        return info;
    }

}
