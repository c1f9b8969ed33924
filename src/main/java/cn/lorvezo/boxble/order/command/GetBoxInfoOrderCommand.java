package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cn.lorvezo.boxble.BLEManager;
import cn.lorvezo.boxble.listener.OrderCallBack;
import cn.lorvezo.boxble.modle.DingBoxInfo;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.boxble.order.command.base.DingOrderSupport;
import cn.lorvezo.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Requests box info and hands a DingBoxInfo to the listener. Every validated reply finishes the
 * command, even one that cannot be parsed.
 */
public class GetBoxInfoOrderCommand extends BaseCommand {
    static final String TAG = GetBoxInfoOrderCommand.class.getSimpleName();

    UUID uuid = DingOrderSupport.writeUuid;

    private ArrayList<byte[]> pendingData = new ArrayList<>();

    public GetBoxInfoOrderCommand(CommandListener<DingBoxInfo> listener) {
        super(listener, DingOrderSupport.boxInfoOrder());
    }

    // Expects a 12-character hex reply starting with "1102"; returns null otherwise.
    private DingBoxInfo parseBoxInfo(String data) {
        DingBoxInfo boxInfo = null;
        // The exact length check keeps both substrings in range. A shorter or longer reply yields
        // null.
        if (data.length() == 12 && data.startsWith("1102")) {
            // For "110200010203", firmware is "01" (chars 6-7) and hardware is "02" (chars 8-9).
            // Chars 4-5 and 10-11 are not read, and both values stay as hex text.
            String firmware = data.substring(6, 6 + 2);
            String hardware = data.substring(8, 8 + 2);
            boxInfo = new DingBoxInfo();
            boxInfo.setFirmwareVersion(firmware);
            boxInfo.setHardwareVersion(hardware);
        }
        return boxInfo;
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
     * Refills the queue each run and writes only the first packet. An order with no packets makes
     * remove(0) throw.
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

                    // Replies that fail validation are skipped and the command stays open.
                    if (validateResponse(order.getCommandKey(), data)) {
                        DingBoxInfo boxInfo = parseBoxInfo(data);
                        // A parse miss is reported as code 10, not passed on as a null success.
                        if (boxInfo == null) {
                            getListener().onFailure(10);
                        } else {
                            getListener().onSuccess(boxInfo);
                        }
                        finishCommand();
                    }
                }
            }

            // Timeout only calls onStart. It does not finish the command.
            @Override
            public void onTimeout() {
                getListener().onStart();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        prepareAndSend();
    }
}
