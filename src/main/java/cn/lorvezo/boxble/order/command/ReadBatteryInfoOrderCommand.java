/*
 * Reads a battery level by sending the same battery request until three validated replies have
 * arrived, then reports their average. execute writes the order's first packet. Each matching
 * notification increments receivedCount, parses a BoxBatteryInfo from "1109"-prefixed replies and,
 * while fewer than three have arrived, sends the request again. On the third reply the listener
 * gets the averaged info, or error 5 if that reply did not parse; a reply without that prefix ends
 * the command with error 5 at once. The count and collected list are fields that execute does not
 * reset, so running the same instance again continues from the old values.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.bean.BoxBatteryInfo;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 读取电量命令
 */
@SuppressWarnings("JavaDoc")
public class ReadBatteryInfoOrderCommand extends BaseCommand {

    static final String logTag = ReadBatteryInfoOrderCommand.class.getSimpleName();

    /**
     * Target of every write and the filter for write confirmations.
     */
    UUID characteristicUuid = DingOrderSupport.WRITE_CHARACTERISTIC_UUID;
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();
    /**
     * Holds only replies that parsed, so it can be shorter than receivedCount.
     */
    List<BoxBatteryInfo> batteryInfos = new ArrayList<>();
    /**
     * Counts every validated reply, whether or not it is a battery reply or parses.
     */
    int receivedCount = 0;

    public ReadBatteryInfoOrderCommand(int orderId, CommandListener<BoxBatteryInfo> listener) {
        super(listener, DingOrderSupport.createBatteryOrder(orderId));
        receivedCount = 0; // 电量需读取3次后取平均
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getResponseKey()) {

            @Override
            public void onCharacteristicResult(int optType, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    byte[] successData = characteristic.getValue();
                    String value = BLETools.bytesToHex(successData);
                    Log.d(logTag, "onWrite: \u6210\u529f\u5199\u5165\uff1a" + value);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                // Only notifications on the manager's notify characteristic carry device replies.
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    byte[] bytes = characteristic.getValue();
                    String value = BLETools.bytesToHex(bytes);
                    Log.d(logTag, "onChange: " + value);
                    if (validateResponse(order.getResponseKey(), value)) {
                        // The increment comes before the prefix check, so a battery reply that
                        // parses to null still counts toward the three.
                        receivedCount++;
                        if (isBatteryReply(value)) {
                            BoxBatteryInfo batteryInfo = BoxBatteryInfo.parse(value);
                            if (batteryInfo != null) {
                                batteryInfos.add(batteryInfo);
                            }
                            // For example, replies with levels 80, 82 and 81: the first two each
                            // trigger a resend, and the third reports an average of 243 / 3 = 81.
                            if (receivedCount >= 3) {
                                // Only the third reply's parse result decides success. Earlier
                                // null parses are left out of the average, but a null third reply
                                // reports error 5 even when earlier replies parsed.
                                BoxBatteryInfo averageBatteryInfo = batteryInfo != null ? getAverageBatteryInfo() : null;
                                if (batteryInfo != null) {
                                    getListener().onSuccess(averageBatteryInfo);

                                } else {
                                    //流程异常
                                    getListener().onError(5);
                                }
                                finishCommand();
                            } else {
                                Log.d(logTag, "------" + batteryInfo);
                                // Each resend rebuilds the pending list from the order, so every
                                // round writes the same first packet again.
                                sendNextPacket();
                            }
                        } else {
                            getListener().onError(5);
                            finishCommand();
                        }

                    }
                }
            }

            @Override
            public void onTimeout() {
                // A timeout reports onComplete without finishing the command here.
                getListener().onComplete();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        // Must run before sendNextPacket, which reads getBleManager().
        super.execute(bleManager);
        //send battery
        sendNextPacket();
    }

    private boolean isBatteryReply(String wKey){
        if(wKey.startsWith("1109")){
            return true;
        }
        return false;
    }

    private void sendPacket(byte[] pkgData) {
        // The first failure is retried once; a second failure reports error 8 and finishes the
        // command.
        boolean isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callBack);
        //若第一次失败，则再多尝试一次
        if (!isSuccess) {
            isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callBack);
            if (!isSuccess){
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    final void sendNextPacket() {
        // remove(0) throws IndexOutOfBoundsException if the order has no packets.
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        byte[] pkgData = pendingPackets.remove(0);
        sendPacket(pkgData);
    }

    /**
     * 获取三次的平均电量数据
     */
    final BoxBatteryInfo getAverageBatteryInfo() {
        // Integer division truncates, for example 80 + 81 + 81 = 242 gives 80. The level is
        // written into the last collected object, which is then returned, so that element of
        // batteryInfos is changed in place.
        BoxBatteryInfo batteryInfo = null;
        int totalLevel = 0;
        for(BoxBatteryInfo info : batteryInfos) {
            batteryInfo = info;
            totalLevel += info.getBatteryLevel();
        }
        batteryInfo.setBatteryLevel(totalLevel / batteryInfos.size());
        return batteryInfo;
    }

}
