/*
 * Sends an event order to the box and reports through the command listener whether the box
 * acknowledged it. execute hands the manager to the base class, then prepareAndSend writes the
 * first packet of the order to uuid. The anonymous OrderCallBack then watches notifications on the
 * manager's read characteristic and ends the command on the first reply that passes validateCMD.
 * Each ending path, success or failure, calls removeOrderCallBack, so the callback stays
 * registered only while a reply is pending.
 */
package cn.lorvezo.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class EventOrderCommand extends BaseCommand {
    static final String TAG = EventOrderCommand.class.getSimpleName();

    UUID uuid;

    private ArrayList<byte[]> pendingData = new ArrayList<>();

    protected EventOrderCommand() {
        super(null, null);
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


    /**
     * Copies the order's packets into pendingData and writes only the first; an order with no
     * packets makes remove(0) throw IndexOutOfBoundsException.
     */
    private void prepareAndSend() {
        pendingData.clear();
        pendingData.addAll(order.getValues());
        byte[] data = pendingData.remove(0);
        writeData(data);
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                // Only logs writes to the write UUID. The outcome is decided in
                // onChange.
                if (characteristic.getUuid().equals(uuid)) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + (data));
                }
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {

                // Notifications from any other characteristic are ignored, so the command keeps
                // waiting.
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + (data));

                    // Replies that fail validateCMD leave the command running, so an
                    // unrelated notify does not end it.
                    if (validateCMD(order.getOrderType(), data)) {
                        // A validated reply starting with 110101 gives onSuccess(true); any other
                        // validated reply gives failure code 10.
                        if (isEventResponse(data)){
                            getCommandListener().onSuccess(true);
                        }else {
                            getCommandListener().onFail(10);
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
                // A failure reported by the callback itself also maps to code 10 and ends the
                // command.
                getCommandListener().onFail(10);
                removeOrderCallBack();
            }
        };
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        prepareAndSend();
    }

    /**
     * Prefix test on the hex reply text; because 110101 holds only digits, the letter case of the
     * hex does not matter.
     */
    public boolean isEventResponse(String event) {
        return event.startsWith("110101");
    }

}
