/*
 * Reads firmware and hardware version bytes from the box. The constructor builds a single-packet
 * box-info order, and once execute runs the command writes it to the fixed write UUID. The
 * OrderCallBack then waits for a notification on the read characteristic, and the first reply that
 * passes validateCMD ends the command. parseBoxInfo turns that reply into a DingBoxInfo, and a
 * reply it cannot parse becomes failure code 10 instead of a success.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.modle.DingBoxInfo;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class GetBoxInfoOrderCommand extends BaseCommand {
    static final String TAG = GetBoxInfoOrderCommand.class.getSimpleName();

    UUID uuid = DingOrderSupport.DingOrderService_write_UUID;

    private ArrayList<byte[]> pendingData = new ArrayList<>();

    public GetBoxInfoOrderCommand(CommandListener<DingBoxInfo> listener) {
        // boxInfoOrder is static so the order can be built inside the argument list of the super
        // call, which must come first in the constructor.
        super(listener, boxInfoOrder());
    }

    // Box-info order, one packet: head 11, type 02, checksum 13. DingOrderSupport has no such order.
    private static DingOrderSupport.Order boxInfoOrder() {
        DingOrderSupport.Order order = new DingOrderSupport.Order("02", "box info");
        order.getValues().add(new byte[]{0x11, 0x02, 0x13});
        return order;
    }

    // Expects a 12-character hex reply starting with "1102"; returns null otherwise.
    private DingBoxInfo parseBoxInfo(String data) {
        DingBoxInfo boxInfo = null;
        if (data.length() == 12 && data.startsWith("1102")) {
            // Characters 6–7 and 8–9 are the fourth and fifth bytes; for the reply 110200010213,
            // firmware is "01" and hardware is "02", kept as hex text rather than numbers.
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
        if (!getBleManager().sendOrder(uuid, value, orderCallBack)) {
            if (!getBleManager().sendOrder(uuid, value, orderCallBack)) {
                getCommandListener().onFail(8);
                removeOrderCallBack();
            }
        }
    }

    private void prepareAndSend() {
        pendingData.clear();
        pendingData.addAll(order.getValues());
        // Writes the first packet; any further packets stay in pendingData.
        byte[] data = pendingData.remove(0);
        writeData(data);
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(uuid)) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + (data));
                }
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    if (validateCMD(order.getOrderType(), data)) {
                        DingBoxInfo boxInfo = parseBoxInfo(data);
                        // A null from parseBoxInfo means the validated reply had the wrong length
                        // or prefix; that still ends the command, with code 10.
                        if (boxInfo == null) {
                            getCommandListener().onFail(10);
                        } else {
                            getCommandListener().onSuccess(boxInfo);
                        }
                        removeOrderCallBack();
                    }
                }
            }

            @Override
            public void onStart() {
                getCommandListener().onStart();
            }

            @Override
            public void onFail() {
                // A callback-level failure also maps to code 10 and unregisters the callback.
                getCommandListener().onFail(10);
                removeOrderCallBack();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        // super.execute runs before prepareAndSend, which reaches the manager through
        // getBleManager().
        super.execute(bleManager);
        prepareAndSend();
    }
}
