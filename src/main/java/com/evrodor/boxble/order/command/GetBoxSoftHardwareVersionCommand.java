/*
 * Reads the box's software and hardware version numbers. The order from
 * DingOrderSupport.getSoftHardwareVersionOrder is queued in pendingData, and its first packet is
 * written to the fixed write UUID. Each validated notification on the read characteristic then
 * either completes the command with the two parsed versions or sends the next queued packet. When
 * a non-version reply arrives and the queue is empty, the command fails with ERROR_DATAERROR.
 * parseVersion decodes the tail of the reply.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class GetBoxSoftHardwareVersionCommand extends BaseCommand {
    static final String TAG = GetBoxSoftHardwareVersionCommand.class.getSimpleName();

    UUID uuid = DingOrderSupport.DingOrderService_write_UUID;
    ArrayList<byte[]> pendingData = new ArrayList<>();


    /**
     * The listener receives an int array of two values, software version first.
     */
    public GetBoxSoftHardwareVersionCommand(CommandListener<int[]> listener) {
        super(listener, DingOrderSupport.getSoftHardwareVersionOrder());
    }


    // Retries the write once before reporting a failure.
    private void writeData(byte[] value) {
        if (!getBleManager().sendOrder(uuid, value, orderCallBack)) {
            if (!getBleManager().sendOrder(uuid, value, orderCallBack)) {
                getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
                removeOrderCallBack();
            }
        }
    }

    private void prepareAndSend() {
        pendingData.clear();
        pendingData.addAll(order.getValues());
        byte[] data = pendingData.remove(0);
        writeData(data);
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(uuid)) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + (data));
                }
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {

                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    if (validateCMD(order.getOrderType(), data)) {
                        if (isVersionResponse(data)) {
                            getCommandListener().onSuccess(parseVersion(data));
                            removeOrderCallBack();
                        } else {
                            // Each validated non-version reply sends one more packet; with a
                            // one-packet order, the first such reply already ends in
                            // ERROR_DATAERROR.
                            if (!pendingData.isEmpty()) {
                                byte[] reData = pendingData.remove(0);
                                writeData(reData);
                            } else {
                                getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                                removeOrderCallBack();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }

            @Override
            public void onStart() {
                getCommandListener().onStart();
                Log.d(TAG, "onStart: 正在发送命令" + order.getOrderName());
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        prepareAndSend();
    }

    public boolean isVersionResponse(String event) {
        // Empty or null text is rejected first, so only replies starting with 1110 reach
        // parseVersion from onChange.
        return !TextUtils.isEmpty(event) && event.startsWith("1110");
    }


    // The two bytes before the trailing byte hold the soft and hard versions in hex.
    public int[] parseVersion(String data) {

        // For 1110010A0315, characters 6–7 give 0x0A = 10 and characters 8–9 give 0x03 = 3, so the
        // result is {10, 3}; the last byte is skipped. Text shorter than 6 characters makes
        // substring throw, and non-hex characters make parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(data)) {
            int softVersion = Integer.parseInt(data.substring(data.length() - 6, data.length() - 4), 16);
            int hardVersion = Integer.parseInt(data.substring(data.length() - 4, data.length() - 2), 16);
            return new int[]{softVersion, hardVersion};
        }
        return null;
    }
}
