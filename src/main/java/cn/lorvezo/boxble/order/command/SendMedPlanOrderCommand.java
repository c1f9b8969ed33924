/*
 * Sends a medication plan built from BoxDrugPlan entries as a series of packets, one after each
 * device reply. execute writes the first packet and keeps the rest in pendingPackets. Each
 * validated notification either ends the command, when it starts with "11050000" (success if
 * followed by "01", otherwise error 10), or sends the next pending packet. Running out of packets
 * before that final reply reports error 5. A write is retried once, and a second failure reports
 * error 8.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.bean.BoxDrugPlan;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * 下发用药计划命令
 */
@SuppressWarnings("JavaDoc")
public class SendMedPlanOrderCommand extends BaseCommand {

    static final String logTag = SendMedPlanOrderCommand.class.getSimpleName();

    UUID characteristicUuid = DingOrderSupport.WRITE_CHARACTERISTIC_UUID;
    /**
     * Unsent packets in order; the callback takes them from the front, one per device reply.
     */
    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * @param drugPlan             用药计划
     * @param commandListener 指令执行回调
     */
    public SendMedPlanOrderCommand(ArrayList<BoxDrugPlan> drugPlan,
                                   CommandListener<String> commandListener) {
        // The order is built here so createCallBack can read its response key.
        super(commandListener, DingOrderSupport.createMedPlanOrder(drugPlan));
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getResponseKey()) {

            @Override
            public void onCharacteristicResult(int optType,
                    BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    byte[] successData = characteristic.getValue();
                    String successValue = BLETools.bytesToHex(successData);
                    Log.d(logTag, "\u6210\u529f\u5199\u5165" + ":" + successValue);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {

                    byte[] bytes = characteristic.getValue();
                    String wKey = BLETools.bytesToHex(bytes);
                    // The substring needs at least 8 hex characters. It runs before validation, so
                    // a shorter reply logs an empty count.
                    Log.d(logTag, "\u6536\u5230\u56de\u5305: " + wKey + "--\u5305\u5012\u8ba1\u6570\uff1a"
                            + (wKey.length() >= 8 ? wKey.substring(4, 8) : ""));
                    if (validateResponse(order.getResponseKey(), wKey)) {
                        // The final reply is checked first, so it ends the command even if packets
                        // are still pending.
                        if (isPlanAck(wKey)) {
                            // For example, "1105000001..." reports success with an empty string,
                            // and "1105000003..." reports error 10.
                            if (isSuccessAck(wKey)) {
                                getListener().onSuccess("");
                            } else {
                                //检查可能引发的几种失败
                                getListener().onError(10);
                            }
                            finishCommand();
                            // Returning here keeps the final reply from also sending another
                            // packet.
                            return;
                        }
                        //还有数据，发送下一包数据
                        if (!pendingPackets.isEmpty()) {
                            byte[] pkgData = pendingPackets.remove(0);
                            Log.d(logTag, "\u53d1\u9001\u4e0b\u4e00\u5305\u6570\u636e: " + Arrays.toString(pkgData));
                            sendPacket(pkgData);
                        } else {
                            Log.d(logTag, "\u6ca1\u6709\u6570\u636e\u547d\u4ee4\u7ed3\u675f");
                            getListener().onError(5);
                            finishCommand();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                // A timeout reports onComplete without finishing the command here.
                getListener().onComplete();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        sendNextPacket();
    }

    private void sendPacket(byte[] pkgData) {
        // Writes through the base class's callBack field, so replies reach the callback above.
        boolean isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callBack);
        //若第一次失败，则再多尝试一次

        if (!isSuccess) {
            isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callBack);
            if (!isSuccess) {
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    private void sendNextPacket() {
        // Clearing and refilling restarts the plan from its first packet; remove(0) throws
        // IndexOutOfBoundsException if the order has no packets.
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        byte[] pkgData = pendingPackets.remove(0);
        sendPacket(pkgData);
    }

    public boolean isPlanAck(String value) {
        if (!TextUtils.isEmpty(value) && value.startsWith("11050000")) {
            return true;
        }
        return false;
    }

    public boolean isSuccessAck(String value) {
        // Unlike isPlanAck there is no empty check, but the callback calls this only after
        // isPlanAck has matched.
        if (value.startsWith("1105000001")) {
            return true;
        }
        return false;
    }

}
