/*
 * Sends the order from DingOrderSupport.ClearBoxRecordOrder to the box over BLE and reports a
 * single outcome. execute fills dataPkgs from the order and writes the first package, and the
 * reply callback sends nothing further. The first validated reply on the read characteristic ends
 * the command. It yields success with an empty string when the reply starts with 112301, and
 * ERROR_UNKNOW otherwise.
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

public class ClearBoxRecordOrderCommand extends BaseCommand {

    private static final String TAG = ClearBoxRecordOrderCommand.class.getSimpleName();

    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    private ArrayList<byte[]> dataPkgs = new ArrayList<>();

    public ClearBoxRecordOrderCommand(CommandListener<String> listener) {
        super(listener, DingOrderSupport.ClearBoxRecordOrder());

    }

    private boolean isClearSuccess(String response) {
        // Case-sensitive prefix check. A reply rendered as 112301 succeeds, and any other status,
        // such as 112302, fails.
        return response.startsWith("112301");
    }

    private void sendOrderPkg(byte[] sendData) {
        // The write is tried a second time only when the first returns false. Two refusals in a
        // row end the command with ERROR_SENDFAIL.
        if (getBleManager().sendOrder(tagUUID, sendData, orderCallBack)) {
        } else {
            if (!getBleManager().sendOrder(tagUUID, sendData, orderCallBack)) {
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
                // Only writes a log line; the listener's onStart is not called for this command.
                Log.d(TAG, "onStart: 正在发送命令" + order.getOrderName());
            }

            @Override
            public void onFail() {
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                // Notifications from other characteristics are ignored. So are replies that fail
                // validateCMD, which leaves the callback registered and waiting.
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) { //接收到指定UUID的消息
                    String receiveData = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + receiveData);
                    if (validateCMD(order.getOrderType(), receiveData)) {  //消息指令验证通过
                        // Every validated reply is final, so the callback is removed after both
                        // success and failure.
                        if (isClearSuccess(receiveData)) {     //命令下发成功
                            getCommandListener().onSuccess("");
                        } else {
                            getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                        }
                        removeOrderCallBack();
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
