/*
 * Sends the find-box order from DingOrderSupport.getFindBoxOrder and reports whether the box
 * accepted it. execute writes the order's first packet to the fixed write UUID, and the
 * OrderCallBack reads notifications on the manager's read characteristic. Only a validated reply
 * starting with 110e ends the command, giving success, ERROR_BOXBUSY or ERROR_UNKNOW by its third
 * byte. Other validated replies are ignored, and the callback stays registered.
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

public class FindBoxOrderCommand extends BaseCommand {
    static final String TAG = FindBoxOrderCommand.class.getSimpleName();

    UUID uuid = DingOrderSupport.DingOrderService_write_UUID;

    private  ArrayList<byte[]> pendingData = new ArrayList<>();

    public FindBoxOrderCommand(CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.getFindBoxOrder());
    }

    // Retries the write once before reporting a failure.
    private void writeData(byte[] value) {
        if (!getBleManager().sendOrder(uuid, value, orderCallBack)) {
            if (!getBleManager().sendOrder(uuid, value, orderCallBack)) {
                // A send failure is ERROR_SENDFAIL, distinct from the ERROR_UNKNOW used when the
                // callback itself fails.
                getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
                removeOrderCallBack();
            }
        }
    }

    /**
     * Both hex cases are accepted, so the match holds whichever case bytes2HexString emits.
     */
    private boolean isFindBoxResponse(String data) {
        return data.startsWith("110e") || data.startsWith("110E");
    }

    final boolean isFindBoxSuccess(String data) {
        // Success needs 110e01 and failure 110e03, checked in either hex case; a find-box reply
        // with any other third byte falls through to ERROR_UNKNOW.
        return data.startsWith("110e01") | data.startsWith("110E01");
    }

    final boolean isFindBoxFailure(String data) {
        return data.startsWith("110e03") | data.startsWith("110E03");
    }

    private void prepareAndSend() {
        pendingData.clear();
        pendingData.addAll(order.getValues());
        // Requires at least one packet in the order; remove(0) throws on an empty list.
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
                    Log.d(TAG, "onWrite: 成功写入："  + (data));
                }
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    if (validateCMD(order.getOrderType(), data)) {
                        // A validated reply without the 110e prefix is dropped here without
                        // calling removeOrderCallBack, so the command keeps waiting.
                        if (isFindBoxResponse(data)) {
                            if (isFindBoxSuccess(data)) {
                                getCommandListener().onSuccess(true);
                            } else if (isFindBoxFailure(data)) {

                                getCommandListener().onFail(CommandListener.ERROR_BOXBUSY);
                            }else {
                                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                            }
                            removeOrderCallBack();
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                getCommandListener().onStart();
            }

            @Override
            public void onFail() {
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        // Base setup runs before the first write, which uses getBleManager().
        super.execute(bleManager);
        prepareAndSend();
    }
}
