package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Requests the soft and hard versions and delivers them as {soft, hard} ints. A validated reply
 * that is not a version reply causes the next queued packet to be sent. Code 5 is reported once
 * the queue is empty.
 */
public class GetBoxSoftHardwareVersionCommand extends BaseCommand {
    static final String TAG = SendMedPlanOrderCommand.class.getSimpleName();

    UUID uuid = DingOrderSupport.writeUuid;
    ArrayList<byte[]> pendingData = new ArrayList<>();


    public GetBoxSoftHardwareVersionCommand(CommandListener<int[]> listener) {
        super(listener, DingOrderSupport.softHardwareVersionOrder());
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

    /**
     * Refills the queue from the order's packets and writes the first. The rest stay queued as
     * fallbacks for the reply handler.
     */
    private void prepareAndSend() {
        pendingData.clear();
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
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + (data));
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {

                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    if (validateResponse(order.getCommandKey(), data)) {
                        if (isVersionResponse(data)) {
                            getListener().onSuccess(parseVersion(data));
                            finishCommand();
                        } else {
                            // Each non-version reply uses up one queued packet, so an order of n
                            // packets tolerates n-1 such replies before failing.
                            if (!pendingData.isEmpty()) {
                                byte[] reData = pendingData.remove(0);
                                writeData(reData);
                            } else {
                                getListener().onFailure(5);
                                finishCommand();
                            }
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                // Timeout reports onStart and logs the command content without finishing the
                // command.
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

    public boolean isVersionResponse(String event) {
        return !TextUtils.isEmpty(event) && event.startsWith("1110");
    }


    // The two bytes before the trailing byte hold the soft and hard versions in hex.
    public int[] parseVersion(String data) {

        if (!TextUtils.isEmpty(data)) {
            // For data ending in "0a03ff", soft is 0x0a = 10 and hard is 0x03 = 3, and the last
            // byte is skipped. Data shorter than 6 chars throws.
            int softVersion = Integer.parseInt(data.substring(data.length() - 6, data.length() - 4), 16);
            int hardVersion = Integer.parseInt(data.substring(data.length() - 4, data.length() - 2), 16);
            return new int[]{softVersion, hardVersion};
        }
        return null;
    }
}
