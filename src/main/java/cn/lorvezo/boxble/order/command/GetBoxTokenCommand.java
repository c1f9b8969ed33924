/*
 * Asks the box for its token, possibly across several packets. prepareAndSend writes the first
 * packet of the order. Each validated notification on the manager's notify characteristic either
 * ends the command, on a token reply or a token failure, or triggers the write of the next queued
 * packet from pendingData. When a reply is neither and the queue is empty, the command fails with
 * code 10. parseToken extracts the token text from a successful reply.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class GetBoxTokenCommand extends BaseCommand {
    static final String TAG = SendMedPlanOrderCommand.class.getSimpleName();

    UUID uuid;
    ArrayList<byte[]> pendingData = new ArrayList<>();

    protected GetBoxTokenCommand() {
        super(null, null);
    }

    // Retries the write once before reporting a failure.
    private void writeData(byte[] value) {
        if (!getBleManager().writeCharacteristic(uuid, value, callBack)) {
            if (!getBleManager().writeCharacteristic(uuid, value, callBack)) {
                getListener().onFailure(8);
                finishCommand();
            }
        }
    }

    private void prepareAndSend() {
        pendingData.clear();
        // pendingData is the queue that onCharacteristicWritten drains one packet per unmatched
        // reply; it is refilled from the order on every prepareAndSend.
        pendingData.addAll(order.getPackets());
        byte[] data = pendingData.remove(0);
        writeData(data);
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCommandKey()) {
            @Override
            public void onCharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(uuid)) {
                    Log.d(TAG, "onWrite: 成功写入");
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {

                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    if (validateResponse(order.getCommandKey(), data)) {
                        if (isTokenResponse(data)) {
                            getListener().onSuccess(parseToken(data));
                            finishCommand();
                        } else if (isTokenFailure(data)) {
                            getListener().onFailure(6);
                            finishCommand();
                        } else {
                            // A validated reply that is neither token nor failure advances to the
                            // next packet. With three packets, the first two such replies each
                            // send one more packet, and a third ends with code 10.
                            if (!pendingData.isEmpty()) {
                                byte[] reData = pendingData.remove(0);
                                writeData(reData);
                            } else {
                                getListener().onFailure(10);
                                finishCommand();
                            }
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                getListener().onStart();
                Log.d(TAG, "onStart: 正在发送命令" + order.getCommandContent());
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        prepareAndSend();
    }

    public boolean isTokenResponse(String event) {
        // Both cases of the hex letter D are accepted, and an empty or null reply is rejected
        // before the prefix test.
        return !TextUtils.isEmpty(event) && (event.startsWith("110D01") || event.startsWith("110d01"));
    }

    public boolean isTokenFailure(String event) {
        return event.startsWith("110D03") || event.startsWith("110d03");
    }

    public String parseToken(String data) {
        // Keeps the 16 hex characters (8 bytes) just before the last 2 and converts them with
        // BLETools.hexToString; for a 24-character reply that is substring(6, 22). A non-empty
        // reply shorter than 18 characters makes substring throw.
        return !TextUtils.isEmpty(data) ? BLETools.hexToString(data.substring(data.length() - 18, data.length() - 2)) : "";
    }
}
