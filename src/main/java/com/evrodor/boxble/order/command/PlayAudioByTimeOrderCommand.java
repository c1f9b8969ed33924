/*
 * Asks the box to play an audio clip, chosen by index, a given number of times. The order comes
 * from DingOrderSupport.getPlayAudioByTimeOrder and is written as byte packages to the write
 * characteristic. The first validated reply on the read characteristic decides the result. It must
 * start with "1111" to count as data, and the next two hex characters then choose success, busy or
 * unknown. Every other prefix is a data error. Each outcome ends with removeOrderCallBack().
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 按时播放语音
 */

public class PlayAudioByTimeOrderCommand extends BaseCommand {
    private static final String TAG = PlayAudioByTimeOrderCommand.class.getSimpleName();
    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    /**
     * Holds the split order; startSendOrder refills it and sends its first element.
     */
    private ArrayList<byte[]> dataPkgs = new ArrayList<>();

    public PlayAudioByTimeOrderCommand(int audioIndex, int playTimes, CommandListener<Boolean> commandListener) {
        super(commandListener, DingOrderSupport.getPlayAudioByTimeOrder(audioIndex, playTimes));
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
        // Tries the write twice before giving up with ERROR_SENDFAIL, so one refused write does
        // not fail the command.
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
                // Only notifications from the manager's read characteristic that pass validateCMD
                // are judged; others are ignored and the callback stays registered.
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String dataHex = BLETools.bytes2HexString(characteristic.getValue());

                    Log.d(TAG, "onChange: " + dataHex);

                    if (validateCMD(order.getOrderType(), dataHex)) {
                        if (isAvailableData(dataHex)) {
                            // For example, "111101…" reports success with true, "111103…" reports
                            // ERROR_BOXBUSY, and "111102…" falls through to ERROR_UNKNOW.
                            if (isSuccess(dataHex)) {
                                getCommandListener().onSuccess(true);
                            } else if (isBusy(dataHex)) {
                                getCommandListener()
                                        .onFail(CommandListener.ERROR_BOXBUSY);
                            } else {
                                getCommandListener()
                                        .onFail(CommandListener.ERROR_UNKNOW);
                            }
                            // One removal covers all three "1111" outcomes, so whichever branch
                            // ran, no later notification reaches this callback.
                            removeOrderCallBack();
                        } else {
                            // A validated reply without the "1111" prefix ends the command with
                            // ERROR_DATAERROR.
                            getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                            removeOrderCallBack();
                        }
                    }
                }
            }

            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                // Only logs, and only for writes to the order characteristic; the result is
                // decided in onChange.
                if (characteristic.getUuid().equals(tagUUID)) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: " + "成功写入：" + data);
                }
            }

            @Override
            public void onFail() {
                // A callback-level failure is reported as ERROR_UNKNOW and detaches the callbacks.
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }

            @Override
            public void onStart() {
                getCommandListener().onStart();
            }
        };
    }

    private boolean isAvailableData(String data) {
        return data.startsWith("1111");
    }

    /**
     * 是否成功
     */
    private boolean isSuccess(String data) {
        return data.startsWith("111101");
    }

    /**
     * 盒子是否正忙
     */
    private boolean isBusy(String data) {
        return data.startsWith("111103");
    }
}
