/*
 * Sends the order built by DingOrderSupport.getClearAudioOrder from an execution time, writing its
 * packages one at a time to the write characteristic. execute fills dataPkgs from the order and
 * sends the first package, and onChange in the callback from getOrderCallBack then handles each
 * validated reply on the read characteristic. A reply must start with 110C. Status 01 ends in
 * success (true), 03 ends with ERROR_BOXBUSY, and any other status sends the next package or, with
 * none left, ends with ERROR_UNKNOW. A validated reply without the 110C prefix ends at once with
 * ERROR_DATAERROR.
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

public class ClearAudioOrderCommand extends BaseCommand {

    private static final String TAG = ClearAudioOrderCommand.class.getSimpleName();

    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;

    private ArrayList<byte[]> dataPkgs = new ArrayList<>();

    public ClearAudioOrderCommand(int mOrderExcuteTime, CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.getClearAudioOrder(mOrderExcuteTime));
    }

    /**
     * Both letter cases are accepted because the hex text is compared as a plain string. For
     * example, 110c01 and 110C01 both count.
     */
    private boolean isAvailableData(String response) {
        return response.startsWith("110C") || response.startsWith("110c");
    }

    /**
     * Checks for status byte 01 right after the 110C prefix. So 110C01FF counts as success, but
     * 110C02 does not.
     */
    private boolean isSuccess(String response) {
        return response.startsWith("110C01") || response.startsWith("110c01");
    }

    private boolean isBusy(String response) {
        return response.startsWith("110C03") || response.startsWith("110c03");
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
     * 开始发送命令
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
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) { //接收到指定UUID的消息
                    String receiveData = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + receiveData);
                    if (validateCMD(order.getOrderType(), receiveData)) {  //消息指令验证通过
                        // This check runs after validateCMD, so a reply can pass the command check
                        // and still be rejected here with ERROR_DATAERROR.
                        if (isAvailableData(receiveData)) {

                            if (isSuccess(receiveData)) {     //命令下发成功

                                getCommandListener().onSuccess(true);
                                removeOrderCallBack();
                            } else {
                                if (isBusy(receiveData)) {     //设备忙
                                    getCommandListener().onFail(CommandListener.ERROR_BOXBUSY);
                                    removeOrderCallBack();
                                } else {
                                    // A reply that is neither success nor busy is taken as a cue
                                    // to send the next package. A two-package order therefore
                                    // allows one such reply, and a second one fails with
                                    // ERROR_UNKNOW.
                                    if (!dataPkgs.isEmpty()) {
                                        byte[] sendData = dataPkgs.remove(0);
                                        sendOrderPkg(sendData);
                                    } else {
                                        getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                                        removeOrderCallBack();
                                    }
                                }
                            }
                        } else {
                            getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                            removeOrderCallBack();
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
}
