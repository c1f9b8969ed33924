/*
 * Binds a box to a user over BLE. The constructor picks the old or the newer bind order from
 * DingOrderSupport, depending on whether a user name is given, and execute sends its packages one
 * by one to the write characteristic. Replies on the read characteristic that pass validateCMD are
 * sorted by hex prefix. A reply starting with 12030000 is final and yields success, box-busy or
 * unknown failure, while any other validated reply sends the next queued package. On success the
 * final reply is parsed into a BoxSettingInfo and handed to the listener.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.bean.BoxSettingInfo;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class BindBoxOrderCommand extends BaseCommand {

    private static final String TAG = BindBoxOrderCommand.class.getSimpleName();

    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    private ArrayList<byte[]> dataPkgs = new ArrayList<>();

    /**
     * box 绑定命令
     *
     * @param boxCode      盒子 Code
     * @param userCode     绑定用户 code
     * @param orderTimeout 命令发送时最大超时等待时间
     * @param listener     指令回调
     */
    public BindBoxOrderCommand(String boxCode, String userCode, int orderTimeout, CommandListener<BoxSettingInfo> listener) {
        // Old-style bind order, built from the box code, the user code and the timeout only.
        super(listener, DingOrderSupport.getBindOrderOld(boxCode, userCode, orderTimeout));
    }

    /**
     * 新版 盒子第三方认证
     *
     * @param userCode     绑定用户 code
     * @param orderTimeout 命令发送时最大超时等待时间
     * @param userName     绑定用户 昵称
     * @param listener     指令回调
     */
    public BindBoxOrderCommand(String boxCode, String userCode, int orderTimeout, String userName, CommandListener<BoxSettingInfo> listener) {
        super(listener, DingOrderSupport.getBindOrder(boxCode, userCode, orderTimeout, userName));
    }

    public boolean isSuccess(String response) {
        // Any text that matches here also matches isLastResponse, since 1203000001 begins with
        // 12030000. onChange therefore tests for a final reply first and only then checks this
        // status.
        return response.startsWith("1203000001");
    }

    public boolean isBusy(String response) {
        return response.startsWith("1203000003");
    }

    /**
     * Matches any final reply, whatever status follows 12030000. Only statuses 01 and 03 get their
     * own outcomes, and every other value falls through to ERROR_UNKNOW.
     */
    private boolean isLastResponse(String response) {
        return response.startsWith("12030000");
    }

    private void sendOrderPkg(byte[] data) {
        // A second write attempt is made only when the first returns false. Two refusals in a row
        // end the command with ERROR_SENDFAIL.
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
        byte[] sendData = dataPkgs.remove(0);
        sendOrderPkg(sendData);
    }


    @Override
    public void execute(BLEManager manager) {
        super.execute(manager);
        //开始发送命令
        startSendOrder();
    }

    /**
     * Reads three hex fields placed after the 10-character status prefix, and BLETools.fromData
     * turns each field into an int. The flag is chars 10-11 (one byte), the time zone chars 12-19
     * and the voice control chars 20-27 (four bytes each). A reply shorter than 28 characters,
     * such as a bare 1203000001, yields null, and onSuccess then receives that null.
     */
    public BoxSettingInfo getBoxSettingInfo(String response) {
        BoxSettingInfo boxSetting = null;
        if (response.length() >= 28) {
            String flag = response.substring(10, 12);
            String timeZone = response.substring(12, 20);
            String voiceControl = response.substring(20, 28);

            int flagValue = BLETools.fromData(flag);
            int timeZoneValue = BLETools.fromData(timeZone);
            int voiceValue = BLETools.fromData(voiceControl);

            boxSetting = new BoxSettingInfo(flagValue, timeZoneValue, voiceValue);
        }
        return boxSetting;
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
                // A transport-level failure is reported with code 0 rather than a named
                // CommandListener constant.
                getCommandListener().onFail(0);
                removeOrderCallBack();
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) { //接收到指定UUID的消息
                    String receiveData = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + receiveData);
                    if (validateCMD(order.getOrderType(), receiveData)) {  //消息指令验证通过
                        if (isLastResponse(receiveData)) {     //是最后响应
                            if (isSuccess(receiveData))
                            {
                                getCommandListener().onSuccess(getBoxSettingInfo(receiveData));
                            } else if (isBusy(receiveData)) {
                                getCommandListener().onFail(CommandListener.ERROR_BOXBUSY);
                            } else {
                                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                            }
                            removeOrderCallBack();
                        } else {
                            // A validated reply that is not final asks for the next package. When
                            // no package is left, the listener gets code 0.
                            if (!dataPkgs.isEmpty()) {
                                byte[] sendData = dataPkgs.remove(0);
                                sendOrderPkg(sendData);
                            } else {
                                getCommandListener().onFail(0);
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
}
