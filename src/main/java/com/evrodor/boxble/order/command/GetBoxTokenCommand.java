/*
 * Requests a token from the box over BLE. The order from DingOrderSupport.getBoxTokenOrder() is
 * split into byte packages, and the first one is written to the write characteristic. Each
 * validated reply on the read characteristic then either finishes the command or sends the next
 * queued package. A success reply passes the extracted token to the listener, while a busy reply
 * or an empty queue reports a failure code. Every ending path calls removeOrderCallBack().
 * dataPkgs is the queue shared by the send path and the reply callback.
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

public class GetBoxTokenCommand extends BaseCommand {
    private static final String TAG = GetBoxTokenCommand.class.getSimpleName();
    private UUID tagUUID = DingOrderSupport.DingOrderService_write_UUID;
    /**
     * Packages still waiting to be sent; the reply handler takes from the front after each reply
     * that is neither success nor busy.
     */
    private ArrayList<byte[]> dataPkgs = new ArrayList<>();

    public GetBoxTokenCommand(CommandListener commandListener) {
        super(commandListener, DingOrderSupport.getBoxTokenOrder());
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        startSendOrder();
    }

    private void startSendOrder() {
        // Clearing first means a second execute starts again from the full package list instead of
        // appending to leftovers.
        dataPkgs.clear();
        dataPkgs.addAll(order.getValues());
        sendOrderPkg(dataPkgs.remove(0));
    }

    private void sendOrderPkg(byte[] data) {
        // A refused write is retried once with the same package; only a second refusal reports
        // ERROR_SENDFAIL and detaches the callbacks.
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
                // Notifications from any other characteristic are ignored, and so are replies that
                // fail validateCMD; the callback stays registered for a later reply.
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String dataHex = BLETools.bytes2HexString(characteristic.getValue());

                    Log.d(TAG, "onChange: " + dataHex);

                    if (validateCMD(order.getOrderType(), dataHex)) {
                        if (isSuccess(dataHex)) {
                            getCommandListener().onSuccess(getToken(dataHex));
                            removeOrderCallBack();
                        } else if (isBusy(dataHex)) {
                            getCommandListener()
                                .onFail(CommandListener.ERROR_BOXBUSY);
                            removeOrderCallBack();
                        } else {
                            // A reply that is neither success nor busy moves on to the next
                            // package; once the queue is empty it ends with ERROR_UNKNOW.
                            if (!dataPkgs.isEmpty()) {
                                sendOrderPkg(dataPkgs.remove(0));
                            } else {
                                getCommandListener()
                                    .onFail(CommandListener.ERROR_UNKNOW);
                                removeOrderCallBack();
                            }
                        }
                    }
                }
            }

            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(tagUUID)) {
                    Log.d(TAG, "onWrite: " + "成功写入");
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
                Log.d(TAG, "onStart: " + "正在发送命令" + order.getOrderName());
            }
        };
    }

    /**
     * 是否成功
     *
     * @return T/F
     */
    public boolean isSuccess(String hex) {
        // The prefix is matched in upper or lower case, so either hex casing from bytes2HexString
        // is accepted.
        return !TextUtils.isEmpty(hex) && (
            hex.startsWith("110D01") || hex.startsWith("110d01")
        );
    }

    /**
     * 获取token
     */
    public String getToken(String content) {
        String pwd = "";
        if (!TextUtils.isEmpty(content)) {
            // Takes the 16 hex characters before the final 2. For example, a 40-character reply
            // gives indices 22 up to 38, and that slice goes to BLETools.data2Str. The reply must
            // be at least 18 characters long.
            pwd = BLETools.data2Str(content.substring(content.length() - 18, content.length() - 2));
        }
        return pwd;
    }

    /**
     * 盒子正忙
     */
    public boolean isBusy(String hex) {
        // Matches the busy prefix in either case; it runs only after isSuccess has already
        // rejected the reply.
        return hex.startsWith("110D03") || hex.startsWith("110d03");
    }
}
