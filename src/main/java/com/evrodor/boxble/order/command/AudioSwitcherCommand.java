/*
 * Turns the box's voice announcement on or off over BLE by writing the order's byte packages one
 * at a time to the write characteristic. execute prepares the base command with the manager and
 * then sends the first package. Every later step is driven by the anonymous OrderCallBack that
 * getOrderCallBack builds. A reply on the read characteristic that passes validateCMD either ends
 * the command with success or causes the next queued package to be sent, so dataPkgs is the queue
 * shared by the send path and the reply path. When the packages run out without a success reply,
 * the listener gets ERROR_UNKNOW.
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

/**
 * 开启或者关闭语音播报
 */
public class AudioSwitcherCommand extends BaseCommand {
    private static final String TAG = AudioSwitcherCommand.class.getSimpleName();
    /**
     * Every package is written to this characteristic, and onWrite only logs writes whose UUID
     * matches it.
     */
    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;

    /**
     * Packages still waiting to be sent, in order. The list is refilled from the order on each
     * start and loses one entry for each validated reply that is not a success.
     */
    private ArrayList<byte[]> dataPkgs = new ArrayList<>();

    public AudioSwitcherCommand(boolean needOpen, int orderType, CommandListener listener) {
        super(listener, DingOrderSupport.getAudioSwitcherOrder(needOpen, orderType));
    }

    @Override
    public void execute(BLEManager manager) {
        super.execute(manager);
        //开始发送命令
        startSendOrder();
    }

    private void sendOrderPkg(byte[] data) {
        // The write is tried twice in a row. Only when both attempts return false does the
        // listener get ERROR_SENDFAIL and the callback get removed, so a single refusal is
        // absorbed.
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
    public OrderCallBack getOrderCallBack() {
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onStart() {
                getCommandListener().onStart();
                Log.d(TAG, "onStart: 正在发送命令" + order.getOrderName());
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
                        if (isSuccess(receiveData)) {     //命令下发成功

                            getCommandListener().onSuccess(true);
                            removeOrderCallBack();

                        } else {
                            // A validated reply without the success prefix is taken as a cue to
                            // send the next package rather than as a failure. For example, a
                            // three-package order sends its last two packages on two such replies,
                            // and a third such reply ends in ERROR_UNKNOW.
                            if (!dataPkgs.isEmpty()) {
                                byte[] sendData = dataPkgs.remove(0);
                                sendOrderPkg(sendData);
                            } else {
                                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                                removeOrderCallBack();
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

    public boolean isSuccess(String receiveData) {
        // Case-sensitive prefix check. TextUtils.isEmpty also treats null as empty, so a null or
        // empty reply is never a success.
        return !TextUtils.isEmpty(receiveData) && receiveData.startsWith("111401");
    }
}
