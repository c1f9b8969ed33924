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

public class ClearMedPlanOrderCommand extends BaseCommand {

    static final String logTag = ClearMedPlanOrderCommand.class.getSimpleName();

    UUID characteristicUuid = DingOrderSupport.WRITE_UUID;
    ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public ClearMedPlanOrderCommand(CommandListener<Boolean> callback) {
        super(callback, DingOrderSupport.clearMedPlanOrder());
    }

    /**
     * A rejected write is retried once before error 8 is reported and the command finished.
     */
    private void writeData(byte[] datas) {
        if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
            if (!getBleManager().writeCharacteristic(characteristicUuid, datas, callBack)) {
                getListener().onError(8);
                finishCommand();
            }
        }
    }

    /**
     * Family check in both letter cases. A valid reply that falls outside it ends the command with
     * error 5.
     */
    private boolean isClearPlanResponse(String response) {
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
        pendingPackets.addAll(order.getPackets());
        writeData(pendingPackets.remove(0));
    }

    final boolean isClearPlanFailure(String response) {
        return response.startsWith("110F03") || response.startsWith("110f03");
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getOrderKey()) {
            @Override
            public void onCharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(characteristicUuid)) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(logTag, "onWrite: 成功写入:" + data);
                }
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getNotifyUuid())) {
                    String data = BLETools.bytesToHex(characteristic.getValue());
                    Log.d(logTag, "onChange: " + data);
                    if (validateResponse(order.getOrderKey(), data)) {
                        // 01 is success and 03 gives error 6. Any other 110F result releases the
                        // next queued packet, or reports error 5 when none remain. Every terminal
                        // branch calls finishCommand.
                        if (isClearPlanResponse(data)) {
                            if (isClearPlanSuccess(data)) {
                                getListener().onSuccess(true);
                                finishCommand();
                            } else if (isClearPlanFailure(data)) {
                                getListener().onError(6);
                                finishCommand();
                            } else if (!pendingPackets.isEmpty()) {
                                writeData(pendingPackets.remove(0));
                            } else {
                                getListener().onError(5);
                                finishCommand();
                            }
                        } else {
                            getListener().onError(5);
                            finishCommand();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                getListener().onComplete();
            }
        };
    }


    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        sendNextPacket();
    }
}
