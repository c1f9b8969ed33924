/*
 * Writes the clear-reminder order, which carries an update time, to the box's write
 * characteristic. It then turns the box's notification reply into one success or one failure on
 * the listener. execute runs the base setup and writes the first packet, and the callback from
 * getOrderCallBack logs writes and checks each reply's hex prefix.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class ClearReminderOrderCommand extends BaseCommand {

    static final String logTag = ClearReminderOrderCommand.class.getSimpleName();

    /**
     * Packets go to the order service's write UUID, and onWrite logs only writes to this
     * characteristic.
     */
    UUID characteristicUuid = DingOrderSupport.DingOrderService_write_UUID;
    /**
     * Packets not yet written. It holds a copy of the order's list, so removing from it leaves the
     * order untouched.
     */
    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public ClearReminderOrderCommand(int updateTime, CommandListener<Boolean> callback) {
        // The order is built once here as a single framed packet, with updateTime as four bytes.
        super(callback, DingOrderSupport.getClearReminderOrder(updateTime));
    }

    /**
     * A rejected write is retried once before error 8 is reported and the command finished.
     */
    private void writeData(byte[] datas) {
        if (!getBleManager().sendOrder(characteristicUuid, datas, orderCallBack)) {
            if (!getBleManager().sendOrder(characteristicUuid, datas, orderCallBack)) {
                getCommandListener().onFail(CommandListener.ERROR_SENDFAIL);
                removeOrderCallBack();
            }
        }
    }

    /**
     * Family check in both letter cases. A valid reply that falls outside it ends the command with
     * error 5.
     */
    private boolean isClearPlanResponse(String response) {
        // In DingOrderSupport's frame layout, 110F is head 0x11 with type 0x0F, and the next two
        // hex digits are the first payload byte.
        return response.startsWith("110F") || response.startsWith("110f");
    }

    final boolean isClearPlanSuccess(String response) {
        return response.startsWith("110F01") || response.startsWith("110f01");
    }

    /**
     * Refills the queue from the order and writes the first packet. This throws if the order has
     * no packets.
     */
    private void sendNextPacket() {
        pendingPackets.clear();
        // The clear-reminder order holds one packet, so the queue is empty after the first write,
        // and any other 110F reply ends with ERROR_DATAERROR.
        pendingPackets.addAll(order.getValues());
        writeData(pendingPackets.remove(0));
    }

    final boolean isClearPlanFailure(String response) {
        return response.startsWith("110F03") || response.startsWith("110f03");
    }

    @Override
    public OrderCallBack getOrderCallBack() {
        // Each call builds a new callback tagged with the order type; all of them share this
        // command's queue and listener.
        return new OrderCallBack(order.getOrderType()) {
            @Override
            public void onWrite(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(logTag, "onWrite: 成功写入:" + data);
                }
            }

            @Override
            public void onChange(BluetoothGattCharacteristic characteristic) {
                // Only notifications on the manager's read characteristic are handled; others end
                // with no listener call.
                if (characteristic.getUuid().equals(getBleManager().getReadCharacteristicUUID())) {
                    String data = BLETools.bytes2HexString(characteristic.getValue());
                    Log.d(logTag, "onChange: " + data);
                    // A reply that fails validateCMD for this order type is logged and dropped,
                    // and the command keeps waiting for another reply.
                    if (validateCMD(order.getOrderType(), data)) {
                        // 01 is success and 03 gives error 6. Any other 110F result releases the
                        // next queued packet, or reports error 5 when none remain. Every terminal
                        // branch calls removeOrderCallBack.
                        if (isClearPlanResponse(data)) {
                            if (isClearPlanSuccess(data)) {
                                getCommandListener().onSuccess(true);
                                removeOrderCallBack();
                            } else if (isClearPlanFailure(data)) {
                                getCommandListener().onFail(CommandListener.ERROR_BOXBUSY);
                                removeOrderCallBack();
                            } else if (!pendingPackets.isEmpty()) {
                                writeData(pendingPackets.remove(0));
                            } else {
                                getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                                removeOrderCallBack();
                            }
                        } else {
                            getCommandListener().onFail(CommandListener.ERROR_DATAERROR);
                            removeOrderCallBack();
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                getCommandListener().onStart();
            }

            @Override
            public void onFail() {
                // A failure reported by the BLE layer itself ends the command with ERROR_UNKNOW.
                getCommandListener().onFail(CommandListener.ERROR_UNKNOW);
                removeOrderCallBack();
            }
        };
    }


    @Override
    public void execute(BLEManager bleManager) {
        // The base execute runs before the first write, which goes through getBleManager().
        super.execute(bleManager);
        sendNextPacket();
    }
}
