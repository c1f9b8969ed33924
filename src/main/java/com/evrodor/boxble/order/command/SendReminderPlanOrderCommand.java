/*
 * Sends a reminder plan to the box as a queue of packets, paced by the box's notifications rather
 * than by write completions. The constructor has DingOrderSupport build the order from the type
 * and plans, and execute queues its packets and sends the first. Each notification on the read
 * characteristic that passes validateCMD does one of two things: if it marks the last packet it
 * ends the command, and otherwise it releases the next queued packet. The listener gets an empty
 * string on success or an error code.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.bean.ReminderPlan;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SendReminderPlanOrderCommand extends BaseCommand {
    private static final String TAG = SendReminderPlanOrderCommand.class.getSimpleName();
    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    /**
     * Holds the packets not yet sent; the head is removed as each one goes out.
     */
    private ArrayList<byte[]> dataPkgs=new ArrayList<>();

    public SendReminderPlanOrderCommand(int type,List<ReminderPlan> reminderPlans,CommandListener<String> listener) {
        super(listener, DingOrderSupport.getReminderPlanOrder(type,reminderPlans));
    }



    /**
     * Tries sendOrder twice; two false returns fail the command with ERROR_SENDFAIL and drop the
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

    private void startSendOrder(){
        dataPkgs.clear();
        dataPkgs.addAll(order.getValues());
        // Requires the order to have at least one packet; the later ones wait for the box's
        // replies.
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
                    Log.d(TAG, "成功写入:" + response);
                }
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {

                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String response = BLETools.bytes2HexString(characteristic.getValue());
                    // Hex characters 4 to 8 are logged as the packet countdown, and isLastPkg
                    // treats "0000" there as the final reply.
                    Log.d(TAG, "收到回包: "+response+"--包倒计数："+(response.length() >= 8 ? response.substring(4,8) : ""));
                    if (validateCMD(order.getOrderType(), response)) {
                        if (isLastPkg(response)){
                            if (isSuccess(response)) {
                                getCommandListener().onSuccess("");
                            }else{
                                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                            }
                            removeOrderCallBack();
                        }else if (!dataPkgs.isEmpty()){
                            byte[] data=dataPkgs.remove(0);
                            Log.d(TAG, "发送下一包数据: "+Arrays.toString(data));
                            sendOrderPkg(data);
                        }else {
                            Log.d(TAG, "没有数据命令结束");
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

    public boolean isLastPkg(String response) {
        return !TextUtils.isEmpty(response)&&response.startsWith("12210000");
    }

    /**
     * Has no empty check because it runs only after isLastPkg; any match also passes isLastPkg,
     * since "1221000001" starts with "12210000".
     */
    public boolean isSuccess(String response) {
        return response.startsWith("1221000001");
    }
}
