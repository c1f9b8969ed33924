/*
 * Sends the order from DingOrderSupport.getClearBoxTokenOrder to the box package by package and
 * reports one outcome to the listener. execute fills dataPkgs from the order and writes the first
 * package, and each later step happens in onChange of the callback from getOrderCallBack. A
 * validated reply on the read characteristic starting with 110D01 ends in success with an empty
 * string, and 110D03 ends with ERROR_BOXBUSY. Any other validated reply sends the next queued
 * package, or ends with ERROR_DATAERROR once the queue is empty.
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

public class ClearBoxTokenCommand extends BaseCommand {

    private static final String TAG = ClearBoxTokenCommand.class.getSimpleName();

    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    private ArrayList<byte[]> dataPkgs = new ArrayList<>();

    public ClearBoxTokenCommand(CommandListener listener) {
        super(listener, DingOrderSupport.getClearBoxTokenOrder());
    }

    private void sendOrderPkg(byte[] data) {
        // The write is retried once when it returns false. Only a second refusal reports
        // ERROR_SENDFAIL and removes the callback.
        if (getBleManager().sendOrder(tagUUID, data, orderCallBack)) {
        } else {
            if (!getBleManager().sendOrder(tagUUID, data, orderCallBack)) {
                getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
                removeOrderCallBack();
            }
        }
    }

    /**
     * 发送第一个命令
     */
    private void startSendOrder() {
        dataPkgs.clear();
        dataPkgs.addAll(order.getValues());
        // The order must hold at least one package, because remove(0) on an empty list throws
        // IndexOutOfBoundsException.
        byte[] sendData = dataPkgs.remove(0);
        sendOrderPkg(sendData);
    }


    @Override
    public void execute(BLEManager manager) {
        super.execute(manager);
        //开始发送命令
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
            public void onFail() {
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                // Notifications from other characteristics are ignored, as are replies that fail
                // validateCMD. In both cases the callback stays registered.
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) { //接收到指定UUID的消息
                    String receiveData = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + receiveData);
                    if (validateCMD(order.getOrderType(), receiveData)) {  //消息指令验证通过
                        if (isSuccess(receiveData)) {     //命令下发成功
                            getCommandListener().onSuccess("");
                            removeOrderCallBack();
                        } else {
                            if (isBusy(receiveData)) {
                                getCommandListener().onFail(CommandListener.ERROR_BOXBUSY);
                                removeOrderCallBack();
                            } else {
                                // In a three-package order, two replies that are neither success
                                // nor busy send packages two and three. A third such reply finds
                                // the queue empty and ends with ERROR_DATAERROR.
                                if (!dataPkgs.isEmpty()) {
                                    byte[] sendData = dataPkgs.remove(0);
                                    sendOrderPkg(sendData);
                                } else {
                                    getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                                    removeOrderCallBack();
                                }
                            }
                        }

                    }
                }
            }

            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(tagUUID)) //接收到指定UUID的消息
                {
                    String receiveData = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + receiveData);
                }
            }
        };
    }

    /**
     * Accepts upper- and lower-case hex, since the prefix is compared as text.
     */
    public boolean isBusy(String response) {
        return response.startsWith("110D03") || response.startsWith("110d03");
    }

    /**
     * Checks for status 01 after 110D. There is no separate 110D prefix check, so a validated
     * reply with any other prefix takes the next-package branch.
     */
    public boolean isSuccess(String response) {
        return response.startsWith("110D01") || response.startsWith("110d01");
    }

}
