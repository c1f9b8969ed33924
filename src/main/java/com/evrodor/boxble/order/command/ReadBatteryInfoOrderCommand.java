/*
 * Reads the box's battery information for a given instruction set. The whole order is sent again
 * until three validated replies have been counted, and each reply is decoded into a
 * BoxBatteryInfo. When the third validated reply arrives with decodable data, the listener
 * receives one BoxBatteryInfo whose battery level is the average of the collected in-battery
 * levels. A reply without the expected prefix, or an undecodable third reply, ends the command
 * with ERROR_DATAERROR.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 读取电池信息
 */

public class ReadBatteryInfoOrderCommand extends BaseCommand {
    private static final String TAG = ReadBatteryInfoOrderCommand.class.getSimpleName();
    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    private ArrayList<byte[]> dataPkgs = new ArrayList<>();
    /**
     * Decoded replies collected across repeats; null decodes are not added, so it can hold fewer
     * entries than count.
     */
    private List<BoxBatteryInfo> boxBatteryInfoList = new ArrayList<>();
    /**
     * Number of validated replies seen, whether or not they decoded; it is set only in the
     * constructor, so it keeps growing across the repeated sends.
     */
    private int count = 0;

    public ReadBatteryInfoOrderCommand(int instructionSet, CommandListener<BoxBatteryInfo> commandListener) {
        super(commandListener, DingOrderSupport.getBatteryInfoOrder(instructionSet));
        count = 0;
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        startSendOrder();
    }

    private void startSendOrder() {
        dataPkgs.clear();
        dataPkgs.addAll(order.getValues());
        sendOrderPkg(dataPkgs.remove(0));
    }

    private void sendOrderPkg(byte[] data) {
        // A refused write is retried once before the command fails with ERROR_SENDFAIL.
        if (!getBleManager().sendOrder(
            tagUUID, data, orderCallBack)) {
            if (!getBleManager().sendOrder(
                tagUUID, data, orderCallBack)) {
                getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
                removeOrderCallBack();
            }
        }
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String dataHex = BLETools.bytes2HexString(characteristic.getValue());

                    Log.d(TAG, "onChange: " + dataHex);

                    if (validateCMD(order.getOrderType(), dataHex)) {
                        // Counts before the prefix check, but a reply without "110901" ends the
                        // command anyway, so only good replies reach three.
                        count++;
                        if (isAvailableData(dataHex)) {
                            BoxBatteryInfo info = BoxBatteryInfo.deCode(dataHex);
                            if (info != null) {
                                boxBatteryInfoList.add(info);
                            }

                            // 读满三次后取平均电量
                            if (count >= 3) {
                                // Only the third reply's decode result decides success; if it
                                // decoded to null, earlier good readings are discarded and
                                // ERROR_DATAERROR is reported.
                                BoxBatteryInfo b = info != null ? getBatteryInfo() : null;
                                if (info != null) {
                                    getCommandListener().onSuccess(b);
                                } else {
                                    getCommandListener()
                                        .onFail(CommandListener.ERROR_DATAERROR);
                                }
                                removeOrderCallBack();
                            } else {
                                if (info != null) {
                                    Log.d(TAG, "------" + info.toString());
                                }
                                // Fewer than three replies so far, so the full order is sent
                                // again; startSendOrder clears and refills dataPkgs first.
                                startSendOrder();
                            }

                        } else {
                            getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                            removeOrderCallBack();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                // A callback-level failure reports ERROR_UNKNOW at any point in the three-reply
                // cycle.
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }

            @Override
            public void onStart() {
                getCommandListener().onStart();
            }

            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(tagUUID)) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: " + "成功写入：" + data);
                }
            }
        };
    }

    private boolean isAvailableData(String data) {
        return data.startsWith("110901");
    }

    /**
     * Averages getInBatteryLevel over every collected entry using integer division and stores the
     * result with setBatteryLevel on the last entry. For example, 80, 81 and 81 sum to 242, giving
     * 80. Callers reach it only when the list holds at least one entry.
     */
    private BoxBatteryInfo getBatteryInfo() {
        int sum = 0;
        BoxBatteryInfo b = null;
        for (BoxBatteryInfo boxBatteryInfo : boxBatteryInfoList) {
            b = boxBatteryInfo;
            sum += boxBatteryInfo.getInBatteryLevel();
        }
        b.setBatteryLevel(sum / boxBatteryInfoList.size());
        return b;
    }
}
