/*
 * Sends a play-audio order to the device and turns the device's single notification reply into a
 * listener result. execute passes the manager to the base class and then writes the order's first
 * packet. The callback from createCallBack logs write confirmations on the target characteristic.
 * For notifications on the manager's notify characteristic that pass validateResponse, it sorts
 * the hex reply by prefix, reports success or a numbered error, and finishes the command. A write
 * that fails is retried once before error 8 is reported.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 播放音频命令
 */
@SuppressWarnings("JavaDoc")
public class PlayAudioOrderCommand extends BaseCommand {

    static final String logTag = PlayAudioOrderCommand.class.getSimpleName();

    UUID characteristicUuid;
    /**
     * Refilled from the order on every send; only its first entry is ever written by this class.
     */
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    protected PlayAudioOrderCommand() {
        super(null, null);
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getResponseKey()) {
            @Override
            public void onCharacteristicResult(int optType, BluetoothGattCharacteristic characteristic) {
                // Confirmations for other characteristics are ignored; this one is only
                // hex-encoded and logged, with no effect on the result.
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    byte[] successData = characteristic.getValue();
                    String value = BLETools.bytesToHex(successData);
                    Log.d(logTag, "onWrite: \u6210\u529f\u5199\u5165\uff1a" + value);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                // Device replies arrive as notifications on the manager's notify characteristic,
                // not on the characteristic that was written.
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    byte[] bytes = characteristic.getValue();
                    String value = BLETools.bytesToHex(bytes);
                    Log.d(logTag, "onChange: " + value);
                    // A reply that fails validation against the order's response key is dropped
                    // with no listener call, so the command keeps waiting for a matching reply or
                    // the timeout.
                    if (validateResponse(order.getResponseKey(), value)) {
                        // The checks go from general to specific: "1113" marks a play reply, then
                        // "111301" is success and "111303" failure. For example, "111302..."
                        // matches neither and reports error 0. Both branches finish the command.
                        if (isPlayAudioReply(value)) {
                            if (isSuccessReply(value)) {
                                getListener().onSuccess(true);
                            } else if (isFailureReply(value)) {
                                getListener().onError(6);
                            } else {
                                //流程异常
                                getListener().onError(0);
                            }
                            finishCommand();
                        } else {
                            getListener().onError(0);
                            finishCommand();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                // A timeout reports onComplete rather than onError, and this callback does not
                // call finishCommand itself.
                getListener().onComplete();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        // The base call must come first, because sendPacket reads getBleManager().
        super.execute(bleManager);
        //send play audio
        sendNextPacket();
    }

    private boolean isPlayAudioReply(String wKey){
        if(wKey.startsWith("1113")){
            return true;
        }
        return false;
    }

    final boolean isSuccessReply(String wKey){
        if(wKey.startsWith("111301")){
            return true;
        }
        return false;
    }

    final boolean isFailureReply(String wKey){
        if(wKey.startsWith("111303")){
            return true;
        }
        return false;
    }

    private void sendPacket(byte[] pkgData) {
        // Writes through the base class's callBack field, so the callback built by createCallBack
        // receives the results; there is no third attempt after the retry.
        boolean isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callBack);
        //若第一次失败，则再多尝试一次
        if (!isSuccess) {
            isSuccess = getBleManager().writeCharacteristic(characteristicUuid, pkgData, callBack);
            if (!isSuccess){
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    private void sendNextPacket() {
        // Clearing and refilling restarts from the order's first packet; remove(0) throws
        // IndexOutOfBoundsException if the order has no packets.
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        byte[] pkgData = pendingPackets.remove(0);
        sendPacket(pkgData);
    }

}
