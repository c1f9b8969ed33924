/*
 * Sends a box setting built from the type, hour, minute and on/off flag, and maps the box's single
 * reply to a Boolean result. execute queues the order's packets and sends the head. Once
 * validateCMD accepts a reply notification on the read characteristic, that reply ends the command
 * whatever its content. Reply prefixes are matched in either hex letter case, so the checks hold
 * whichever case BLETools produces.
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

public class SettingOrderCommand extends BaseCommand {
    private static final String TAG = SettingOrderCommand.class.getSimpleName();
    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    private ArrayList<byte[]> dataPkgs=new ArrayList<>();

    public SettingOrderCommand(int type, int Hour, int minute, int onOff,CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.getBoxSettingOrder(type,Hour, minute,onOff));
    }

    /**
     * Any reply starting with 110A is a status reply, and its third byte then picks the outcome.
     */
    private boolean isAvailableData(String response) {
        return response.startsWith("110A")||response.startsWith("110a");
    }

    /**
     * Status byte 03 maps to ERROR_BOXBUSY.
     */
    private boolean isBusy(String response) {
        return response.startsWith("110A03")||response.startsWith("110a03");
    }

    /**
     * Status byte 01 maps to success.
     */
    private boolean isSuccess(String response) {
        return response.startsWith("110A01")||response.startsWith("110a01");
    }


    /**
     * Retries sendOrder once when it returns false, then fails with ERROR_SENDFAIL and drops the
     * callback.
     */
    private void sendOrderPkg(byte[] data) {
        if (getBleManager().sendOrder(tagUUID, data, orderCallBack)) {
            return;
        }
        if (getBleManager().sendOrder(tagUUID, data, orderCallBack)) {
            return;
        }
        getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
        removeOrderCallBack();
    }

    /**
     * Requires at least one packet; only the head is sent here.
     */
    private void startSendOrder(){
        dataPkgs.clear();
        dataPkgs.addAll(order.getValues());
        sendOrderPkg(dataPkgs.remove(0));
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        startSendOrder();
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onStart() {
                getCommandListener().onStart();
            }

            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(tagUUID)) {
                    String response = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入："+response);
                }
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String response = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: "+response);
                    if (validateCMD(order.getOrderType(), response)) {
                        // The checks run in order: 110A01 means success, 110A03 busy and any other
                        // 110A status ERROR_UNKNOW, while a validated reply without the 110A
                        // prefix is ERROR_DATAERROR. Every branch removes the callback, so a
                        // single reply ends the command.
                        if (isAvailableData(response)){
                            if (isSuccess(response)) {
                                getCommandListener().onSuccess(true);
                            }else if (isBusy(response)){
                                getCommandListener().onFail(CommandListener.ERROR_BOXBUSY);
                            }else{
                                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                            }
                            removeOrderCallBack();
                        }else{
                            getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                            removeOrderCallBack();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }
        };
    }


}
