/*
 * Sends a settings order built from a data type and a year, month and day, and maps the device's
 * single reply to the listener. execute writes the first packet of the order. The callback logs
 * write confirmations and, for validated notifications on the notify characteristic, checks the
 * hex reply prefix in both upper- and lower-case forms. A settings reply reports true on "110A01",
 * error 6 on "110A03" and error 10 otherwise; any other reply reports error 5. Every one of these
 * cases finishes the command. A write that fails twice reports error 8.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 设置参数命令
 */
@SuppressWarnings("JavaDoc")
public class SettingOrderCommand extends BaseCommand {

    static final String logTag = SettingOrderCommand.class.getSimpleName();

    /**
     * Target of every write and the filter for write confirmations.
     */
    UUID characteristicUuid = DingOrderSupport.WRITE_CHARACTERISTIC_UUID;
    /**
     * Refilled from the order on each send; only its first entry is written.
     */
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * @param dataType        数据类型
     * @param year            年
     * @param month           月
     * @param date            日
     * @param commandListener 指令执行回调
     */
    public SettingOrderCommand(int dataType, int year, int month, int date,
            CommandListener<Boolean> commandListener) {
        // The order is built here so createCallBack can read its response key.
        super(commandListener, DingOrderSupport.createSettingOrder(dataType, year, month, date));
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getResponseKey()) {

            @Override
            public void onCharacteristicResult(int optType, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    byte[] successData = characteristic.getValue();
                    String value = BLETools.bytesToHex(successData);
                    Log.d(logTag, "onWrite: \u6210\u529f\u5199\u5165\uff1a" + value);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                // Replies come as notifications on the manager's notify characteristic, not on the
                // written one.
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    byte[] bytes = characteristic.getValue();
                    String value = BLETools.bytesToHex(bytes);
                    Log.d(logTag, "onChange: " + value);
                    // A reply that fails validation is ignored, and the command waits for another
                    // reply or the timeout.
                    if (validateResponse(order.getResponseKey(), value)) {
                        // Matching both letter cases keeps these checks independent of the case
                        // bytesToHex produces.
                        if (isSettingReply(value)) {
                            // For example, "110A01..." reports true, "110a03..." reports error 6,
                            // and "110A02..." reports error 10.
                            if (isSuccessReply(value)) {
                                getListener().onSuccess(true);
                            } else if (isFailureReply(value)) {
                                getListener()
                                        .onError(6);
                            } else {
                                //流程异常
                                getListener().onError(10);
                            }
                            finishCommand();
                        } else {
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
        // The base call must run first, because sendPacket reads getBleManager().
        super.execute(bleManager);
        //send setting
        sendNextPacket();
    }

    private boolean isSettingReply(String wKey) {
        if (wKey.startsWith("110A") || wKey.startsWith("110a")) {
            return true;
        }
        return false;
    }

    final boolean isSuccessReply(String wKey) {
        if (wKey.startsWith("110A01") || wKey.startsWith("110a01")) {
            return true;
        }
        return false;
    }

    final boolean isFailureReply(String wKey) {
        if (wKey.startsWith("110A03") || wKey.startsWith("110a03")) {
            return true;
        }
        return false;
    }

    private void sendPacket(byte[] pkgData) {
        // There is no third attempt; a second failure reports error 8 and finishes the command.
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
        // remove(0) throws IndexOutOfBoundsException if the order has no packets.
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        byte[] pkgData = pendingPackets.remove(0);
        sendPacket(pkgData);
    }

}
