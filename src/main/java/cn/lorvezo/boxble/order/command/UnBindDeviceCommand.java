/*
 * Sends an unbind order for a device id as a series of packets, writing one packet per device
 * reply, and reports whether the device confirmed the unbind. execute arms the base timeout and
 * writes the first packet; each accepted non-unbind reply on the notify characteristic triggers
 * the next write from pendingPackets. A 1104 reply ends the command with success or status 10, and
 * running out of packets first reports status 5.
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

/**
 * 解绑设备指令，按顺序写入各包数据，收到解绑回包后结束。
 *
 */
public class UnBindDeviceCommand extends BaseCommand {
    static final String TAG = UnBindDeviceCommand.class.getSimpleName();
    UUID charUuid = DingOrderSupport.WRITE_UUID;
    /**
     * Packets not yet written; refilled from the order by sendNext and drained one at a time by
     * the callback.
     */
    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public UnBindDeviceCommand(String deviceId , CommandListener<Boolean> commandListener) {
        super(commandListener , DingOrderSupport.unBindDeviceOrder(deviceId));
    }

    private boolean isUnbindPacket(String m){
        return m.startsWith("1104");
    }

    /**
     * Among 1104 replies, only 01 in the third byte counts as success.
     */
    final boolean isUnbindSuccess(String m) {
        return m.startsWith("110401");
    }

    private void writePacket(byte[] data) {
        // Retries once; if both writes return false, reports status 8 and ends the command.
        if (!getBleManager().writeCharacteristic(charUuid, data, callBack) && !getBleManager().writeCharacteristic(charUuid, data, callBack)) {
            getListener().onError(8);
            finishCommand();
        }
    }

    private void sendNext() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        writePacket(pendingPackets.remove(0));
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCmd()) {
            @Override
            public void onCharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(charUuid)) {
                    String hex = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + hex);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String recvValue = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onChange: " + recvValue);
                    boolean vaildRsp = validateResponse(order.getCmd(),recvValue);
                    // Replies whose second byte differs from the order's cmd are ignored without
                    // advancing.
                    if(vaildRsp){
                        if(isUnbindPacket(recvValue)){
                            if(isUnbindSuccess(recvValue)){
                                getListener().onSuccess(true);
                            }
                            else {
                                getListener().onError(10);
                            }
                            finishCommand();
                        }
                        else{
                            // Any other accepted reply acknowledges the previous packet, so the
                            // next one is sent; e.g. with three packets, the second and third go
                            // out after the first and second replies.
                            if(!pendingPackets.isEmpty()){
                                writePacket(pendingPackets.remove(0));
                            }
                            else{
                                getListener().onError(5);
                                finishCommand();
                            }
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                // The callback timeout reports completion; the base timer separately reports
                // status 9.
                getListener().onComplete();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        // Must run first so getBleManager is set before the first write.
        super.execute(bleManager);
        sendNext();
    }
}
